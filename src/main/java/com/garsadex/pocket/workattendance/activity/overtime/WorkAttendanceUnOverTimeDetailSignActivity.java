/*
 * Lists the people counted as not signed for overtime for a day, binding only the avatar,
 * department and name views of each row. Paging uses PB_WaExtraStatNotSignKey, with the server id
 * of the last loaded item's contact as the cursor.
 */
package com.garsadex.pocket.workattendance.activity.overtime;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.notify.activity.SpanClickListener;
import com.garsadex.pocket.protobuf.PB_WaExtraStatNotSignKey;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.StatQueryRequest;

public class WorkAttendanceUnOverTimeDetailSignActivity extends WorkAttendanceOverTimeBaseActivity implements View.OnClickListener, SpanClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getTitleResId() {
		return R.string.over_time_unwork_num;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.workattendance_un_overtime_sum_sign_item;
	}

	@Override
	public void bindItemView(ViewHolder holder, View contentView) {
		// A null holder or view skips binding.
		if (holder == null || contentView == null) {
			return;
		}
		holder.avatarView = (ImageView) contentView.findViewById(R.id.item_head);
		holder.departmentView = (TextView) contentView.findViewById(R.id.item_detail);
		holder.nameView = (TextView) contentView.findViewById(R.id.item_name);

	}

	@Override
	public void bindItemData(ViewHolder holder, GetExtraStatDetailRsp item) {
	}

	@Override
	public StatQueryRequest getLoadMoreParams() {
		// Load-more requests 30 items after the last contact's server id. With no items pid is 0,
		// so the first page is fetched.
		StatQueryRequest request = new StatQueryRequest();
		request.notSignKey = new PB_WaExtraStatNotSignKey();
		request.notSignKey.count = 30;
		long pid = 0;
		if (adapter != null && adapter.getItems() != null && adapter.getItems().size() > 0) {
			pid = adapter.getItems().get(adapter.getItems().size() - 1).contact.getServerId();
		}
		request.notSignKey.pid = pid;
		return request;
	}

	@Override
	public StatQueryRequest getRefreshParams() {
		// Refresh starts from pid 0 and asks for as many items as are currently loaded, so the
		// list length is kept across a reload.
		StatQueryRequest request = new StatQueryRequest();
		request.notSignKey = new PB_WaExtraStatNotSignKey();
		if (adapter != null) {
			request.notSignKey.count = adapter.getItems().size();
		}
		request.notSignKey.pid = 0L;
		return request;
	}

}
