/*
 * Reads the department list, the current group id and a suffix from the launching intent, and
 * builds the title bar and list once in onCreate. The inner adapter reads the activity's fields
 * directly for each row, and a row tap returns the group at that position and closes the screen.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.vo.DepartChooseGroup;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;

/**
 * Picks one department from the statistics' list ("departs"): each row shows the name and its
 * count followed by "append_string"; the row of "cur_gid" is marked. The choice goes back as
 * "choose_depart" with RESULT_OK. "title_str", when given, is the title.
 */
public class CommonDepartChooseActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ArrayList<DepartChooseGroup> departs;
	private long currentGid;
	private String appendString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_depart_choose);
		Intent intent = getIntent();
		// A missing extra becomes an empty list, so the adapter and onItemClick never see null.
		departs = intent.getParcelableArrayListExtra("departs");
		if (departs == null) {
			departs = new ArrayList<DepartChooseGroup>();
		}
		// Defaults to 0, so no row is marked unless a group's id is 0.
		currentGid = intent.getLongExtra("cur_gid", 0);
		appendString = intent.getStringExtra("append_string");

		TitleBar titleBar = TitleBar.createTitleWithListener(this, R.string.depart_choose, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		String title = intent.getStringExtra("title_str");
		if (!TextUtils.isEmpty(title)) {
			titleBar.setCenterLabel(title);
		}

		ListView listView = (ListView) findViewById(R.id.lv_departs);
		listView.setAdapter(new DepartAdapter());
		listView.setOnItemClickListener(this);
	}

	/**
	 * Every click routed here finishes the screen without setting a result, so the caller gets
	 * RESULT_CANCELED.
	 */
	@Override
	public void onClick(View v) {
		// Only the back button is in the title bar.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The list has no header rows, so the clicked position indexes departs directly.
		data.putExtra("choose_depart", departs.get(position));
		setResult(RESULT_OK, data);
		finish();
	}

	private class DepartAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return departs.size();
		}

		@Override
		public Object getItem(int position) {
			return departs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so padding, gravity and size are set only when a row is first
			// created; text and colour are reset on every bind.
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(CommonDepartChooseActivity.this);
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
				row.setPadding(pad, pad, pad, pad);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			DepartChooseGroup group = departs.get(position);
			// Example: name "Sales", count 5 and suffix " people" give "Sales  5 people"; a null
			// suffix adds nothing.
			String text = group.name + "  " + group.count + (appendString == null ? "" : appendString);
			// The current group gets a leading check mark and the blue colour; the others are
			// reset to grey so a recycled row loses the mark.
			boolean current = group.groupId == currentGid;
			row.setText(current ? "\u2713 " + text : text);
			row.setTextColor(current ? 0xFF1E88E5 : 0xFF333333);
			return row;
		}
	}
}
