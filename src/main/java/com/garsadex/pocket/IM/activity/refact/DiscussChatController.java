/*
 * Drives a chat screen for a discussion group tied to an approval or task, on top of the ordinary
 * group chat controller. parseIntent resolves the group from the intent. If none is given, it
 * looks the group up locally or builds a placeholder from the numeric session id, then decides
 * from the member list whether the current user has joined. Until joined, loading messages becomes
 * a join: a type 16 request syncs the group's server messages, and a successful result marks the
 * user as joined and adds them to the member list. The title bar also gains a detail strip showing
 * the group's related info, fetched from the server when it is missing locally.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.discuss.WorkDiscussSettingActivity;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.sync.service.SyncStatusService;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组（工作圈相关的群）的控制器：未加入时先激活（拉取服务端消息）再聊天，首次加载后同步工作圈消息
 */
public class DiscussChatController extends PeopleChatController {

	private boolean fromDiscussList;
	/**
	 * Whether the current user is a member. refreshGroupState uses it to enable input, and
	 * loadDiscussMessages uses it to choose between loading and joining.
	 */
	private boolean joined;
	/** 标题栏下可折叠的详情：讨论所关联的审批或任务 */
	private DetailTitleBar detailTitleBar;

	public DiscussChatController(MoaChatActivity chatActivity, ImageLoader imageLoader) {
		super(chatActivity, imageLoader);
	}

	@Override
	public void parseIntent(Intent intent) {
		super.parseIntent(intent);
		fromDiscussList = intent.getBooleanExtra("extra_from_discuss_list", false);
		String discussName = intent.getStringExtra("extra_discuss_group_name");
		String sessionServerId = intent.getStringExtra("extra_session_server_id");
		// The id must be non-empty and digits only before it is parsed, so a text id leaves group
		// null.
		if (group == null && !TextUtils.isEmpty(sessionServerId) && TextUtils.isDigitsOnly(sessionServerId)) {
			// 没有给出群时（审批等的讨论）以流程id为讨论组id：本地没有时是一个尚未加入的讨论组
			long gid = Long.parseLong(sessionServerId);
			group = new GroupService().getGroup(gid);
			if (group == null) {
				group = new Group();
				group.serverId = gid;
				group.type = GroupType.JOB_RELATED;
				// An empty, non-null member list makes joined below come out false, so a
				// placeholder group starts by joining.
				group.memberIds = new ArrayList<Long>();
			}
		}
		if (group != null && discussName != null && group.name == null) {
			group.name = discussName;
		}
		// True when there is no group or member list to check, so only a known list without the
		// current user counts as not joined.
		joined = group == null || group.memberIds == null
				|| group.memberIds.contains(MoaApplication.getInstance().getCurrentUserId());
	}

	@Override
	public void refreshTitleBar() {
		super.refreshTitleBar();
		bindDetailTitle();
	}

	/**
	 * 讨论所关联的审批或任务(群的relatedInfo)显示在标题栏下；本地的群没有时先从服务端取群信息
	 */
	private void bindDetailTitle() {
		if (!TextUtils.isEmpty(group.relatedInfo)) {
			showDetailTitle(group.relatedInfo);
			return;
		}
		new GroupService().fetchGroup(group.serverId, new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// An error or a group without related info ends here, and the title bar stays
				// without the strip.
				final Group fetched = result.isError ? null : (Group) result.data;
				if (fetched == null || TextUtils.isEmpty(fetched.relatedInfo)) {
					return;
				}
				// The callback may arrive off the UI thread, so views are touched only there and
				// only while the activity is alive. Caching relatedInfo on the group lets the next
				// refreshTitleBar show it without fetching again.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							group.relatedInfo = fetched.relatedInfo;
							showDetailTitle(fetched.relatedInfo);
						}
					}
				});
			}
		});
	}

	private void showDetailTitle(String relatedInfo) {
		// Inflated once and inserted at index 0 of the area; later calls only rebind the content.
		if (detailTitleBar == null) {
			// 放在消息列表之上(不盖住最前面的消息)
			ViewGroup area = (ViewGroup) activity.findViewById(R.id.linear_im_message_controll);
			area.addView(LayoutInflater.from(activity).inflate(R.layout.im_detail_title_bar, area, false), 0);
			detailTitleBar = new DetailTitleBar(activity);
		}
		detailTitleBar.bindContent(relatedInfo, true);
	}

	/** 讨论组设置：通知开关、成员、退出 */
	@Override
	protected Intent settingsIntent() {
		Intent settings = new Intent(activity, WorkDiscussSettingActivity.class);
		settings.putExtra("extra_gid", group.serverId);
		return settings;
	}

	/** 从讨论组列表进入（返回时回到列表） */
	public boolean isFromDiscussList() {
		return fromDiscussList;
	}

	@Override
	public boolean isJoined() {
		return joined;
	}

	/** 加入讨论组：拉取讨论组的服务端消息，结果type 16 */
	@Override
	public void joinDiscuss() {
		showLoading();
		LoadRequest request = new LoadRequest();
		// Type 16 is handled by loadDataAsync below, and its result by handleLoadResult.
		request.type = 16;
		dispatchRequest(request);
	}

	@Override
	public void loadDiscussMessages(int start) {
		if (joined) {
			loadMessages(start);
		} else {
			// start is not used when joining.
			joinDiscuss();
		}
	}

	@Override
	public LoadResult loadDataAsync(LoadRequest request) {
		if (request.type != 16) {
			return super.loadDataAsync(request);
		}
		// The sync callback writes its outcome into this same object, which is the one returned;
		// errorCode -1 marks a failed sync.
		final LoadResult result = new LoadResult();
		result.type = 16;
		result.messages = new ArrayList<IMBaseChatMessage>();
		// 讨论组的消息同步(不是付费的聊天记录漫游)：保存后按时间先后带回
		new GroupChatMessageService().syncBackward(group.serverId, 20, new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
				result.isError = callbackResult.isError;
				if (callbackResult.isError) {
					result.errorCode = -1;
				} else {
					result.messages = valid((List<IMGroupChatMessage>) callbackResult.list);
				}
			}
		}, false);
		return result;
	}

	@Override
	public void handleLoadResult(LoadResult loadResult) {
		super.handleLoadResult(loadResult);
		if (loadResult.type == 16 && !loadResult.isError) {
			joined = true;
			long self = MoaApplication.getInstance().getCurrentUserId();
			// Adds the user only if absent, so repeated joins do not duplicate the id; a null list
			// is left as it is.
			if (group.memberIds != null && !group.memberIds.contains(self)) {
				group.memberIds.add(self);
			}
		}
	}

	@Override
	public void onDiscussActivated(List<IMBaseChatMessage> messages) {
		AppLogger.log("DiscussChatController", "讨论组激活, 消息数:" + (messages == null ? 0 : messages.size()));
		setInputEnabled(true);
	}

	@Override
	public void refreshGroupState() {
		setInputEnabled(joined);
	}

	/** 同步讨论组所属的工作圈消息（从最新开始） */
	@Override
	public void startJobSync() {
		// Runs on a new thread so the sync stays off the caller's thread; 0 is passed as the
		// starting point.
		new Thread() {
			@Override
			public void run() {
				new SyncStatusService().syncJobMessages(group.serverId, 0);
			}
		}.start();
	}
}
