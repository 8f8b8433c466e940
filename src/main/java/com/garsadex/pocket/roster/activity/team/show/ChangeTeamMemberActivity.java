/*
 * Shows the members of a team or work discussion group, read from the local database by the id in
 * the intent. The mode comes from the intent as an enum name. The members list and the adapter's
 * rows are filled in the same order, so a row position indexes both. Tapping a row opens that
 * person's details. A long press opens a confirm dialog only when canRemove allows it. Confirming
 * saves the member ids without the chosen contact through GroupManager.dao.saveMembers. On success
 * the activity reloads from the database, and on error it shows the error message.
 */
package com.garsadex.pocket.roster.activity.team.show;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 团队(或工作讨论组)的成员列表: 点成员看详情; 团队模式下群主长按可移除成员
 */
public class ChangeTeamMemberActivity extends BaseFragmentActivity implements OnClickListener {

	private static final String TAG = "ChangeTeamMemberActivity";

	/**
	 * 打开方式, 以 name() 放在 extra_team_member_action 中
	 */
	public enum MemberAction {
		/** 团队成员(群主可移除) */
		AddMember,
		/** 工作讨论组成员(只看) */
		WorkDiscussMember
	}

	/**
	 * Kept parallel to the adapter's rows; the click listeners use the row position as an index
	 * here.
	 */
	private final List<Contact> members = new ArrayList<Contact>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;
	/**
	 * Used when the extra is missing or names no constant.
	 */
	private MemberAction action = MemberAction.AddMember;
	private long groupId;
	/**
	 * Set by loadMembers; it is null when no group is found, which turns removal off.
	 */
	private Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_team_member);
		// A missing id reads as 0.
		groupId = getIntent().getLongExtra("extra_team_id", 0L);
		String actionName = getIntent().getStringExtra("extra_team_member_action");
		if (actionName != null) {
			try {
				// valueOf needs the exact constant name; any other name is logged and the default
				// mode stays.
				action = MemberAction.valueOf(actionName);
			} catch (IllegalArgumentException e) {
				AppLogger.error(TAG, e);
			}
		}
		TitleBar.createTitleWithListener(this, action == MemberAction.WorkDiscussMember
				? R.string.discuss_member_title : R.string.team_member, this, ImageButton.class, R.drawable.new_back_btn);
		emptyView = (TextView) findViewById(R.id.team_member_empty);
		ListView listView = (ListView) findViewById(R.id.team_member_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IntentLauncher.startPersonDetail(ChangeTeamMemberActivity.this, members.get(position).serverId);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (canRemove(members.get(position))) {
					confirmRemove(members.get(position));
					return true;
				}
				// The long press is not consumed when removal is not allowed.
				return false;
			}
		});
		loadMembers();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}

	/** 只有群主能在团队模式下移除别人 */
	private boolean canRemove(Contact contact) {
		long me = MoaApplication.getInstance().getCurrentUserId();
		// For example, with current user 5 and owner 5, member 7 can be removed, but member 5 (the
		// owner) cannot. In WorkDiscussMember mode nothing can be removed.
		return action == MemberAction.AddMember && group != null && group.groupOwnId == me && contact.serverId != me;
	}

	private void loadMembers() {
		try {
			group = GroupManager.dao.getGroup(groupId);
			// The list is replaced only after both reads succeed; on a database error the previous
			// rows are kept.
			List<Contact> list = new GroupMemberDao().getMembers(groupId);
			members.clear();
			members.addAll(list);
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
		}
		// The rows are rebuilt from members on every call, including after an error, so the two
		// lists stay aligned.
		adapter.clear();
		for (Contact c : members) {
			adapter.add(c.getName());
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(members.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void confirmRemove(final Contact contact) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.remove_team_member_confirm, contact.getName()))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.remove_member, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeMember(contact);
					}
				}).show();
	}

	private void removeMember(Contact contact) {
		List<Long> ids = new ArrayList<Long>();
		// Every member except the removed one is kept, for example members 5, 7, 9 without 7 give
		// [5, 9]. Any entries sharing the removed serverId are all left out.
		for (Contact c : members) {
			if (c.serverId != contact.serverId) {
				ids.add(c.serverId);
			}
		}
		group.memberIds = ids;
		showLoading(R.string.updating_team_status);
		GroupManager.dao.saveMembers(group, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Nothing is updated once the activity is finishing.
						if (isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						if (result.isError) {
							showToast(new ErrorHandler().getErrorMessage(ChangeTeamMemberActivity.this, result.errorCode));
						} else {
							// Reloading from the database shows the membership as it was saved.
							loadMembers();
						}
					}
				});
			}
		});
	}
}
