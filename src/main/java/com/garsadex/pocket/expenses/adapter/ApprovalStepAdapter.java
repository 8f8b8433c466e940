/*
 * Shows a list of approval steps, each with the step's contact, that contact's department and
 * post, the cashier, a step people figure and a use button. setSteps replaces the steps list and
 * addSteps appends to it. Both drop any step whose contact is the signed-in user, and both trigger
 * a redraw. getView binds a row from the step at that position and sends the use button's click to
 * the OnStepUseListener given at construction.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.ExpenseUtils;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批步骤列表
 */
public class ApprovalStepAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	
	private ImageLoader imageWorker;

	private OnStepUseListener stepUseListener;
	protected List<ApprovalStepVo> steps = new ArrayList<ApprovalStepVo>();

	public ApprovalStepAdapter(Context context, OnStepUseListener stepUseListener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Each adapter builds its own image loader, with fade-in turned off for the avatars.
		this.imageWorker = new ImageLoaderBuilder(context).build();
		this.imageWorker.setImageFadeIn(false);
		this.stepUseListener = stepUseListener;
	}

	/**
	 * Appends without clearing, so steps already shown stay and duplicates are not removed; a null
	 * or empty list still triggers a redraw.
	 */
	public void addSteps(List<ApprovalStepVo> steps) {
		if (CollectionUtils.isNotEmpty(steps)) {
			for (ApprovalStepVo step : steps) {
				// A step is skipped only when its contact's server id equals the current user id;
				// null steps and steps without a contact are kept.
				if (step != null && step.contact != null && step.contact.serverId == MoaApplication.getInstance().getCurrentUserId()) {//审批列表中：不能包括自己
					continue;
				}
				this.steps.add(step);
			}
		}
		notifyDataSetChanged();
	}

	public void setSteps(List<ApprovalStepVo> steps) {
		// Clears first, so the list holds only the filtered new steps; a null or empty argument
		// leaves it empty.
		this.steps.clear();;
		if (CollectionUtils.isNotEmpty(steps)) {
			for (ApprovalStepVo step : steps) {
				if (step != null && step.contact != null && step.contact.serverId == MoaApplication.getInstance().getCurrentUserId()) {//审批列表中：不能包括自己
					continue;
				}
				this.steps.add(step);
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return steps == null ? 0 : steps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApprovalStepViewHolder holder;
		if (convertView == null) {
			holder = new ApprovalStepViewHolder();
			convertView = inflater.inflate(R.layout.item_expenses_use_step,
					null);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.step_photo);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.name);
			holder.postText = (TextView) convertView
					.findViewById(R.id.post);

			holder.stepPeopleText = (TextView) convertView.findViewById(R.id.step_people);
			holder.cashierPeopleText = (TextView) convertView.findViewById(R.id.cashier_people);

			holder.useButton = (Button) convertView.findViewById(R.id.step_use);
			convertView.setTag(holder);
		} else {
			holder = (ApprovalStepViewHolder) convertView.getTag();
		}
		// The position goes into the button tag instead of being captured, and the click rechecks
		// it as a valid index, so a reused row or a shortened list does not read a stale or
		// out-of-range step.
		holder.useButton.setTag(position);
		holder.useButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					if (stepUseListener != null && CollectionUtils.isValidIndex(steps, (Integer)tag)) {
						stepUseListener.onStepUse(steps.get((Integer) tag));
					}
				}
			}
		});
		final Contact mContact = steps.get(position).contact;
		// 要检查是否隐藏
		if(mContact!=null&&mContact.isDelete!= IsDelete.YES&&mContact.workStatus!= WorkStatus.LEAVE){
			convertView.setVisibility(View.VISIBLE);
			holder.nameText.setText(mContact.getName());

			PictureInfo picture = PictureInfo.newContactSmall(mContact.getThumbLabel());
			imageWorker.loadImage(picture, mContact.name, holder.photo);

			String departmentName = mContact.getDepartment();
			// Drops one leading slash: "/Sales/East" becomes "Sales/East", since indexOf finds the
			// slash at index 0.
			if (departmentName != null && departmentName.startsWith("/")) {
				departmentName = departmentName.substring(departmentName.indexOf("/") + 1);
			}
			String departMentAndPost = null;
			// Joins department and post with a space: "Sales" and "Manager" give "Sales Manager".
			// An empty department gives just the post, and both empty give an empty string.
			departmentName = !TextUtils.isEmpty(departmentName) ? departmentName + (TextUtils.isEmpty(mContact.getPost()) ? "" : " " + mContact.getPost()) : (TextUtils.isEmpty(mContact.getPost()) ? "" : mContact.getPost()) ;
			departMentAndPost = departmentName;
			holder.postText.setText(departMentAndPost);

			// The cashier name is shown only when a cashier exists and is not marked deleted;
			// otherwise the text is cleared.
			if(steps.get(position).cashier!=null&&steps.get(position).cashier.isDelete!= IsDelete.YES){
				holder.cashierPeopleText.setText(steps.get(position).cashier.name);
			}else{
				holder.cashierPeopleText.setText("");
			}

			holder.stepPeopleText.setText(ExpenseUtils.MoneyFormatter.formatStepPeople(steps.get(position).stepPeople));
		}else{
			//处理图片
			imageWorker.showDefaultAvatar(holder.photo);
			convertView.setVisibility(View.VISIBLE);
			holder.nameText.setText(R.string.workflow_wu);
			holder.postText.setText("");
			holder.stepPeopleText.setText("");
			holder.cashierPeopleText.setText("");
		}
		return convertView;
	}

	class ApprovalStepViewHolder {
		public ImageView photo;
		public TextView nameText;
		public TextView postText;

		public TextView stepPeopleText;
		public TextView cashierPeopleText;

		public Button useButton;
	}
	
	public interface OnStepUseListener {
		public void onStepUse(ApprovalStepVo step);
	}
}
