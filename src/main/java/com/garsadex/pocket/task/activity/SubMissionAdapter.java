/*
 * Adapts a list of sub-tasks to rows made of a completion checkbox and a text line. Each row shows
 * the content, then appends one image span holding the first principal's name and the deadline
 * date, coloured to show finished, pending or overdue. The click and touch listeners are attached
 * only when a row is first inflated, so they must be set before the list first draws rows.
 * setTimeOffset shifts the device clock used for the overdue test.
 */
package com.garsadex.pocket.task.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.uin.common.SpanHelper;
import com.garsadex.pocket.utils.DateUtils;

import java.util.List;

public class SubMissionAdapter extends BaseAdapter {

	private List<TaskVo> tasks;
	private LayoutInflater inflater;
	private int darkGrayColor = Color.parseColor("#666666");
	private int lightGrayColor = Color.parseColor("#999999");
	private int blackColor = Color.BLACK;
	private View.OnClickListener clickListener;
	private View.OnTouchListener touchListener;
	private Context context;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	/**
	 * Milliseconds added to System.currentTimeMillis() before comparing with a deadline; 0 until
	 * setTimeOffset is called.
	 */
	private long timeOffset;
	private int dottingColor;

	public SubMissionAdapter(Context context, List<TaskVo> list) {
		this.tasks = list;
		this.inflater = LayoutInflater.from(context);
		this.context = context;

        this.dottingColor = context.getResources().getColor(R.color.public_dotting_color);
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setTouchListener(View.OnTouchListener listener) {
		this.touchListener = listener;
	}

	public void setTimeOffset(long timeOffset){
		this.timeOffset = timeOffset;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SubMissionHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_sub_mission, null, false);
			final SubMissionHolder newHolder = new SubMissionHolder();

			newHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_completed);
			newHolder.titleView = (TextView) convertView.findViewById(R.id.tv_details);
			newHolder.container = convertView.findViewById(R.id.rl_part_alpha_change);

			// The checkbox's tag holds the holder, whose position is refreshed on every bind, so
			// the listeners can tell which task a checkbox belongs to.
			newHolder.checkBox.setOnClickListener(clickListener);
			newHolder.checkBox.setOnCheckedChangeListener(this.checkedListener);
			newHolder.checkBox.setOnTouchListener(touchListener);
			// On the first draw after inflation, the parent's touch area for the checkbox is
			// widened by mission_cb_extra_touch_length on each side and stretched to the parent's
			// full height. The listener removes itself, so this runs once per row.
			newHolder.checkBox.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					newHolder.checkBox.getViewTreeObserver().removeOnPreDrawListener(this);
					int left = newHolder.checkBox.getLeft();
					int right = newHolder.checkBox.getRight();
					ViewGroup vg = (ViewGroup) newHolder.checkBox.getParent();
					int extraTouch = context.getResources().getDimensionPixelSize(R.dimen.mission_cb_extra_touch_length);
					if (vg != null) {
						vg.setTouchDelegate(new TouchDelegate(new Rect(left - extraTouch, 0, right + extraTouch, vg.getHeight()), newHolder.checkBox));
					}
					return false;
				}
			});

			newHolder.checkBox.setTag(newHolder);
			convertView.setTag(newHolder);
			holder = newHolder;
		} else {
			holder = (SubMissionHolder) convertView.getTag();
		}
		// Updated on every bind because a recycled row may now show another position.
		holder.position = position;

		TaskVo task = (TaskVo) getItem(position);
		boolean mission_completed = task.status == Task.TaskStatue.TS_FINISHED;
		holder.checkBox.setChecked(mission_completed);

		holder.titleView.setText(task.content);

		// strikeApplied records which text colour is set, so the colour is only changed when a
		// recycled row switches between finished and unfinished.
		if (mission_completed) {
			if (!holder.strikeApplied) {
				holder.titleView.setTextColor(lightGrayColor);
			}
			holder.strikeApplied = true;
		} else {
			if (holder.strikeApplied) {
				holder.titleView.setTextColor(blackColor);
			}
			holder.strikeApplied = false;
		}

		String name = null;
		int prefixLen = 0;
		// Only the first principal is shown, and a deleted one contributes an empty name.
		// prefixLen counts the name plus the space after it; for the name Li it is 3, the index
		// where the date begins in "Li 03-05".
		if (task.principals != null && task.principals.size() > 0) {
			SimpleContact con = task.principals.get(0);
			if (con != null) {
				String empName = con != null && con.isDelete != IsDelete.YES ? con.name : "";
				name = empName;
				prefixLen = name.length() + 1;
			}

		}

		// Without a deadline the line holds just the name, which may be null or empty, and then
		// nothing is appended.
		String date = name;
		if (task.deadTime > 0) {
			String prefix = name != null ? name + " " : "";
			// The year is shown only for deadlines outside the current year.
			date = prefix + DateUtils.format(task.deadTime, DateUtils.isThisYear(task.deadTime) ? "MM-dd" : "yyyy-MM-dd");
		}

		if (!TextUtils.isEmpty(date)) {
			SpannableString ss;
			ss = new SpannableString(date);

			ImageSpan ims ;
			if (!mission_completed && task.deadTime != 0) {
				long currTime = System.currentTimeMillis() + timeOffset;
				// A task counts as overdue once the clock passes deadTime plus 16 hours (24 minus
				// 8). Example: deadTime 0 gives endTime 57,600,000 ms.
				long endTime = task.deadTime + 24 * 60 * 60 * 1000 - 8*60*60*1000;
				boolean overdue = currTime > endTime;

                // Overdue rows pass the dotting colour as a second colour, with prefixLen as the
                // offset; pending rows pass dark gray alone.
                ims = SpanHelper.createMultiColorSpan(context, date,
                        overdue ? new int[]{ darkGrayColor,dottingColor} : new int[]{ darkGrayColor } ,
                        new int[]{ prefixLen });
			} else {
				// Finished tasks, and unfinished ones without a deadline, draw the whole line in
				// one colour, light gray when finished and dark gray otherwise.
				ims = SpanHelper.createTextSpan(context, date, mission_completed ? lightGrayColor : darkGrayColor);
			}

			ss.setSpan(ims, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Appended after setText, so the span follows the content in the same text view.
			holder.titleView.append(ss);
		}

		return convertView;

	}

	public class SubMissionHolder {

		public CheckBox checkBox;
		public TextView titleView;

		public View container;
		public int position;

		// 是否已设置为已完成的文字颜色
		public boolean strikeApplied;

	}
}
