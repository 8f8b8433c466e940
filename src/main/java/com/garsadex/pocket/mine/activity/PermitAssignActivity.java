/*
 * Shows the permission categories from a string-array resource as a list, plus a separate button
 * for handing over the admin role. Tapping a row opens BaseAssignManagerActivity with that row's
 * PrivilegeType and a title string. Tapping the button shows a confirm dialog, and confirming
 * opens ChangeAdminActivity. The adapter reads the activity's permitItems array, so initViews must
 * load that array before the adapter is attached. The title bar's left button finishes the
 * activity through the shared onClick.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 权限指派activity
 * 
 */
public class PermitAssignActivity extends BaseImageCacheActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Labels from R.array.permit_assign; their count sets the row count and bounds the taps
	 * handled in onItemClick, and their order must match the cases 0 to 6 there.
	 */
	private String[] permitItems;
	private View moveAdminButton;
	private ListView listView;
	private AssignAdapter adapter;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_permit_assgin);
		initViews();
	}

	private void initViews() {
		// The left image button reports clicks to this activity, where onClick sees them as
		// view_title_left and finishes.
		TitleBar.createTitleWithListener(this, R.string.permission_assign_title, this,
				ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker);
		listView = (ListView) findViewById(android.R.id.list);
		moveAdminButton = findViewById(R.id.btn_move_admin);
		// Loaded before the adapter is created and attached, because getCount and getView read
		// this array.
		permitItems = getResources().getStringArray(R.array.permit_assign);
		adapter = new AssignAdapter(this);
		listView.setAdapter(adapter);
		moveAdminButton.setOnClickListener(PermitAssignActivity.this);
		listView.setOnItemClickListener(PermitAssignActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.btn_move_admin:
			// 转移管理员的提示
			showMoveAdminDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * 转移管理员的提示，点击后需要进入转移管理员的界面
	 */
	private void showMoveAdminDialog() {
		final MoaAlertDialog alertDialog = new MoaAlertDialog(this);
		alertDialog.setTitle(getString(R.string.move_right_hint));
		alertDialog.setMessage(getString(R.string.move_admin));
		alertDialog.setNegativeText(getString(R.string.cancel));
		alertDialog.setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setPositiveText(getString(R.string.ok));
		alertDialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				Intent intent = new Intent(PermitAssignActivity.this, ChangeAdminActivity.class);
				// The 1l suffix stores serverid as a long extra, while manager_change is stored as
				// an int extra; the receiver has to read each with the matching type.
				intent.putExtra("serverid", 1l);
				intent.putExtra("manager_change", 1);
				startActivity(intent);
			}
		});
		alertDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps past the label count are ignored; a position inside the array but above 6 passes
		// this check, matches no case and starts nothing.
		if(position < permitItems.length){
			// One intent is built up front; each case adds the privilege type and the screen title
			// under assign_type and assign_title, then starts it.
			Intent i = new Intent(this,BaseAssignManagerActivity.class);
			switch (position) {
			case 0:
				//人员
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_ROSTER);
				i.putExtra("assign_title",getString(R.string.member_permission_assign));
				startActivity(i);
				break;
			case 1:
				//考勤
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_WORKATD);
				i.putExtra("assign_title",getString(R.string.attend_permission_assign));
				startActivity(i);
				break;
			case 2:
				//审批流程
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_WORKFLOW);
				i.putExtra("assign_title",getString(R.string.process_permission_assign));
				startActivity(i);
				break;
			case 3:
				//crm
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_CRM);
				i.putExtra("assign_title",getString(R.string.crm_permission_assign));
				startActivity(i);
				break;
			case 4:
				//工作报告
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_WORKREPORT);
				i.putExtra("assign_title",getString(R.string.wrk_report_permission_assign));
				startActivity(i);
				break;
			case 5:
				//报销
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_EXPENSE);
				i.putExtra("assign_title",getString(R.string.expenses_permission_assign));
				startActivity(i);
				break;
			case 6:
				//动态管理
				i.putExtra("assign_type",PrivilegeType.PRVLG_MNG_MONMENT);
				i.putExtra("assign_title",getString(R.string.monment_permission_assign));
				startActivity(i);
				break;
				
			}
		}
	}

	private class AssignAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public AssignAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return permitItems.length;
		}

		/**
		 * Always null and 0; onItemClick works only from the position, not from these values.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Rows are recycled: a new row is inflated only when no old view is passed in, and its
			// child views are cached in the tag for later reuse.
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = inflater.inflate(R.layout.permit_assgin_item, null);
				holder.text = (TextView) arg1.findViewById(R.id.permit_content);
				holder.helpLine = arg1.findViewById(R.id.help_line);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
			holder.text.setText(permitItems[arg0]);
			// The divider is hidden on the last row only; with 7 labels row 6 hides help_line and
			// rows 0 to 5 show it. The else branch is needed because a recycled view may still
			// have GONE from an earlier last row.
			if (arg0 == permitItems.length - 1) {
				holder.helpLine.setVisibility(View.GONE);
			} else {
				holder.helpLine.setVisibility(View.VISIBLE);
			}
			return arg1;
		}
	}

	/**
	 * Holds a row's text and divider views so getView does not repeat findViewById on reused rows.
	 */
	class ViewHolder {
		public TextView text;
		public View helpLine;
	}

}
