/*
 * Drives the instant-messaging chat screen for a single contact, an ordinary group or a discussion
 * group. onCreate picks a CommonChatController subtype from the intent's type extra, builds the
 * bottom bar views and the adapter over chatMessages, and asks the controller for the first page;
 * the controller answers through onDataLoaded, whose numbered result types add history, newer
 * messages, drafts, read states and discussion activation to the list. Sending goes through the
 * controller's sender, and MessageSendListener merges each sent or updated message back into
 * chatMessages on the UI thread, while MoaChatReceiver and the EventBus handler merge incoming
 * messages and read receipts. Merges usually re-sort the list by orderBy and then call
 * refreshMessages, which recomputes the other side's read marker before redrawing. The loadFailed
 * flag, set when the intent cannot be handled, makes the view, adapter, lifecycle and teardown
 * steps do nothing.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.anim.view.ViewAnimator;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatAdapter;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ContentTextFormatter;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImTimeBlockMessage;
import com.garsadex.pocket.IM.activity.PictureUploader;
import com.garsadex.pocket.IM.activity.componfragment.AllExpressionFragment;
import com.garsadex.pocket.IM.activity.componfragment.AttachmentFragment;
import com.garsadex.pocket.IM.activity.componfragment.ChatExpressionFragment;
import com.garsadex.pocket.IM.activity.componfragment.VoiceRecordFragment;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.activity.transform.ForwardLauncher;
import com.garsadex.pocket.IM.activity.transform.MessageForwarder;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.interfaces.MessageSendObserver;
import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.IM.net.AbstractMessageHolder;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageFetcher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.cloud.activity.CloudChooseConfigure;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interaction.ButtonTouchListener;
import com.garsadex.pocket.common.interaction.MessageActionListener;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.statusbar.StatusBarTint;
import com.garsadex.pocket.common.text.TextLinkParser;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.protobuf.PB_RstCheckPidsDepartmentResult;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.RosterGroupService;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.db.ContactUpdater;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.search.activity.SearchImRecordsActivity;
import com.garsadex.pocket.search.activity.SearchMainActivity;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.storefunction.birthdaybless.BirthdayBlessHandler;
import com.garsadex.pocket.storefunction.birthdaybless.BlessCallback;
import com.garsadex.pocket.subscribe.ChatIntentParams;
import com.garsadex.pocket.subscribe.SubscribeMainActivity;
import com.garsadex.pocket.sync.service.SyncStatusService;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVoConverter;
import com.garsadex.pocket.ui.common.ChatEditText;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.immersive.ImmersiveActivity;
import com.garsadex.pocket.ui.widget.KeyBroadListenerFrameLayout;
import com.garsadex.pocket.ui.widget.PanelLayout;
import com.garsadex.pocket.uin.common.HintNotBuy;
import com.garsadex.pocket.uin.widget.CommentWidget;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.FileStorage;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pockettest.call.CallRecorder;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * IM聊天页面
 */
public class MoaChatActivity extends AbsChatActivity implements TextWatcher,
		View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener,
		AllExpressionFragment.ExpressionSelectListener, AttachmentFragment.OnAttachmentClickListener,
		VoiceRecordFragment.RecordListener, CommonChatController.ChatCallback,
		MessageActionListener, BirthdayBlessHandler<Long>,
		KeyBroadListenerFrameLayout.OnKeyboardShowingListener {
	/* ------------------------消息相关------------------------------ */
	private ChatAdapter<IMBaseChatMessage> chatAdapter;// 消息list适配器
	/**
	 * Rows shown in the list, created in initAdapter and passed to the adapter there; every
	 * loader, sender callback and receiver in this class edits this one list and then redraws, and
	 * most of them re-sort it ascending by orderBy.
	 */
	List<IMBaseChatMessage> chatMessages;
	
	/* ------------------------控件------------------------------ */
	private LinearLayout chatMsgContainer;// 消息页面
	/**
	 * Container that the expression, attachment and voice fragments are committed into;
	 * addPanelFragment shows it, removePanelFragment hides it, and onCreate starts it as GONE.
	 */
	private PanelLayout expressionAttachmentPanel;// 附件和表情页面

	/**
	 * Built in initViews only when loading did not fail, so every method that reads it relies on
	 * initController having succeeded.
	 */
	private ChatBarViewHolder chatBarViewHolder;// 底部控件
	/**
	 * Which fragment currently fills the bottom panel; NONE means the panel is empty and hidden,
	 * and togglePanel keeps panelType in step with the fragment actually added.
	 */
	private enum BottomPanelType {// 消息列表底部面板
		EXPRESSION, ATTACHMENT, VOICERECORD, NONE
	}
	/* ------------------------资源相关------------------------------ */
	private ImageLoader imageLoader;// 图片loader
	/**
	 * Server id set by refreshMessages: the newest own message the other side has read, or the
	 * message marked from the stored read status; it stays 0 for group chats because only the
	 * contact branch assigns it.
	 */
	public long lastReadMsgId;// 用户已读消息的最大的消息ID
	/**
	 * Maps a contact serverId to the highest message id that contact has read, filled from
	 * preferences in loadOtherSideReadStatus; it is only created for contact chats and stays null
	 * otherwise, which refreshMessages checks before reading it.
	 */
	public LongSparseArray<Long> otherSideReadStatus;// 对方已读消息的状态
	/* ------------------------页面状态相关------------------------------ */
	private MoaChatReceiver chatReceiver; // 聊天广播
	
	/**
	 * Last count passed to setUnreadCount; it is kept even while the badge is left untouched in
	 * Edit mode, so applyChatMode can redisplay it when returning to Chat.
	 */
	private int unreadCount;// 未读消息数量
	/**
	 * Line count of the input box seen at the last text change, so onTextChanged only restyles the
	 * bar when a line is added or removed.
	 */
	private int lineCount = 0;
	/**
	 * orderBy of the most recent history page; onScrollStateChanged sends it as the next load
	 * position while a locate jump is still unfinished.
	 */
	protected long lastLoadedId;// 最后一次加载的消息ID
	
	/**聊天页面模式*/
	public enum ChatMode {
		/**
		 * applyChatMode has branches for Chat, Edit and NotInDiscuss only; switching to Voice or
		 * ChatMenuPop just records the mode here and on the controller without changing any bar.
		 */
		Edit, // 消息选中编辑模式
		Chat, // 聊天模式
		Voice, // 声音播放模式
		ChatMenuPop, // 聊天长按弹出popwindow模式
		NotInDiscuss //没有加入讨论组模式
	}

	private ChatMode chatMode = ChatMode.Chat;// 初始模式为聊天模式
	/**
	 * True until the first onPause, so onResume skips the resync that the initial load started in
	 * initAdapter already covers.
	 */
	private boolean firstResume;
	/**
	 * Set when the intent has an unknown type or the controller rejects its data; the activity
	 * then finishes, and onResume, onPause and onDestroy return early because views, adapter and
	 * EventBus registration were never set up.
	 */
	private boolean loadFailed;// 页面创建页加载失败。
	/**
	 * Kept equal to the fragment shown in expressionAttachmentPanel; showBottomPanel and
	 * togglePanel read it to decide whether to add, swap or remove a fragment.
	 */
	private BottomPanelType panelType = BottomPanelType.NONE;// 当前面板
	/**
	 * Updated from the keyboard frame's callback; showBottomPanel reads it to hide the keyboard
	 * before opening a panel.
	 */
	private boolean keyboardVisible;
	/**
	 * Set once the first page is shown; the receiver and the read-status event only auto-scroll
	 * new rows into view after this is true.
	 */
	private boolean scrolledToBottom = false;// 滚动到底部
	/* ------------------------聊天页面参数相关------------------------------ */
	private String fromSource;// 进入页面的来源Activity
	/**
	 * From the chat_input_bar_visible extra, default true; false makes shouldHideInputBar hide the
	 * input bar.
	 */
	private boolean chatInputBarVisible;
	/**
	 * From the long_clickable extra, default true.
	 */
	public boolean longClickable;
	/**
	 * From the content_top_tip_visible extra, default false; when true initAdapter shows the top
	 * tip, whose click opens a HintNotBuy notice.
	 */
	public boolean contentTopTipVisible;
	/**
	 * Wraps the launch intent; onBackPressed lets its handleBack decide before the other back
	 * rules are checked.
	 */
	private ChatIntentParams chatIntentParams;
	
	/* ------------------------评论相关------------------------------ */
	/** 评论 tid */
	Long commentTargetId;
	/**
	 * Created lazily by onBless and inserted first in the control area; once created it is never
	 * removed, only its input is shown or hidden.
	 */
	CommentWidget commentWidget;
	/** birthday blessed */
	BlessCallback birthdayBlessCallback;
	
	/* ------------------------Discuss相关------------------------------ */
	private CommonChatController<?> chatController;// 聊天Controller
	private boolean isDiscuss;// 讨论组聊天模式
	/**
	 * First visible row and the top offset of the second child, saved before prepending a
	 * discussion page so case 15 of onDataLoaded can keep the same rows on screen.
	 */
	private int savedFirstPosition;
	private int savedTop;
	/**
	 * Created on demand inside the worker thread started in case 16 of onDataLoaded.
	 */
	private SyncStatusService jobSyncService; // 工作圈同步服务
	/**
	 * Set when a job group has no rows yet and loadJobRelatedMessages is waiting; case 16 of
	 * onDataLoaded clears it and shows the loading indicator.
	 */
	private boolean waitingJobLoad;// 是否在等待工作圈同步完成后，开始加载工作圈消息

	/**
	 * 创建Activity入口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only logs the photo path saved by onSaveInstanceState; the field itself is restored in
		// onRestoreInstanceState.
		if(savedInstanceState != null){
			Log.i("MoaChatActivity", "path:"+savedInstanceState.getString("path"));
		}
		AppLogger.log("MoaChatActivity", "进入im聊天界面。");
		resultEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_chat);
		expressionAttachmentPanel = (PanelLayout) findViewById(R.id.send_expression_attachment_container);
		expressionAttachmentPanel.setVisibility(View.GONE);

		adjustStatusBar();

		initImageLoader();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);// 设置音量不预设为电话模式
		
		firstResume = true;

		// Order matters: initController must run first because initViews and initAdapter read the
		// controller and the loadFailed flag it may set.
		initController();// 初始化聊天Controller，并加载聊天参数
		initViews();
		initAdapter();
		
		// 打印聊天人员信息
		findViewById(R.id.relative_center_container).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            // Debug aid: tapping the title area logs the contact, or the group with its delete
	            // flag together with the controller's chat info.
	            if(getChatContact() != null){
	                Log.i("MoaChatActivity", getChatContact().toString());
	            }else if(getChatGroup() != null){
	                Log.i("MoaChatActivity", getChatGroup().toString()+"  isdelete:"+getChatGroup().isDelete);
	                ((PeopleChatController)chatController).logChatInfo();
	            }
	        }
        });
		
		try {
            // Registration is skipped when loading failed, matching onDestroy, which only
            // unregisters in the same case; a registration error is logged and ignored.
            if (!loadFailed) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            Log.i("MoaChatActivity", Log.getStackTraceString(e));
        }
	}


	/**
	 * 获取消息list
	 */
	public List<IMBaseChatMessage> getChatMessages(){
	    // Returns the same list object this class edits, so later changes show through to the
	    // caller.
	    return chatMessages;
	}

	/**
	 * 刷新消息列表
     */
	public void refreshAdapter(){
		// The null check covers calls made before initAdapter runs or after a failed load.
		if(chatAdapter != null){
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 沉浸式状态栏下，调整顶部状态栏占位高度
	 */
	public void adjustStatusBar(){
		// Only resizes the placeholder when the activity is immersive, has a title bar, the tint
		// is supported and the window is not full screen; otherwise the layout's own height stays.
		if ((this instanceof ImmersiveActivity) && hasTitleBar()
				&& StatusBarTint.isSupported()){
			
			StatusBarTint config = getTitleBarConfig();
			if(config != null){
				View statusBar = findViewById(R.id.top_status_bar);
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				if (attrs != null && (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0){
		            statusBar.getLayoutParams().height = config.getConfig().getStatusBarHeight();
				}
			}
		}
	}

	/**
	 * 注册消息监听广播
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (loadFailed) {
			return;
		}
		// Undoes the setPauseWork(true) from onPause so images load again.
		imageLoader.setPauseWork(false);
		registerMessageReceiver();
		// Skipped on the first resume because initAdapter already started the initial load; later
		// resumes sync the list if it has rows, or load from 0 if it is empty.
		if (!firstResume) {
			if (chatMessages != null && chatMessages.size() > 0) {
				chatController.syncMessages(chatMessages);
			} else {
				chatController.loadMessages(0);
			}
			// A discussion that was not joined keeps its join bar instead of being forced back to
			// Chat.
			if(chatMode != ChatMode.NotInDiscuss){
				onChatModeChanged(ChatMode.Chat);
			}
			chatController.refreshGroupState();
			chatController.sendReadReceipt();
		}
	}

	/**
	 * 注销消息监听广播
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (loadFailed) {
			return;
		}
		// Unregisters the receiver that onResume registered, so broadcasts are only handled while
		// the screen is in front.
		unregisterMessageReceiver();
		// Marks that the next onResume is a return to this screen, which triggers the resync.
		firstResume = false;
		KeyboardUtils.hideKeyboard(this);
		imageLoader.setPauseWork(true);
	}

	/**
	 * 语音播放后清除扩展标记并保存
	 */
	@Override
	public void onVoiceRead(IMBaseChatMessage message) {
		if (chatMessages != null) {
			// Finds the first shown voice message equal to the played one, clears its
			// jsonExtension, redraws, and writes the change through the DAO matching its class;
			// only the first match is handled.
			for (final IMBaseChatMessage item : chatMessages) {
				if (item.contentType == IMContentType.VOICE && item.equals(message)
						&& item.contents.get(0) != null) {
					item.jsonExtension = "";
					chatAdapter.notifyDataSetChanged();
					// The database write runs on a background task after the row was already
					// redrawn; any exception from it is caught and dropped.
					new BackgroundTask() {
						@Override
						public void doWork() {
							try {
								if (item instanceof IMUserChatMessage) {
									IMUserChatMessage userMessage = (IMUserChatMessage) item;
									ChatMessageDao.INSTANCE.update(userMessage);
								} else if (item instanceof IMGroupChatMessage) {
									IMGroupChatMessage groupMessage = (IMGroupChatMessage) item;
									GroupChatMessageDao.INSTANCE.update(groupMessage);
								}
							} catch (Exception e) {
							}
						}
					}.start();
					return;
				}
			}
		}
	}

	/**
	 * 返回事件处理 退出聊天页面
	 */
	@Override
	public void onBackPressed() {
		// The draft is saved on every back press, before any branch decides whether to leave.
		saveDraft();
		// Rules are checked in order and only the first match runs: close the comment input,
		// intent params, search or subscribe sources, assistant chat, open panel, Edit mode, then
		// leave.
		if(commentWidget!=null && commentWidget.isInputShowing() && getChatContact().serverId == SpecialIds.SIXTH_SPECIAL_ID){
			//开启评论输入状态，关闭评论输入
			commentWidget.hideInput();
		}else if(chatIntentParams!=null && chatIntentParams.handleBack(this)){
			finish();
		}else if (SearchMainActivity.class.getSimpleName().equals(fromSource)
				|| SearchImRecordsActivity.class.getSimpleName().equals(fromSource)
				|| ChatRecordPresenter.class.getSimpleName().equals(fromSource)
				|| SubscribeMainActivity.class.getSimpleName().equals(fromSource)) {
			finish();
		} else if (isAssistantChat()) {// 小助手的处理
			finish();
		} else if (panelType != BottomPanelType.NONE) {// 表情和附件 退回到消息列表
			showBottomPanel(BottomPanelType.NONE);
		} else if (chatMode == ChatMode.Edit) { // 退出选择状态
			Object chatObject = chatController.getChatTarget();
			if (chatObject != null && (chatObject instanceof Group)) {
				Group g = (Group) chatObject;
				if (g.type == GroupType.JOB_RELATED) {
					if (!chatController.isJoined()) {
						onChatModeChanged(ChatMode.NotInDiscuss);
					} else {
						onChatModeChanged(ChatMode.Chat);
					}
				} else {
					onChatModeChanged(ChatMode.Chat);
				}
			} else {
				onChatModeChanged(ChatMode.Chat);
			}
		} else {
			// 点击图标进入主页
			boolean isFromPop = getIntent().getBooleanExtra(
					"is_from_pop_window", false);
			// When opened from a pop window the main activity is started first, and
			// finishOrReturnMain then runs as in the ordinary case.
			if (isFromPop) {
				MainIntentManager mainIntentManager = new MainIntentManager();
				mainIntentManager.startMainActivity(this, 0, null);
				finishOrReturnMain();
			} else {
				finishOrReturnMain();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 让消息列表获取焦点
		if (chatBarViewHolder != null && chatBarViewHolder.listView != null) {
			chatBarViewHolder.listView.requestFocus();
		}
	}

	/**更新账号信息显示状态*/
	public void updateAccountVisibility() {
		// Only contact targets change the attachment panel; for groups it keeps the value chosen
		// in initViews.
		if (chatBarViewHolder.attachmentFragment != null) {
			if (chatController.getChatTarget() instanceof Contact) {
				chatBarViewHolder.attachmentFragment.setAccountHidden(((Contact) chatController
						.getChatTarget()).hideAccount == DomainSetting.HIDE);
			}
		}
	}

	/**
	 * 设置评论目标ID
	 * 
	 * @param commentTargetId
	 *            评论目标ID
	 */
	@Override
	public void onBless(final Long commentTargetId,
			BlessCallback callback) {
		// Passing a null id resets the bless state and clears the input without hiding the widget;
		// the send path ends this way.
		this.commentTargetId = commentTargetId;
		this.birthdayBlessCallback = callback;
		chatBarViewHolder.contentEdit.setText("");
		if (commentTargetId != null) {
			// The widget is built once, placed first in the control area, tied to the keyboard
			// frame and set to hide after sending.
			if(commentWidget ==null){
				commentWidget = new CommentWidget(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				commentWidget.setLayoutParams(param);
				commentWidget.setHideWidgetAfterSend(true);
				commentWidget.setKeyBroadRootLayout(chatBarViewHolder.keyboardFrame);
                commentWidget.setOnSendChatLisenter(new CommentWidget.OnSendChatListener() {
					@Override
					public void onSend(EditText edittext, final String content) {
						// Reads the current field at send time rather than the captured parameter,
						// so a later onBless call redirects the next send.
						Long sid=getCommentTargetId();
						if(sid!=null){
						    try {
						    	// The contact is fetched asynchronously; the result is ignored
						    	// once the activity is finishing, and on success the bless is sent
						    	// before the UI-thread step that notifies the callback and resets
						    	// the state.
						    	ContactService.getContactAsync(sid.longValue(), new ResultCallback(){
						    			@Override
						    			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
						    				final Activity activity=MoaChatActivity.this;
						    				if(activity!=null && !activity.isFinishing()){
						    					if (!result.isError) {
						    						Contact c=(Contact)result.data;
						    						ChatMessageSender.sendBirthdayBless(c, content, getString(R.string.im_bless_title));
								                    activity.runOnUiThread(new Runnable(){
								                    	@Override
														public void run() {
								                    		BlessCallback call=getBlessCallback();
								                    		if(call!=null){
								                    			call.onBlessSent();
								                    		}
								                    		// Clearing target and callback here means another
								                    		// send needs a new onBless call.
								                    		MoaChatActivity.this.onBless(null, null);
														}});
				                                } else {
				                                	AppLogger.log("MoaChatActivity", "无法获取生日人员信息： errorcode :"+result.toString());
				                                	new ErrorHandler().showMessage(activity, getString(R.string.hint_get_birthday_contact_failed));
				                               }
						    				}
						    			}
						    		}, false);
								} catch (SQLException e) {
									// A SQLException from the lookup is only printed; no message
									// is shown to the user.
									e.printStackTrace();
								}
	                        }
					}
                });
                LinearLayout contrl_area = (LinearLayout) findViewById(R.id.linear_im_message_controll);  
                contrl_area.addView(commentWidget, 0);  
			}
			commentWidget.showInput(getString(R.string.hint_write_you_bless));
		}
	}

	public Long getCommentTargetId(){
		return commentTargetId;
	}
	public BlessCallback getBlessCallback(){
		return birthdayBlessCallback;
	}
	

	/**
	 * 设置未读消息数量 （工作圈不显示未读数 ）
	 * 
	 * @param num
	 *            未读消息数量
	 */
	@Override
	public void setUnreadCount(int num) {
		// Discussion chats never show a count.
		if (chatController instanceof DiscussChatController) {
			return;
		}
		// Chat-record views and a missing badge view skip both storing the count and the badge.
		if (chatBarViewHolder.msgCountText != null && !chatController.isChatRecord) {// 聊天记录不显示未读消息
			unreadCount = num;
			// In Edit mode the count is stored but the badge is left alone until applyChatMode
			// returns to Chat.
			if (chatMode != ChatMode.Edit) {
				chatBarViewHolder.msgCountText.setVisibility(num > 0 ? View.VISIBLE
						: View.GONE);
				if (num > 0) {
					// Counts above 99 are capped in the text: 150 shows "99+", 7 shows "7"; zero
					// or less hides the badge.
					chatBarViewHolder.msgCountText.setText(String
							.valueOf(num > 99 ? "99+" : (Object) Integer.valueOf(num)));
				}
			}
		}
	}

	/**
	 * 获取单聊对象
	 * 
	 * @return Contact
	 */
	@Override
	public Contact getChatContact() {
		// Null when the target is a Group or any other type, so callers check before use.
		return chatController.getChatTarget() instanceof Contact ? (Contact) chatController
				.getChatTarget() : null;
	}

	/**
	 * 获取群聊对象
	 * 
	 * @return 获取群聊对象
	 */
	@Override
	public Group getChatGroup() {
		// Null when the target is a Contact or any other type.
		return chatController.getChatTarget() instanceof Group ? (Group) chatController
				.getChatTarget() : null;
	}

	/**
	 * 初始化聊天Controller，处理参数
	 */
	public void initController() {
		Intent intent = getIntent();
		chatIntentParams = new ChatIntentParams(intent);
		String type;
		// Any Exception or Error from reading the extra is logged and the type becomes empty,
		// which leads to the failed branch below.
		try{
			type = intent.getStringExtra("type");
		} catch(Exception | Error e){
			AppLogger.log("MoaChatActivity", "异常崩溃:" + Log.getStackTraceString(e));
			type = "";
		}
		// Type "group" picks DiscussChatController when extra_discuss is true and
		// PeopleChatController otherwise; "contact" picks ContactChatController after loading the
		// stored read states.
		if ("group".equals(type)) {
			isDiscuss = intent.getBooleanExtra("extra_discuss", false);
			if (isDiscuss) {
				chatController = new DiscussChatController(this, chatHelper);
			} else {
				chatController = new PeopleChatController(this, chatHelper);
			}
			chatController.parseIntent(intent);
			chatController.setUploaderCallback(new MessageSendListener());
		} else if ("contact".equals(type)) {
			loadOtherSideReadStatus();
			chatController = new ContactChatController(this, chatHelper);
			chatController.parseIntent(intent);
			chatController.setUploaderCallback(new MessageSendListener());
		} else {
			// Any other type marks the load failed and returns before the controller is used, so
			// the rest of this method never runs against a null controller.
			AppLogger.log("MoaChatActivity", "异常流程 传入了错误的type:" + type);
			loadFailed = true;
			finish();
			return;
		}
		fromSource = intent.getStringExtra("from");
		chatInputBarVisible = intent.getBooleanExtra("chat_input_bar_visible", true);
		longClickable = intent.getBooleanExtra("long_clickable", true);
		contentTopTipVisible = intent.getBooleanExtra("content_top_tip_visible", false);
		// 加载和处理参数
		chatController.initParams();
		// The controller's params are set up and the load callback attached before validating;
		// invalid data shows a toast and finishes, valid data continues to initData.
		chatController.setOnDataLoadCallback(this);
		if (!chatController.isDataValid()) {
			loadFailed = true;
			showToastRes(R.string.data_error);
			finish();
		} else {
			chatController.initData();
		}
	}

	/**
	 * Builds otherSideReadStatus from the JSON list stored under msg_other_side_read_status: each
	 * MessageSyncItem maps pid to readMsgId, a later duplicate pid replaces an earlier one, and
	 * null items are skipped. An empty preference gives an empty map, and a JSON error is logged
	 * and leaves the map empty.
	 */
	private void loadOtherSideReadStatus() {
		String result = MoaApplication.getInstance().getPreferences().getString("msg_other_side_read_status");
		if (!TextUtils.isEmpty(result)) {
			otherSideReadStatus = new LongSparseArray<Long>();
			try {
				ArrayList<MessageSyncItem> listItem = new Gson().fromJson(result,
						new TypeToken<ArrayList<MessageSyncItem>>() {
						}.getType());

				if (listItem != null) {
					for (MessageSyncItem item : listItem) {
						if (item != null) {
							otherSideReadStatus.put(item.pid, item.readMsgId);
						}
					}
				}
			} catch (Exception e) {
				AppLogger.error("MoaChatActivity", e);
			}
		} else {
			otherSideReadStatus = new LongSparseArray<Long>();
		}
	}

	/**
	 * 初始化底部
	 */
	public void initViews() {
		// Runs only when the controller was set up; every view the rest of the class touches is
		// looked up here into chatBarViewHolder.
		if (!loadFailed) {
			chatBarViewHolder = new ChatBarViewHolder();
			ButtonTouchListener btnListener = new ButtonTouchListener();
			chatBarViewHolder.joinDiscussLayout = (LinearLayout) findViewById(R.id.chat_join_in_discuss);
			chatBarViewHolder.editBar = (LinearLayout) findViewById(R.id.chat_edit_bar);
			chatBarViewHolder.chatBar = (LinearLayout) findViewById(R.id.chat_bar);// 聊天输入栏
			chatBarViewHolder.sendMenuButton = (ImageView) findViewById(R.id.imgbtn_send_menu);
			chatBarViewHolder.sendVoiceButton = (ImageView) findViewById(R.id.imgbtn_send_voice);
			chatBarViewHolder.sendContentButton = (Button) findViewById(R.id.btn_send_content);
			
			// applyChatMode repeats this check each time Chat mode is applied.
			if (shouldHideInputBar()) { // 注册特定类型，不用输入框
				chatBarViewHolder.chatBar.setVisibility(View.GONE);
			}
			
			chatBarViewHolder.deleteButton = (ImageView) findViewById(R.id.edit_bar_delete);
			chatBarViewHolder.deleteButton.setOnTouchListener(btnListener);
			chatBarViewHolder.deleteButton.setOnClickListener(this);
			
			chatBarViewHolder.sendMailButton = (ImageView) findViewById(R.id.edit_bar_send_mail);
			chatBarViewHolder.sendMailButton.setOnTouchListener(btnListener);
			chatBarViewHolder.sendMailButton.setOnClickListener(this);
			
			chatBarViewHolder.notepadButton = (ImageView) findViewById(R.id.edit_bar_notepad);
			chatBarViewHolder.notepadButton.setOnTouchListener(btnListener);
			chatBarViewHolder.notepadButton.setOnClickListener(this);
			chatBarViewHolder.sendExpressButton = (ImageView) findViewById(R.id.imgbtn_send_express);
			chatBarViewHolder.listFrame = (FrameLayout) findViewById(R.id.frame_list);
			chatBarViewHolder.keyboardLayout = (LinearLayout) findViewById(R.id.linear_keyboard);
			chatBarViewHolder.keyboardFrame = (KeyBroadListenerFrameLayout) findViewById(R.id.frame_keyboard);
			chatBarViewHolder.contentTopTip = (TextView) findViewById(R.id.content_top_tip);
			chatBarViewHolder.listView = (ListView) findViewById(android.R.id.list);
			chatBarViewHolder.contentEdit = (ChatEditText) findViewById(R.id.edttxt_content);
			chatBarViewHolder.msgCountText = (TextView) findViewById(R.id.msg_item_num);
			chatBarViewHolder.cancelText = (TextView) findViewById(R.id.txt_cancel);
			chatBarViewHolder.frameLayout = (FrameLayout) findViewById(R.id.frame_layout);

			// The voice and attachment fragments are created once and reused by addPanelFragment;
			// the expression fragment made here is replaced on every add.
			chatBarViewHolder.voiceRecordFragment = new VoiceRecordFragment();
			// The attachment panel receives the group or null, whether this is a discussion, the
			// public-contact flag twice, and whether the contact hides its account.
			chatBarViewHolder.attachmentFragment = AttachmentFragment.newInstance(chatController
					.getChatTarget() instanceof Group ? (Group) chatController
					.getChatTarget() : null, chatController instanceof DiscussChatController,
					isPublicContact(), chatController.getChatTarget() instanceof Contact ? ((Contact) chatController
							.getChatTarget()).hideAccount == DomainSetting.HIDE : false,
					isPublicContact());
			chatBarViewHolder.expressionFragment = new ChatExpressionFragment();
			chatMsgContainer = (LinearLayout) findViewById(R.id.chat_msg_container);
			if (chatController instanceof PeopleChatController && isDiscuss) {
				chatBarViewHolder.deleteButton.setVisibility(View.GONE);
				chatBarViewHolder.notepadButton.setVisibility(View.GONE);
			} else {
				chatBarViewHolder.deleteButton.setVisibility(View.VISIBLE);
			}
			// 只有客户和认证群显示笔记本按钮
			chatBarViewHolder.notepadButton.setVisibility(View.GONE);
			// The notepad was forced hidden just above; only CUSTOMER and AUTHENTICATION groups
			// show it, and a null group type leaves it hidden.
			if (getChatGroup() != null && getChatGroup().type != null) {
				switch (getChatGroup().type) {
				case CUSTOMER:
				case AUTHENTICATION:
					chatBarViewHolder.notepadButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 判断聊天输入框是否需要隐藏
	 * 
	 * @return 是否隐藏
	 */
	private boolean shouldHideInputBar() {
		// True for the assistant chat, for the two special contacts when private cloud is on, when
		// the launch intent turned the bar off, or for the contact whose serverId is
		// SIXTH_SPECIAL_ID.
		return isAssistantChat()
				|| (SessionState.isPrivateCloudEnabled() && isSpecialContact())
				|| !chatInputBarVisible
				|| (getChatContact() != null && getChatContact().serverId == SpecialIds.SIXTH_SPECIAL_ID);
	}

	/**
	 * 是否是公开类型的联系人
	 */
	public boolean isPublicContact() {
		// Only a Contact target can be public; groups always give false.
		return chatController.getChatTarget() instanceof Contact ? ((Contact) chatController
				.getChatTarget()).pidType == PidType.PUBLIC : false;
	}

	/**
	 * 初始化适配器
	 */
	public void initAdapter() {
		if (!loadFailed) {
			// The list is created before the adapter that is given it; the first page is then
			// requested, and its rows arrive through onDataLoaded.
			chatMessages = new ArrayList<IMBaseChatMessage>();
			chatAdapter = new ChatAdapter<IMBaseChatMessage>(this, chatMessages);
			chatAdapter.setActivity(this);
			chatAdapter.setChatHelper(chatHelper);
			chatAdapter.setImageLoader(imageLoader);
			chatAdapter.setPictureUploader(chatController.pictureUploader);
			// Discussion controllers use their own first-page load; the others use loadMessages;
			// both start from 0.
			if (chatController instanceof DiscussChatController) {
				chatController.loadDiscussMessages(0);
			} else {
				chatController.loadMessages(0);
			}
			// The adapter is set after the load request, and the controller is told once it is
			// attached.
			chatBarViewHolder.listView.setAdapter(chatAdapter);
			chatController.onAdapterAttached();

			if (contentTopTipVisible) {
				chatBarViewHolder.contentTopTip.setVisibility(View.VISIBLE);
				chatBarViewHolder.contentTopTip.setOnClickListener(this);
			} else {
				chatBarViewHolder.contentTopTip.setVisibility(View.GONE);
			}

			bindListeners();
		}
	}

	/**
	 * 绑定消息界面事件监听
	 */
	public void bindListeners() {
		// Routes the bar buttons to onClick, text changes to onTextChanged, keyboard changes to
		// onKeyboardShowing, and list scroll and touch to this activity.
		chatBarViewHolder.sendExpressButton.setOnClickListener(this);
		chatBarViewHolder.sendContentButton.setOnClickListener(this);
		chatBarViewHolder.sendMenuButton.setOnClickListener(this);
		chatBarViewHolder.sendVoiceButton.setOnClickListener(this);
		chatBarViewHolder.contentEdit.addTextChangedListener(this);
		chatBarViewHolder.keyboardFrame.setOnKeyboardShowingListener(this);
		chatBarViewHolder.joinDiscussLayout.setOnClickListener(this);
		chatBarViewHolder.listView.setOnScrollListener(this);
		chatBarViewHolder.listView.setOnTouchListener(this);
		// Each progress update is posted to the UI thread; a message no longer in the list is
		// ignored, otherwise its first content's progress is set and the whole list refreshed.
		chatController.pictureUploader.setProgressListener(new PictureUploader.ProgressListener() {
			@Override
			public void onProgress(final IMBaseChatMessage message, final int progress) {
				Log.i("MoaChatActivity", "onNotifyChange message:" + message
						+ " progress:" + progress);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (chatMessages.indexOf(message) != -1) {
							chatMessages.get(chatMessages.indexOf(message))
									.getContents().get(0).progress = progress;
							// 更新图片进度的时候需要更新整个列表
							refreshMessages();
						}
					}
				});

			}
		});
	}

	/**
	 * 发送转发的消息
	 */
	public void sendTransformedMessages() {
		// Messages to forward come from the transform_messages extra, which CloudForwardCallback
		// for instance fills.
		List<IMBaseChatMessage> transformMessages = getIntent()
				.getParcelableArrayListExtra("transform_messages");
		if (transformMessages != null && transformMessages.size() > 0) {
			MessageForwarder.Params params = new MessageForwarder.Params();
			params.adapter = chatAdapter;
			params.messages = chatMessages;
			params.activity = this;
			params.listView = chatBarViewHolder.listView;
			
			// Contact chats forward to the contact and People chats to the group; a discussion
			// controller sets neither, so each message is only logged.
			if(chatController instanceof ContactChatController){
				params.contact = (Contact)chatController.getChatTarget();
			}else if(chatController instanceof PeopleChatController){
				params.group = (Group)chatController.getChatTarget();
			}
			IMBaseChatMessage lastMessage = null;
			if(CollectionUtils.isNotEmpty(chatMessages)){
				lastMessage = chatMessages.get(chatMessages.size() - 1);
			}
	
			MessageForwarder forwarder = new MessageForwarder(params,
					new MessageSendHandler(), new MessageSendListener(), chatController.getLastReceivedMessage());
			for (IMBaseChatMessage message : transformMessages) {
				// With an empty list the forwarded messages keep their own orderBy.
				if(lastMessage != null){
					// 因为消息的列表是按照orderBy排序的 为了保证转发的消息显示在消息列表的最后 所以需要设置转发消息的orderBy的值
					message.orderBy = lastMessage.orderBy;
				}
				// 转发消息的时候，需要重新设置sendToServerId为0，以便相关方能正常的显示转发的消息。
				message.sendToServerId = 0L;
				
				if(params.contact != null){
					forwarder.forwardToContact(message);
				}else if(params.group != null){
					forwarder.forwardToGroup(message);
				}else{
					AppLogger.log("MoaChatActivity", "mContactData and mGroupData is null");
				}
			}
		}
		// 清空转发消息列表
		getIntent().putParcelableArrayListExtra("transform_messages", null);
	}

	/**
	 * 异步加载完成后处理
	 * 
	 * @param loader
	 *            loader对象
	 * @param data
	 *            加载结果
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Only loader 0 is handled: it totals unread counts across the conversation list except
		// the current chat, then calls refreshUnreadCount.
		switch (loader.getId()) {
		case 0:
			if (data != null) {
				List<Object> unreadResult = (List<Object>) data;
				// Recomputed from scratch each time; zero or negative counts add nothing. Example:
				// entries with 3, 2 and the current chat's 5 give 5.
				messageCount = 0;
				for (Object item : unreadResult) {
					if (item instanceof MsgItemVo) {
						MsgItemVo msgItem = (MsgItemVo) item;
						if (msgItem.unreadCount > 0) {
							messageCount += msgItem.unreadCount;
						}
					} else if (item instanceof ImListVO) {
						ImListVO imItem = (ImListVO) item;
						// 当前聊天对象的未读数不计入
						if((getChatGroup()!=null && imItem.group!=null && getChatGroup().equals(imItem.group)) ||
						  (getChatContact()!=null && imItem.contact!=null && getChatContact().equals(imItem.contact))) {
						  continue;
						}
						if (imItem.unreadCount > 0) {
							messageCount += imItem.unreadCount;
						}
					}
				}
				refreshUnreadCount();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 加载工作消息
	 */
	public void loadJobRelatedMessages() {
		// Does nothing unless the target is a job-related group.
		if (chatController != null
				&& chatController.getChatTarget() instanceof Group) {
			Group g = (Group) chatController.getChatTarget();
			if (g == null || g.type != GroupType.JOB_RELATED) {
				// 非工作圈讨论组直接返回
				return;
			}
			// An empty list shows a loading state and sets waitingJobLoad until case 16 of
			// onDataLoaded; otherwise rows are shown at once with the last one selected and the
			// mode refreshed. The job sync starts in both cases.
			if (chatMessages != null && chatMessages.size() <= 0) {
				waitingJobLoad = true;
				showLoading("");
				chatBarViewHolder.listView.setAdapter(chatAdapter);
			} else {
				chatBarViewHolder.listView.setAdapter(chatAdapter);
				refreshMessages();
				chatBarViewHolder.listView.setSelection(chatMessages.size() - 1);
				updateChatModeFromController(false);
			}
			chatController.startJobSync();
		}
	}

	/**
	 * 根据Controller 更新Chat mode, 在主线程中运行
	 * 
	 * @param refreshMsg
	 *            是否更新消息（确保消息被设置到adapter中）
	 */
	private void updateChatModeFromController(final boolean refreshMsg) {
		// Always posted to the UI thread; a controller that has not joined gives NotInDiscuss, a
		// joined one gives Chat.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatController != null) {
					if (!chatController.isJoined()) {
						applyChatMode(ChatMode.NotInDiscuss, refreshMsg);
					} else {
						applyChatMode(ChatMode.Chat, refreshMsg);
					}
				}
			}
		});

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (chatController != null) {
			chatController.onUserTouch();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onDataLoaded(CommonChatController.LoadResult result) {
		// Becomes 1 once the locate message is found among the loaded rows; used below to decide
		// on a follow-up load.
		int includeMsg = 0;
		// A null message list is replaced by an empty one so each case below can iterate without
		// checks.
		if (result.messages == null) {
			result.messages = new ArrayList<IMBaseChatMessage>();
		}
		switch (result.type) {
		case 3:
		case 23: {// 回调加载之前的历史消息
			// Type 23 differs from 3 only by showing the loading indicator first.
			if (result.type == 23) {
				showLoadingIndicator();
			}
			// Duplicates are removed from result.messages in place, so tmpMsgs and result.messages
			// are the same reduced list when display rows are built.
			List<IMBaseChatMessage> tmpMsgs = result.messages;
			removeExisting(tmpMsgs);// 删除加载的重复消息

			// buildDisplayMessages gets 0 as its base orderBy; the new rows are prepended and the
			// whole list re-sorted, with a sort error only logged.
			List<IMBaseChatMessage> data = chatController.buildDisplayMessages(result.messages, 0L);
			StringBuilder builder = new StringBuilder();
			for (IMBaseChatMessage message : tmpMsgs) {
				if (message != null) {
					builder.append(",[msgserverid:").append(message.msgServerId)
							.append(" contentType:")
							.append(message.contentType).append("]");
				}
			}
			AppLogger.log("MoaChatActivity", "加载聊天记录:" + builder);
			// 将消息添加到界面中
			chatMessages.addAll(0, data);
			try {
				Collections.sort(chatMessages, new MessageTimeComparator());
			} catch (Exception e) {
				AppLogger.error("exception", e);
			}
			refreshMessages();
			chatController.onLoadMoreFinished();
			
			// A zero orderBy marks the first page: scrolling is enabled, a read receipt is sent,
			// and the list jumps to the locate message or the end.
			if (result.orderBy == 0L) {// 首次加载刷新数据
				scrolledToBottom = true;
				// 首次加载的消息已在列表中：上报已读（挂上适配器时列表还是空的）
				chatController.sendReadReceipt();
				long id = chatController.getLocateMessageId(); // 从上个页面跳转过来的定位消息ID
				if (id > 0L) {
					scrollToMessageId(id);
				} else {
					scrollToEnd(true);
				}
				// Forwarding runs only after the first page is in place, so the forwarded messages
				// take the last loaded row's orderBy.
				sendTransformedMessages();
			} else if (tmpMsgs.size() > 0) {
				chatBarViewHolder.listView.setSelection(data.size());
			}

			// 加载记录成功，将最后一条加载的消息记录下来
			lastLoadedId = result.orderBy;

			// 找到第一条对方发来的消息，根据这条消息获取对方的已读状态
			IMBaseChatMessage tmpMsg = null;
			// The first user-chat message whose sender is not the current contact object is used
			// to ask for the other side's read state; the test compares object identity, not
			// equals.
			for (IMBaseChatMessage message : chatMessages) {
				if (message != null && message.from != null
						&& message instanceof IMUserChatMessage
						&& message.from != MoaApplication.getInstance().getCurrentContact()) {
					tmpMsg = message;
					break;
				}
			}
			if (tmpMsg != null && chatController instanceof ContactChatController) {
				Contact target = ((ContactChatController) chatController)
						.getContact();
				if (target != null) {
					CommonChatController.LoadRequest request = new CommonChatController.LoadRequest();
					request.type = 22;// 刷新对方已读状态
					request.contact = target;
					request.message = tmpMsg;

					chatController.request(request);
				}
			}
			// The auto-resender is pointed at this screen's listener and target after every
			// history page.
			MessageAutoResender.getInstance().setSendListener(
					new MessageSendListener());
			MessageAutoResender.getInstance().setChatTarget(
					chatController.getChatTarget());
			
			// 检查已加载的消息中是否包含了定位消息
			for (IMBaseChatMessage message : chatMessages) {
				includeMsg = message.id == chatController.getLocateMessageId() ? 1 : includeMsg;
			}

			// This applies only when the locate message was not in the loaded rows and the chat is
			// a discuss group. The first load (lastId <= 0) hands over to the job-message load and
			// skips the load-after request. Later loads continue from result.orderBy.
			if (includeMsg == 0 && chatController instanceof DiscussChatController) {
				if (result.orderBy <= 0L) {
					// 只有当讨论组首次加载完毕时，再跳转到工作圈消息加载位置发送同步消息
					loadJobRelatedMessages();
					break;
				}
				chatController.loadAfterMessageId(result.orderBy);// 最后同步的消息id
			}
			break;
		}
		case 4: {// 回调加载之后的消息
			// count is the size before removing duplicates and remainCount after; when a page held
			// only rows already shown, the list is just scrolled to the end.
			List<IMBaseChatMessage> newerMessages = result.messages;
			if (newerMessages == null) {
				newerMessages = new ArrayList<IMBaseChatMessage>();
			}
			long count = newerMessages.size();
			removeExisting(newerMessages);// 删除加载的重复消息
			if (newerMessages != null) {
				long remainCount = newerMessages.size();
				if (!CollectionUtils.isNotEmpty(newerMessages)) {
					chatController.onLoadMoreFinished();
					if (count > 0L && remainCount <= 0L) {
						chatBarViewHolder.listView.post(new Runnable() {
							@Override
							public void run() {
								scrollToEnd(true);
							}
						});
					}
					break;
				}
				// New rows are built with the current last orderBy as their base, appended, then
				// re-sorted.
				long orderBy = chatController.getLastOrderBy(chatMessages);
				long size = chatMessages.size();
				chatMessages.addAll(chatController.buildDisplayMessages(result.messages, orderBy));
				// incrementCount is how many rows this page added.
				long incrementCount = chatMessages.size() - size;
				try {
					Collections.sort(chatMessages, new MessageTimeComparator());
				} catch (Exception e) {
					AppLogger.error("exception", e);
				}

				refreshMessages();
				chatController.onLoadMoreFinished();
				// Auto-scrolls only if the user was at the old bottom. Example: 50 rows plus 3
				// new, with the adapter reporting 53, give a threshold of 53 - 1 - 3 = 49, the old
				// last row.
				if (chatBarViewHolder.listView != null
						&& (chatBarViewHolder.listView.getLastVisiblePosition() >= chatAdapter
								.getCount() - 1 - incrementCount || count == 0L)) {
					chatBarViewHolder.listView.post(new Runnable() {
						@Override
						public void run() {
							scrollToEnd(true);
						}
					});
				}
			}
			break;
		}
		case 8: {// 草稿
			// A draft with null content is treated as empty; its text is parsed for links and the
			// cursor placed at the end.
			Draft draft = result.draft;
			if (draft != null) {
				if (draft.content == null) {
					draft.content = "";
				}
				chatBarViewHolder.contentEdit.setText(TextLinkParser.parse(
						draft.content, this, false));
				chatBarViewHolder.contentEdit.setSelection(chatBarViewHolder.contentEdit
						.length());
			}
			break;
		}
		case 10: {// 刷新对方已读状态
			// Each returned message equal to a shown row replaces that row so its new read state
			// is drawn; others are ignored.
			List<IMBaseChatMessage> readMessages = result.messages;
			if (readMessages != null) {
				for (IMBaseChatMessage msg : readMessages) {
					if (chatMessages.contains(msg)) {
						chatMessages.set(chatMessages.indexOf(msg), msg);
					}
				}
			}
			refreshMessages();
			break;
		}
		// Both 14 and 17 only re-evaluate the discussion join state.
		case 14:
			refreshChatView();
			break;
		case 15: {// 讨论组加载更多
			ArrayList<IMBaseChatMessage> asyn = new ArrayList<>();
			if (result.messages == null) {
				result.messages = new ArrayList<IMBaseChatMessage>();
			}
			asyn.addAll(result.messages);
			if (asyn != null) {
				int addCount = 0;
				// Walking backwards and inserting at index 0 keeps the page's order: [a, b, c]
				// ends as a, b, c before the old first row. Rows already shown are skipped and not
				// counted.
				for (int i = asyn.size() - 1; i >= 0; i--) {
					IMBaseChatMessage msg = asyn.get(i);
					if (!chatMessages.contains(msg)) {
						chatMessages.add(0, msg);
						addCount++;
					}
				}
				// The position is only re-read for discussions; otherwise the last saved values,
				// initially 0, are reused.
				if (isDiscuss) {
					savedFirstPosition = chatBarViewHolder.listView
							.getFirstVisiblePosition();
					if (chatBarViewHolder.listView.getChildCount() > 1) {
						savedTop = chatBarViewHolder.listView.getChildAt(1).getTop();
					}
				}
				refreshMessages();
				// Restores the previous view: the old first visible row moves down by addCount,
				// plus one because savedTop was taken from the second child.
				chatBarViewHolder.listView.setSelectionFromTop(
						savedFirstPosition + addCount + 1, savedTop);
				Log.i("Discuss", "discuss loadmore callback");
				chatController.setLoadingMore(false);
			}
			break;
		}
		case 16: {// 激活讨论组
			// Ignored once the activity is finishing or the load failed.
			if (!isFinishing() && !loadFailed) {
				if (chatController.isLoadingShown()) {
					chatController.hideLoading();
				}
				final List<IMBaseChatMessage> activatedMessages = result.messages;
				
				if (waitingJobLoad) {
					waitingJobLoad = false;
					showLoadingIndicator();
				}
				// With nothing shown and errorCode -1, a retry view resets the load state and
				// requests the first page again; the mode is not updated in that case.
				if (chatMessages.size() <= 0 && result.errorCode == -1) {
					chatController.showLoadFailed(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							chatController.resetLoadState();
							chatController.loadMessages(0);
						}
					});
					break;
				}
				updateChatModeFromController(false);

				// A non-empty result replaces the whole list; an empty one keeps the current rows.
				if (activatedMessages != null && activatedMessages.size() > 0) {
					chatMessages.clear();
					List<IMBaseChatMessage> temp = chatController.buildDisplayMessages(
							result.messages, 0L);
					chatMessages.addAll(temp);
				}
				refreshMessages();
				chatBarViewHolder.listView.setSelection(chatMessages.size()-1);
				// 激活讨论组后，再同步工作圈消息列表
				final Group group = (Group) chatController.getChatTarget();
				// For job groups, syncing runs on a new thread from the createdTime of the last
				// activated message, and only when at least one message came back.
				if (group != null && group.type == GroupType.JOB_RELATED
						&& activatedMessages != null && activatedMessages.size() > 0) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							if (jobSyncService == null) {
								jobSyncService = new SyncStatusService();
							}
							jobSyncService.syncJobMessages(group.serverId,
									activatedMessages.get(activatedMessages.size() - 1).createdTime);
						}
					}.start();
				}
			}
			break;
		}
		case 17:
			refreshChatView();
			break;
		default:
			break;
		}
	}

	/**
	 * 滚动到指定消息位置
	 * 
	 * @param msgId
	 */
	public void scrollToMessageId(long msgId) {
		// Starts at size, one past the last row, so an id not found scrolls to the end; if several
		// rows share the id the last one wins.
		int selection = chatMessages.size();
		for (int i = 0; i < chatMessages.size(); i++) {
			if (chatMessages.get(i).id == msgId) {
				selection = i;
			}
		}
		chatBarViewHolder.listView.setSelectionFromTop(selection, 0);
	}

	/**
	 * 刷新聊天界面（讨论组根据是否加入更新模式）
	 */
	public void refreshChatView() {
		// Only discussion controllers have a join state to reflect.
		if (chatController instanceof DiscussChatController) {
			updateChatModeFromController(false);
		}
	}

	/**
	 * 删除集合中重复消息
	 * 
	 * @param data
	 *            集合
	 */
	public void removeExisting(List<IMBaseChatMessage> data) {
		// Edits the given list in place, using equals against chatMessages; each check scans the
		// whole shown list.
		Iterator<IMBaseChatMessage> iterator = data.iterator();
		while (iterator.hasNext()) {
			IMBaseChatMessage item = iterator.next();
			if (chatMessages.contains(item)) {
				iterator.remove();
			}
		}
	}

	/**
	 * 初始化ImageLoader
	 */
	public void initImageLoader() {
		imageLoader = new ImageLoaderBuilder(this).build();
	}

	/**
	 * 获取消息聊天模式
	 * 
	 * @return 消息聊天模式
	 */
	@Override
	public ChatMode getChatMode() {
		return chatMode;
	}

	@Override
	public ChatAdapter<?> getChatAdapter() {
		return chatAdapter;
	}

	@Override
	public void onEarpieceModeChanged(boolean earpiece) {
		// Shows a 19dp earpiece icon right of the title in earpiece mode and removes it otherwise,
		// saves the choice under setting_earpiece_model, updates the controller, then shows the
		// mode toast.
		Drawable d = getResources().getDrawable(R.drawable.ear_model);
		int drawableSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 19.0F, getResources()
						.getDisplayMetrics());
		d.setBounds(0, 0, drawableSize, drawableSize);
		chatController.getTitleView()
				.setCompoundDrawables(null, null, earpiece ? d : null, null);
		chatController.getTitleView().setCompoundDrawablePadding(5);
		new SharePreferenceUtil(this).saveBoolean("setting_earpiece_model", earpiece);
		chatController.earpieceMode = earpiece;
		showEarpieceAlert(earpiece);
	}

	@Override
	public void onAudioModeChanged() {
		// Earpiece routes volume keys to the call stream and sets MODE_IN_CALL before Lollipop or
		// MODE_IN_COMMUNICATION from Lollipop on; speaker mode restores MODE_NORMAL and the music
		// stream. Only the earpiece case shows the alert.
		boolean earpiece = chatController.isEarpieceOn();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (!earpiece) { // 扬声器模式
			audioManager.setMode(AudioManager.MODE_NORMAL);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else { // 听筒模式
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AudioManager.MODE_IN_CALL
					: AudioManager.MODE_IN_COMMUNICATION;

			audioManager.setMode(mode);

		}

		if (earpiece) {
			showEarpieceAlert(earpiece);
		}
	}

	public void showEarpieceAlert(boolean isEar) {
		Drawable d = this.getResources().getDrawable(
				isEar ? R.drawable.ear_model : R.drawable.im_model_speaker);
		// A custom toast placed 49dp below the top edge and 49dp tall; its width is twice the
		// screen width so the bar is never narrower than the screen.
		Toast toast = new Toast(this);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 49.0F, dm);
		toast.setGravity(Gravity.TOP, 0, height);
		TextView mToolTipText = new TextView(this);
		mToolTipText.setText(isEar ? R.string.ear_model_alert
				: R.string.no_ear_model_alert);
		mToolTipText.setWidth(dm.widthPixels * 2);
		mToolTipText.setHeight(height);
		mToolTipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0F);
		mToolTipText.setTextColor(Color.parseColor("#ffffff"));
		mToolTipText.setBackgroundColor(Color.parseColor("#666666"));
		mToolTipText.setPadding(20, 0, 0, 0);
		mToolTipText.setCompoundDrawablePadding(10);
		mToolTipText.setGravity(Gravity.CENTER_VERTICAL);
		mToolTipText.setCompoundDrawablesWithIntrinsicBounds(d, null, null,
				null);
		toast.setView(mToolTipText);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 消息列表操作区域按钮可用性
	 */
	@Override
	public void setEditButtonsEnabled(boolean enable) {
		// Disabled buttons stay visible but fade to 20% opacity over half a second; enabling fades
		// them back to full.
		chatBarViewHolder.deleteButton.setEnabled(enable);
		chatBarViewHolder.sendMailButton.setEnabled(enable);
		chatBarViewHolder.notepadButton.setEnabled(enable);
		if (enable) {
			ViewAnimator.animate(chatBarViewHolder.deleteButton).alpha(1.0F).setDuration(500L);
			ViewAnimator.animate(chatBarViewHolder.sendMailButton).alpha(1.0F).setDuration(500L);
			ViewAnimator.animate(chatBarViewHolder.notepadButton).alpha(1.0F).setDuration(500L);
		} else {
			ViewAnimator.animate(chatBarViewHolder.deleteButton).alpha(0.2F).setDuration(500L);
			ViewAnimator.animate(chatBarViewHolder.sendMailButton).alpha(0.2F).setDuration(500L);
			ViewAnimator.animate(chatBarViewHolder.notepadButton).alpha(0.2F).setDuration(500L);
		}
	}

	/**
	 * 切换聊天模式并刷新消息
	 */
	@Override
	public void onChatModeChanged(ChatMode chatMode) {
		// Always refreshes the messages after switching.
		applyChatMode(chatMode, true);
	}

	/**
	 * 是否是小助手单聊对象
	 * 
	 * @return 是否是小助手单聊对象
	 */
	public boolean isAssistantChat() {
		// False when there is no controller or the target is not a Contact.
		return (chatController != null && (chatController
				.getChatTarget() instanceof Contact)) ? (((Contact) chatController
				.getChatTarget()).serverId == SpecialIds.FOURTH_SPECIAL_ID) : false;
	}

	/**
	 * 是否是特定联系人的聊天
	 */
	public boolean isSpecialContact() {
		boolean special = false;
		if (getChatContact() != null) {
			Contact c = getChatContact();
			// True only for the serverIds MAGIC_CALENDAR_SID and MAGIC_CALCULATOR_SID.
			if (c.serverId == SpecialIds.MAGIC_CALENDAR_SID || c.serverId == SpecialIds.MAGIC_CALCULATOR_SID) {
				special = true;
			}
		}
		return special;
	}

	/**
	 * 切换聊天模式
	 * 
	 * @param mode
	 *            模式
	 * @param refreshMsg
	 *            是否更新消息
	 */
	public void applyChatMode(ChatMode mode, boolean refreshMsg) {
		// The mode is stored here and on the controller before any view changes.
		chatMode = mode;
		chatController.setChatMode(mode);
		switch (mode) {
		case Chat:
			if (shouldHideInputBar()) {
				chatBarViewHolder.chatBar.setVisibility(View.GONE);
			} else {
				chatBarViewHolder.chatBar.setVisibility(View.VISIBLE);
			}
			chatBarViewHolder.editBar.setVisibility(View.GONE);
			chatBarViewHolder.joinDiscussLayout.setVisibility(View.GONE);

			// Re-applies the stored unread count, which setUnreadCount left off-screen while in
			// Edit.
			setUnreadCount(unreadCount);
			chatAdapter.clearSelection();
			if (refreshMsg) {
				refreshMessages();
			}
			break;
		case Edit:
			// Edit closes any bottom panel and swaps the input bar for the edit bar.
			showBottomPanel(BottomPanelType.NONE);
			chatBarViewHolder.chatBar.setVisibility(View.GONE);
			chatBarViewHolder.editBar.setVisibility(View.VISIBLE);
			chatBarViewHolder.joinDiscussLayout.setVisibility(View.GONE);
			if (refreshMsg) {
				refreshMessages();
			}
			// The title's right view is hidden and its back view rebound to return to Chat; the
			// Chat branch of this method does not restore either.
			chatController.getTitleRightView()
					.setVisibility(View.INVISIBLE);

			chatController.getTitleBackView()
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MoaChatActivity.this
									.onChatModeChanged(ChatMode.Chat);
						}
					});
			break;
		case NotInDiscuss:
			chatBarViewHolder.chatBar.setVisibility(View.GONE);
			chatBarViewHolder.editBar.setVisibility(View.GONE);
			chatBarViewHolder.joinDiscussLayout.setVisibility(View.VISIBLE);
			chatAdapter.clearSelection();
			if (refreshMsg) {
				refreshMessages();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_top_tip: {
			HintNotBuy chatRecordNotBuy = new HintNotBuy(this);
			chatRecordNotBuy
					.setContent(R.string.chat_roam_record,
							R.string.chat_roam_record_not_buy_no_privilege,
							R.string.chat_roam_record_not_buy_no_privilege);
			chatRecordNotBuy.show();
			break;
		}
		case R.id.chat_join_in_discuss:// 尝试加入
			// Joining needs a network; without one only a toast is shown.
			if (!NetChangeReciver.isNetworkAvailable()) {
				showCenterToastRes(R.string.network_is_not_currently_available);
				break;
			}
			showLoading(R.string.workdiscuss_joining_in);
			chatController.joinDiscuss();
			break;
		case R.id.imgbtn_send_voice:// 发送声音信息
			showBottomPanel(BottomPanelType.VOICERECORD);
			break;
		case R.id.btn_send_content:// 发送内容
			// The raw text goes to the sender and the box is cleared at once; onMessageUpdate
			// clears it again for text messages.
			chatController.getSender().sendText(
					String.valueOf(chatBarViewHolder.contentEdit.getText()));
			chatBarViewHolder.contentEdit.setText("");
			break;
		case R.id.imgbtn_send_express:// 发送表情
			showBottomPanel(BottomPanelType.EXPRESSION);
			break;
		case R.id.imgbtn_send_menu:// 发送附件
			showBottomPanel(BottomPanelType.ATTACHMENT);
			break;
		case R.id.edit_bar_notepad: {// 添加到笔记本
			final List<IMBaseChatMessage> selectedMsg = chatAdapter.getSelectedMessages();
			int voiceCount = 0;
			int notepadCount = 0;
			// Each selected message is classified by its first content only.
			for (IMBaseChatMessage message : selectedMsg) {
				IMChatContent content = message.getContents().get(0);
				if (content.contentType == IMContentType.VOICE) {
					voiceCount++;
				} else if (content.contentType == IMContentType.NOTE) {
					notepadCount++;
				}
			}
			final int voiceNumber = voiceCount;
			final int notepadNumber = notepadCount;
			View.OnClickListener dialogListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If every selection is voice or note the selection is cleared and the buttons
					// disabled; otherwise the whole selection goes to saveMessagesToNote, which
					// skips voice and note items. Example: 5 selected with 2 voices saves the
					// other 3.
					if (voiceNumber + notepadNumber >= selectedMsg.size()) {
						chatAdapter.clearSelection();
						setEditButtonsEnabled(false);
						refreshMessages();
					} else {
						saveMessagesToNote(selectedMsg);
					}
				}
			};
			// The alert text depends on which of the two kinds is present; with neither, the
			// messages are saved without an alert.
			if (voiceCount > 0 && notepadCount <= 0) { // 一部分消息有声音记录，但是没有笔记本记录
				DialogHelper.showAlert(
						this,
						getString(R.string.im_alert_voice_can_not_add_notepad),
						getString(R.string.confirm), dialogListener);
			} else if (voiceCount > 0 && notepadCount > 0) { // 消息中既有声音又有笔记本记录
				DialogHelper.showAlert(
						this,
						getString(R.string.im_alert_notepad_voice_can_not_add),
						getString(R.string.confirm), dialogListener);
			} else if (voiceCount <= 0 && notepadCount > 0) { // 部分消息有笔记本记录
				DialogHelper.showAlert(
						this,
						getString(R.string.im_alert_notepad_can_not_add),
						getString(R.string.confirm), dialogListener);
			} else { // 普通消息
				saveMessagesToNote(selectedMsg);
			}
			break;
		}
		case R.id.edit_bar_send_mail: {// 转发
			final List<IMBaseChatMessage> selectedMsgs = chatAdapter.getSelectedMessages();
			final List<IMBaseChatMessage> voices = new ArrayList<IMBaseChatMessage>();
			final List<IMBaseChatMessage> notes = new ArrayList<IMBaseChatMessage>();
			int voiceCount_1 = 0;
			int notepadCount_1 = 0;
			
			// Voice and note messages are collected to be dropped later; picture messages get
			// originalPicturePath set to the image cache file for their fileKey, and a bad JSON
			// body is only printed.
			for (IMBaseChatMessage message : selectedMsgs) {
				
				if(message.getContentType() == IMContentType.VOICE){
					voiceCount_1++;
					voices.add(message);
				}else if(message.getContentType() == IMContentType.NOTE){
					notepadCount_1++;
					notes.add(message);
				}
				// 需要将图片的原图路径设置到图片的转发对象
				if(message.getContentType() == IMContentType.PICTURE){
					IMChatContent content = message.getContents().get(0);
					try {
						ImJsonParser.ImPictureOrFile image = new Gson().fromJson(
								content.text, ImJsonParser.ImPictureOrFile.class);
						content.originalPicturePath = ImageLoader.getCacheFile(PictureInfo.Type.IMAGE, image.getFileKey())
								.getAbsolutePath();
					} catch (JsonSyntaxException e) {
					    e.printStackTrace();
					}
					
				}
			}
			// With no voice or note selected, the selection is forwarded at once, from the group
			// if there is one, else from the contact.
			if (voiceCount_1 <= 0 && notepadCount_1 <= 0) { // 普通消息
				if (getChatGroup() != null) {// 群聊
					ForwardLauncher.forwardFromGroup(this, selectedMsgs);
					break;
				}
				if (getChatContact() != null) {// 单聊
					ForwardLauncher.forwardFromContact(this, selectedMsgs);
				}
				break;
			}
			final int voiceNumber_1 = voiceCount_1;
			final int notepadNumber_1 = notepadCount_1;
			// 消息中含有声音或笔记本的情况
			View.OnClickListener dialogListener_2 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the alert, voice and note messages are removed from the selection and
					// the rest forwarded; if nothing would remain the selection is cleared
					// instead. Example: 4 selected with 1 voice forwards 3.
					if(voiceNumber_1 + notepadNumber_1 < selectedMsgs.size()){
						selectedMsgs.removeAll(voices);
						selectedMsgs.removeAll(notes);
						if (getChatGroup() != null) {// 群聊
							ForwardLauncher.forwardFromGroup(MoaChatActivity.this,
									selectedMsgs);
						} else if (getChatContact() != null) {// 单聊
							ForwardLauncher.forwardFromContact(MoaChatActivity.this,
									selectedMsgs);
						}
					}else{
						chatAdapter.clearSelection();
						setEditButtonsEnabled(false);
						refreshMessages();
					}
				}
			};

			if (voiceCount_1 > 0 && notepadCount_1 <= 0) {
				// 一部分消息有声音记录，但是没有笔记本记录
				DialogHelper.showAlert(
						this,
						getString(R.string.im_alert_voice_can_not_add_mail),
						getString(R.string.confirm), dialogListener_2);
			} else if (voiceCount_1 <= 0 && notepadCount_1 > 0) {
				// 部分消息有笔记本记录
				DialogHelper.showAlert(
						this,
						getString(R.string.im_alert_notepad_can_not_add_mail),
						getString(R.string.confirm), dialogListener_2);
			} else if (voiceCount_1 > 0 && notepadCount_1 > 0) {
				// 消息中既有声音又有笔记本记录
				DialogHelper.showAlert(
						this, getString(R.string.im_alert_notepad_voice_can_not_add_mail),
						getString(R.string.confirm), dialogListener_2);
			}
			break;
		}
		case R.id.edit_bar_delete:
			DialogHelper.showConfirmDialog(
					this,
					getString(R.string.delete_message_alert),
					getString(R.string.yes), getString(R.string.no),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Contact chats delete as private messages and People chats as group
							// messages; for other controllers nothing is deleted, though the mode
							// still returns to Chat.
							if (chatController instanceof ContactChatController) {
								chatAdapter
										.deleteSelected(ChatAdapter.DeleteScope.Private_Message);
							} else if (chatController instanceof PeopleChatController) {
								chatAdapter
										.deleteSelected(ChatAdapter.DeleteScope.Group_Message);
							}
							onChatModeChanged(ChatMode.Chat);
						}
					});
			break;
		default:
			break;
		}
	}

	/**
	 * Only group chats produce a note; for any other target the call does nothing.
	 */
	public void saveMessagesToNote(List<IMBaseChatMessage> selectedMsg) {
		// add notepad
		if (getChatGroup() != null) {// 群聊
			String content = "";
			String location = "";
			ArrayList<String> images = new ArrayList<String>();
			// Builds one text from the selection, each piece followed by a blank line, keeps the
			// last location seen and collects picture bodies; voice, note and untyped contents are
			// skipped. Example: TXT "hi" then TXT "ok" gives "hi\n\nok\n\n".
			for (IMBaseChatMessage message : selectedMsg) {
				IMChatContent c = message.getContents().get(0);
				if (c.contentType == null
						|| c.contentType == IMContentType.VOICE
						|| c.contentType == IMContentType.NOTE) {
					continue;
				}
				switch (c.contentType) {
				case TXT:
				case PHONE:
					content += c.text;
					content += "\n\n";
					break;
				case LOCATION:
					location = c.location;
					break;
				// Cards become name, newline, department and position; a body that does not parse
				// is copied as is.
				case CT_USER_CARD:
					ShareJsonParser.ShareUserCard share = ShareJsonParser
							.parseShareCard(c.text);
					if (share == null) {
						content += c.text;
						content += "\n\n";
						break;
					}
					String text = share.name + "\n" + share.departmentName
							+ " " + share.position;
					content += text;
					content += "\n\n";
					break;
				// Links become title and URL on two lines, or the raw body when parsing fails.
				case CT_USER_LINK:
					ShareJsonParser.ShareLink link = ShareJsonParser.parseShareLink(c.text);
					if (link != null) {
						String text_2 = link.title + "\n" + link.url;
						content += text_2;
						content += "\n\n";
						break;
					} else {
						content += c.text;
						content += "\n\n";
					}
					break;
				case CT_USER_NOTICE:
					ShareJsonParser.ShareNotify notify = ShareJsonParser
							.parseShareNotify(c.text);
					if (notify == null) {
						content += c.text;
						content += "\n\n";
						break;
					}
					String text_1 = notify.title;
					content += text_1;
					content += "\n\n";

					break;
				case PICTURE:
					images.add(c.text);
					break;
				default:
					content += ContentTextFormatter.format(this, c);
					content += "\n\n";
					break;
				}
			}
			// The note is opened with the group's serverId.
			IntentLauncher.NoteNavigator
					.openNewNoteWithPictures(this, content, location, images, getChatGroup().getServerId());
		}
	}

	/**
	 * 展示底部面板（附件/表情/声音录制）
	 * 
	 * @param type
	 *            面板类型
	 */
	private void showBottomPanel(@NonNull BottomPanelType type) {
		switch (type) {
		case NONE:
			// NONE removes the current fragment without animation and does nothing if no panel is
			// open.
			if (panelType != BottomPanelType.NONE) {
				removePanelFragment(panelType, false);
				panelType = BottomPanelType.NONE;
			}
			break;
		case EXPRESSION:
		case ATTACHMENT:
		case VOICERECORD:
			// Both branches toggle the panel; when the keyboard is up it is hidden first.
			if (keyboardVisible) {
				KeyboardUtils.hideKeyboard(this);
				togglePanel(type);
			} else {
				togglePanel(type);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 切换底部面板显示的fragment
	 * 
	 * @param type
	 *            类型
	 */
	public void togglePanel(BottomPanelType type) {
		// From empty, add without animation and scroll to the end after layout; to a different
		// panel, swap with animation; the same panel again, remove it. Example: EXPRESSION then
		// ATTACHMENT swaps, then ATTACHMENT again closes.
		if (panelType == BottomPanelType.NONE) {
			addPanelFragment(type, false);
			expressionAttachmentPanel.post(new Runnable() {
				@Override
				public void run() {
					scrollToEnd(true);
				}
			});
			panelType = type;
		} else if (panelType != type) {
			removePanelFragment(panelType, true);
			addPanelFragment(type, true);
			panelType = type;
		} else {
			removePanelFragment(type, false);
			panelType = BottomPanelType.NONE;
		}
	}

	/**
	 * 添加fragment
	 * 
	 * @param type
	 *            fragment类型
	 * @param hasAnim
	 *            是否有动画
	 */
	public void addPanelFragment(@NonNull BottomPanelType type, boolean hasAnim) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (hasAnim) {
			ft.setCustomAnimations(R.anim.attach_bottom_in,
					R.anim.attach_bottom_out);
		}
		switch (type) {
		case EXPRESSION:
			// A new expression fragment is made on every add, while the attachment and voice
			// fragments are reused.
			chatBarViewHolder.expressionFragment = new ChatExpressionFragment();
			ft.add(R.id.send_expression_attachment_container,
					chatBarViewHolder.expressionFragment);
			break;
		case ATTACHMENT:
			ft.add(R.id.send_expression_attachment_container,
					chatBarViewHolder.attachmentFragment);
			break;
		case VOICERECORD:
			ft.add(R.id.send_expression_attachment_container,
					chatBarViewHolder.voiceRecordFragment);
			break;
		default:
			break;
		}
		// The container is made visible in the same step as the commit.
		expressionAttachmentPanel.setVisibility(View.VISIBLE);
		FragmentUtils.commit(ft);
	}

	/**
	 * 移除fragment
	 * 
	 * @param type
	 *            类型
	 * @param hasAnim
	 *            是否需要动画效果
	 */
	public void removePanelFragment(@NonNull BottomPanelType type, boolean hasAnim) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (hasAnim) {
			ft.setCustomAnimations(R.anim.attach_bottom_in,
					R.anim.attach_bottom_out);
		}
		switch (type) {
		case EXPRESSION:
			ft.remove(chatBarViewHolder.expressionFragment);
			break;
		case ATTACHMENT:
			ft.remove(chatBarViewHolder.attachmentFragment);
			break;
		case VOICERECORD:
			ft.remove(chatBarViewHolder.voiceRecordFragment);
			break;
		default:
			Log.i("MoaChatActivity", "detach a invalid fragment case !");
			break;
		}
		// Hides the container even when swapping; togglePanel's following addPanelFragment shows
		// it again.
		expressionAttachmentPanel.setVisibility(View.GONE);
		FragmentUtils.commit(ft);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * 输入框文本变化监听
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only a change in line count restyles the bar: more than one line uses the multi-line
		// background, and if the last row was visible the list scrolls to keep it there.
		if (lineCount != chatBarViewHolder.contentEdit.getLineCount()) {
			Log.i("MoaChatActivity",
					"输入换行 mChatBarViewHolder.mListView.getLastVisiblePosition():"
							+ chatBarViewHolder.listView
									.getLastVisiblePosition()
							+ "  mChatMessages.size()-1:"
							+ (chatMessages.size() - 1));
			chatMsgContainer
					.setBackgroundResource(chatBarViewHolder.contentEdit.getLineCount() > 1 ? R.drawable.shape_chat_bar_circle_muti_line
							: R.drawable.shape_chat_bar_circle);
            if (chatBarViewHolder.listView.getLastVisiblePosition() == chatMessages.size() - 1) {
            	scrollToBottom();
            }
			lineCount = chatBarViewHolder.contentEdit.getLineCount();
		}
		// Spaces and newlines are stripped before choosing the button: " \n " counts as empty and
		// shows the voice button, "a b" shows send. Tabs and other whitespace are not stripped.
		String temp = s.toString().replaceAll(" ", "").replaceAll("\n", "");// 过滤掉空格和换行符
		if (temp.length() <= 0) {
			chatBarViewHolder.sendContentButton.setVisibility(View.GONE);
			chatBarViewHolder.sendVoiceButton.setVisibility(View.VISIBLE);
		} else {
			chatBarViewHolder.sendContentButton.setVisibility(View.VISIBLE);
			chatBarViewHolder.sendVoiceButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 滚动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Every scroll state change, not only idle, sends a read receipt.
		chatController.sendReadReceipt();
		// History loads when scrolling stops with the first row visible and the list not empty.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& CollectionUtils.isNotEmpty(chatMessages)
				&& chatBarViewHolder.listView.getFirstVisiblePosition() == 0) {// 根据滚动状态来读取房间内历史消息
			long loadRequestOrderBy;
			// During an unfinished locate jump the last loaded orderBy is sent; otherwise the
			// position is the number of real messages, skipping time-block rows. Example: 30 rows
			// with 4 time blocks gives 26.
			if (chatController.isLocateMode && !chatController.isLocateFinished) {
				loadRequestOrderBy = lastLoadedId;
			} else {
				// 不计入时间块消息的消息数量
				loadRequestOrderBy = 0L;
				for (IMBaseChatMessage message : chatMessages) {
					if (!(message instanceof ImTimeBlockMessage)) {
						loadRequestOrderBy += 1L;
					}
				}
			}
			// localLoad is true for People and Contact controllers and false for discussions.
			boolean localLoad = chatController instanceof PeopleChatController
					|| chatController instanceof ContactChatController;
			// The controller is given the current rows before the request.
			chatController.setLoadedMessages(chatMessages);
			chatController.loadHistory(loadRequestOrderBy, localLoad);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 消息listView 的touch事件处理
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// A finger down on the list closes the keyboard, bottom panel and comment input, and sends
		// a read receipt.
		case MotionEvent.ACTION_DOWN:
			KeyboardUtils.hideKeyboard(this);
			showBottomPanel(BottomPanelType.NONE);
			if(commentWidget!=null){
				commentWidget.hideInput();
			}
			Log.i("Mission", "onTouch");
			chatController.sendReadReceipt();
			break;
		default:
			break;
		}
		// Returns false so the list still handles the touch and can scroll.
		return false;
	}

	/**
	 * 当Activity的窗口焦点发生变化时触发
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i("MoaChatActivity", "onWindowFocusChanged hasFocus:" + hasFocus);
		// Only a voice fragment that is attached is asked to recheck its recording state.
		if (chatBarViewHolder != null && chatBarViewHolder.voiceRecordFragment != null
				&& chatBarViewHolder.voiceRecordFragment.isAdded()) {
			chatBarViewHolder.voiceRecordFragment.checkRecordState();
		}
	}

	/**
	 * 注册消息广播
	 */
	public void registerMessageReceiver() {
		// A fresh receiver is registered on each resume and removed in onPause; in locate mode
		// only the end-of-alert action is heard, so chat messages and activation broadcasts are
		// not received.
		chatReceiver = new MoaChatReceiver();
		IntentFilter filter = new IntentFilter();
		if (chatController.isLocateMode) {
			filter.addAction(BroadcastActions.ALERT_HANDLE_IM_END);
		} else {
			filter.addAction(BroadcastActions.ALERT_HANDLE_IM_END);
			filter.addAction(BroadcastActions.ALERT_HANDLE_IM_ACTIVE);
			filter.addAction(BroadcastActions.IM_USER_CHAT);
		}
		this.registerReceiver(chatReceiver, filter);
	}

	/**
	 * 注销消息广播监听
	 */
	public void unregisterMessageReceiver() {
		// Errors, such as when nothing is registered, are ignored.
		try {
			unregisterReceiver(chatReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * 选中表情
	 */
	@Override
	public void onExpressionSelected(String item) {
		// While the comment widget exists in the SIXTH_SPECIAL_ID contact chat, expressions go to
		// the comment input; otherwise "del" and "send" act as commands and any other value is
		// inserted as an emoji.
		if(commentWidget!=null && getChatContact().serverId == SpecialIds.SIXTH_SPECIAL_ID){
			commentWidget.insertExpression(item);
		}else{
			if (item.equals("del")) {
				Log.i("MoaChatActivity", "delete!");
				deleteLastEmoji();
	
			} else if (item.equals("send")) {
	
				// Send refuses empty text with a toast; it does not clear the box itself.
				if (TextUtils.isEmpty(chatBarViewHolder.contentEdit.getText().toString())) {
					Toast.makeText(MoaChatActivity.this,
							R.string.content_not_null, Toast.LENGTH_SHORT)
							.show();
				} else {
					chatController.getSender().sendText(
							chatBarViewHolder.contentEdit.getText().toString());
				}
	
			} else {
				// 最近使用的表情，最多保留20个
				List<String> recent = FileStorage.loadRecentExpress(MoaChatActivity.this);
				// The recent list keeps at most 20, newest first: a new item drops the last when
				// full, an existing one is moved to the front. Example: 20 saved plus a new one
				// still gives 20.
				if (!recent.contains(item)) {
					if (recent.size() >= 20) {
						recent.remove(recent.size() - 1);
					}
				} else {
					recent.remove(item);
				}
				recent.add(0, item);
				FileStorage.saveRecentExpress(MoaChatActivity.this, recent);
	
				// The drawable is found by the name emoji_ plus the item, and the inserted text
				// [e]item[/e] is covered by an ImageSpan of express_width_small, so the key text
				// is stored while the image is drawn.
				String fileName = "emoji_" + item;
				int resId = getResources().getIdentifier(fileName, "drawable",
						AppConstants.PACKAGE_NAME);
				String key = "[e]" + item + "[/e]";
				Spannable span = Spannable.Factory.getInstance().newSpannable(
						key);
				Drawable emojiDrawable = getResources().getDrawable(resId);
				emojiDrawable.setBounds(0, 0,
						getResources().getDimensionPixelOffset(R.dimen.express_width_small),
						getResources().getDimensionPixelOffset(R.dimen.express_width_small));
				span.setSpan(new ImageSpan(emojiDrawable, fileName), 0, key.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				// Inserted at the selection start without removing any selected text.
				chatBarViewHolder.contentEdit
						.getEditableText()
						.insert(chatBarViewHolder.contentEdit.getSelectionStart(), span);
			}
		}
	}

	/**
	 * 删除最后一个表情或者其他字符
	 */
	public void deleteLastEmoji() {
		// Empty text is left alone. If the last span in the returned array ends at the text end,
		// its whole range is removed, so one press deletes a whole [e]x[/e] emoji; otherwise only
		// the final character goes.
		Editable e = chatBarViewHolder.contentEdit.getText();
		if (e.length() > 0) {
			ImageSpan[] spans = e.getSpans(0, chatBarViewHolder.contentEdit.length(),
					ImageSpan.class);
			if (spans.length > 0) {
				int spanEnd = e.getSpanEnd(spans[spans.length - 1]);
				if (spanEnd == e.length()) {
					int spanStart = e.getSpanStart(spans[spans.length - 1]);
					e.removeSpan(spans[spans.length - 1]);
					e.delete(spanStart, spanEnd);
				} else {
					e.delete(e.length() - 1, e.length());
				}
			} else {
				e.delete(e.length() - 1, e.length());
			}
		}
	}

	@Override
	public void onVoiceRecorded(String path, long length) {
		// A missing file shows an error toast and sends nothing.
		File amr = new File(path);
		if (!amr.exists()) {
			showToastRes(R.string.voice_record_error);
			return;
		}
		// The cast applies before the division, so the length is cut to int and integer-divided by
		// 1000: 4500 becomes 4.
		chatController.getSender().sendVoice(amr, (int) length / 1000);
	}

	@Override
	public void showRecordCancelHint(boolean isStarted) {
		chatBarViewHolder.cancelText
				.setVisibility(isStarted ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onRecordStarted() {
		// Input is locked while recording and unlocked again in onRecordStopped.
		setInputEnabled(false);
	}

	@Override
	public void onRecordStopped() {
		setInputEnabled(true);
	}

	/**
	 * 启用或禁用聊天输入
	 * 
	 * @param enable
	 *            是否可用
	 */
	public void setInputEnabled(boolean enable) {
		// The list frame's clickable state is the inverse of the input state; the controller is
		// given the same flag.
		chatBarViewHolder.listFrame.setClickable(!enable);
		chatBarViewHolder.sendMenuButton.setClickable(enable);
		chatBarViewHolder.sendVoiceButton.setClickable(enable);
		chatBarViewHolder.sendExpressButton.setClickable(enable);
		chatBarViewHolder.contentEdit.setEnabled(enable);
		chatController.setInputEnabled(enable);
	}

	@Override
	public void onAttachmentClick(@NonNull AttachmentFragment.AttachmentType type) {
		switch (type) {
		// Picture opens the compressed photo picker with request code 10023, handled in
		// onActivityResult; most cases close the panel after launching, while phone, mission,
		// schedule and file leave it.
		case PICTURE:
			AppLogger.log("MoaChatActivity", "开始选择图片");
			IntentLauncher.PhotoPickerNavigator.openCompressPhotoPicker(this, 5, false,
					R.string.send, 10023);
			resetPanel();
			break;
		case CAMERA:
			AppLogger.log("MoaChatActivity", "开始拍照");
			takePhoto();// 拍照
			resetPanel();
			break;
		// MOVIE opens a single-choice person chooser with extension tag 2 that excludes the
		// current user; handleChooseResult reads tag 2 when the result intent arrives.
		case MOVIE: {// 名片
			ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
			builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withActivity(this).withExtensionTag(2).withIncludeSelf(false).withSingleChoice(true);
			Intent intent = new Intent(this, CommonChooseActivity.class);
			intent.putExtra("choose_param", builder.build());
			intent.putExtra("animType", true);
			startActivity(intent);
			resetPanel();
			break;
		}
		case LOCATE:// 地图
			openLocation();
			resetPanel();
			break;
		case PHONE:
			chatController.makePhoneCall();
			break;
		case MISSION: {
			// Group and contact ids are passed, with 0 for the side that does not apply; request
			// 1638 returns in onActivityResult.
			Object chatObject = chatController.getChatTarget();
			if (chatObject != null) {
				Group group = null;
				Contact contact = null;
				if (chatObject instanceof Contact) {
					contact = (Contact) chatObject;
				} else {
					group = (Group) chatObject;
				}
				long serverId = group == null ? 0L : group.getServerId();
				long contactId = contact != null ? contact.serverId : 0L;
				IntentLauncher.MissionNavigator.openMissionCreateForResult(this, MoaChatActivity.class, MoaChatActivity.class, serverId, contactId,
						1638);
			}
			break;
		}
		case SCHEDULER: {
			// Same id split as the task case, with request code 1911.
			Object chatObject = chatController.getChatTarget();
			if (chatObject != null) {
				Group group = null;
				Contact contact = null;
				if (chatObject instanceof Contact) {
					contact = (Contact) chatObject;
				} else {
					group = (Group) chatObject;
				}
				ScheduleNavigator.openScheduleCreateForIm(this, group == null ? 0L : group.getServerId(),
						contact == null ? 0L : contact.serverId, 1911);
			}
			break;
		}
		case FILE: {
			Object chatObject = chatController.getChatTarget();
			if (chatObject != null) {
				boolean isContact;
				boolean isDiscuss;
				String name;
				long sid;
				String relatedInfo = "";
				boolean fromDiscussList;
				// Collects the target's name, id and discussion details so CloudForwardCallback
				// can reopen this chat with the chosen files; isDiscuss here is true for
				// job-related groups.
				if (chatObject instanceof Contact) {
					Contact contact = (Contact) chatObject;
					name = contact.name;
					sid = contact.serverId;
					fromDiscussList = false;
					isDiscuss = false;
					isContact = true;
				} else {
					Group group = (Group) chatObject;
					name = group.name;
					sid = group.serverId;
					isDiscuss = group.type == GroupType.JOB_RELATED;
					relatedInfo = group.relatedInfo;
					if (chatController instanceof DiscussChatController) {
						fromDiscussList = ((DiscussChatController) chatController)
								.isFromDiscussList();
					} else {
						fromDiscussList = false;
					}
					isContact = false;
				}
				CloudChooseConfigure.Builder chooseBuilder = new CloudChooseConfigure.Builder(this);
				// Files only, up to 6, with all types displayed and the send label on the confirm
				// button.
				chooseBuilder.setSelectableType(Cloud.CloudType.FILE)
						.setSourceType(2)
						.setTitle(R.string.choose_from_cloud)// 从云盘选择
						.setHint(R.string.plz_choose_file)// 请选择文件
						.setMaxSelectCount(6)// 最多6个文件
						.setDisplayType(Cloud.CloudType.ALL).setConfirmText(getString(R.string.send));

				CloudNavigator.startChoose(this, chooseBuilder.build(),
						new CloudForwardCallback(sid, name, isContact,
								isDiscuss, relatedInfo, fromDiscussList));
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onKeyboardShowing(boolean isShowing) {
		keyboardVisible = isShowing;
		// When the keyboard appears any panel is closed and the list jumps to its last row; if a
		// panel was open the jump waits 500 ms, otherwise it is posted at once. -1 only marks the
		// no-wait case.
		if (isShowing) {
			long delay;
			if (panelType == BottomPanelType.NONE) {
				delay = -1L;
			} else {
				delay = 500L;
			}
			showBottomPanel(BottomPanelType.NONE);
			if (delay == -1L) {
				chatBarViewHolder.listView.post(new Runnable() {
					@Override
					public void run() {
						chatBarViewHolder.listView
								.setSelection(chatAdapter.getCount() - 1);
					}
				});
			} else {
				chatBarViewHolder.listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						chatBarViewHolder.listView
								.setSelection(chatAdapter.getCount() - 1);
					}
				}, delay);
			}
		}
	}
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	// photoPath is saved so a camera result arriving after recreation can still find the file
    	// in onActivityResult case 3.
    	if(outState != null){
    		outState.putString("path", photoPath);
			super.onSaveInstanceState(outState);
			AppLogger.log("MoaChatActivity", "onSaveInstanceState path:"+photoPath);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if(savedInstanceState != null){
    		String path = savedInstanceState.getString("path");
    		// The key is removed after reading.
    		savedInstanceState.remove("path");
    		photoPath = path;
    		AppLogger.log("MoaChatActivity", "onRestoreInstanceState path:"+path);
    	}
    }
	

	/**
	 * 非讨论组返回主界面，讨论组直接关闭页面
	 */
	public void finishOrReturnMain() {
		try {
			// Non-discussion chats go to the main screen with the from_im_activity marker and are
			// not finished here; discussion chats just finish. Errors are printed.
			if (!isDiscuss) {
				new MainIntentManager().startMainActivity(this, 0,
						"from_im_activity");
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存草稿
	 */
	public void saveDraft() {
		// The controller receives the current text on every back press.
		chatController.onInputChanged(chatBarViewHolder.contentEdit.getText());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents accepted by shouldHandleNewIntent replace the current intent and are
		// handled.
		if (shouldHandleNewIntent(intent.getStringExtra("from_activity"))) {
			setIntent(intent);
			handleChooseResult(intent);
		}
	}

	public void handleChooseResult(Intent intent) {
		boolean hasChosen = intent.getIntExtra("has_choose_type", 0) == 1;// 0 : 无参数 1 : 有参数
		if (hasChosen) {
			// Only tag 2, set by the person chooser in onAttachmentClick, is handled; the contact
			// selection is cleared afterwards even when nothing was chosen.
			int tag = intent.getIntExtra("extension_tag", -1);
			switch (tag) {
			case 2: {// 分享名片
				List<Contact> items = MoaApplication.getInstance().getContactSelection().getSelectedContacts();

				if (CollectionUtils.isNotEmpty(items)) {
					Contact contact = items.get(0);
					// Null department and post become empty, and slashes are removed from the
					// department: "Sales/East" becomes "SalesEast".
					String department = contact.getDepartment();
					if (department == null) {
						department = "";
					}
					String post = contact.getPost();
					if (post == null) {
						post = "";
					}
					String name = contact.getName();
					try {
						name = name == null ? "" : name;
						ShareJsonParser.ShareUserCard share = new ShareJsonParser.ShareUserCard();
						share.sid = contact.getServerId();
						share.name = name;
						share.departmentName = department.replaceAll("/", "");
						share.position = post;
						share.mobile = "";
						// 先进行隐藏手机号码判断 再创建名片保存
						if (contact.hideAccount != 1) {
							// Only when hideAccount is not 1 is the detail loaded and the first
							// phone entry used; otherwise mobile stays empty.
							ContactUpdater.loadContactDetail(contact);
							if (contact.getContactBlob() != null) {
								Contact.ContactBlob blob = contact
										.getContactBlob();
								if (CollectionUtils.isNotEmpty(blob.phoneTypeList)) {
									share.mobile = blob.phoneTypeList.get(0).value;
								}
							}
						}
						// A thumbLabel holding picture JSON gives its fileKey; if parsing throws
						// the raw label is kept, and if it parses to null the card has no thumb.
						try {
							ImJsonParser.ImPictureOrFile pic = gson.fromJson(
									contact.thumbLabel, ImJsonParser.ImPictureOrFile.class);
							if (pic != null) {
								share.thumbLabel = pic.fileKey;
							}
						} catch (Exception | Error e) {
							share.thumbLabel = contact.thumbLabel;
						}
						String content = new Gson().toJson(share);
						chatController.getSender().sendUserCard(content);
					} catch (NumberFormatException e) {
						showToastRes(R.string.user_decode_error);
					}
				} else {
					AppLogger.log("MoaChatActivity", "choose user fail!");
				}
				// 清理
				MoaApplication.getInstance().getContactSelection().clear();
				break;
			}
			default:
				break;
			}
		}

	}

	public void resetPanel() {
		showBottomPanel(BottomPanelType.NONE);
	}

	private void openLocation() {
		IntentLauncher.CommonNavigator.openShareLocation(this, 2, "");
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nothing was set up after a failed load, so teardown is skipped.
		if (!loadFailed) {
			SessionState.getInstance().appCallbacks = null;
			// Playback is stopped before the adapter is released.
			if (chatAdapter != null) {
				chatAdapter.stopPlayback();
				chatAdapter.release();
			}
			SessionState sessionState = SessionState.getInstance();
			if (sessionState != null) {
				ImageFetcher imageFetcher = sessionState
						.getHttpOriginalFetcher();
				if (imageFetcher != null) {
					imageFetcher.clearCache();
				}
			}
			// The resender listener set in onDataLoaded is cleared before the controller is
			// destroyed, and EventBus is unregistered last.
			MessageAutoResender.getInstance().clearSendListener();
			chatController.destroy();
			
			//注销
			try {
                EventBus.getDefault().unregister(this);
            } catch (Exception e) {
                Log.i("MoaChatActivity", Log.getStackTraceString(e));
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i("MoaChatActivity", "onActivityResult:"+photoPath);
		// Only RESULT_OK results are handled; the request codes match those passed when each
		// screen was started.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				finish();
				break;
			case 2: {// 位置分享
				// An empty location shows an error toast instead of sending.
				String txt = intent.getStringExtra("location");
				if (!TextUtils.isEmpty(txt)) {
					chatController.getSender().sendLocation(txt);
				} else {
					Toast.makeText(MoaChatActivity.this,
							R.string.location_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 3:// 拍照
				// Uses photoPath, which onRestoreInstanceState restores across recreation.
				AppLogger.log("MoaChatActivity", "拍照结束开始处理图片:"+photoPath);
				sendPictureFile(photoPath);
				break;
			case 1638: {// 创建任务
				// -1 means no task id came back. Contact chats load the task and send a notice
				// only if the contact is a participant or principal; People chats always send one;
				// discussions send nothing.
				long serverId = intent.getLongExtra("extra_task_sid_just_created", -1L);
				if (serverId != -1L) {
					if (chatController instanceof ContactChatController) {
						TaskService.loadTaskVoAsync(serverId, new ResultCallback() {
							@Override
							public <T> void onResult(ResultCallback.CallbackResult<T> result) {
								if (!result.isError) {
									TaskVoConverter vo = (TaskVoConverter) result.data;
									List<SimpleContact> participantList = vo.participants;

									boolean setedParticipant = false;
									boolean setedExecutor = false;

									long contactRealServerId = ((ContactChatController) chatController)
											.getContact().serverId;

									for (SimpleContact participant : participantList) {
										if (participant.serverId == contactRealServerId) {
											setedParticipant = true;
											break;
										}
									}

									List<SimpleContact> executorList = vo.principals;

									for (SimpleContact executor : executorList) {
										if (executor.serverId == contactRealServerId) {
											setedExecutor = true;
											break;
										}
									}

									if (setedParticipant || setedExecutor) {
										chatController.getSender()
												.sendText(getString(R.string.send_single_mission));
									}
								}
							}
						}, true);
						break;
					}
					if (chatController instanceof PeopleChatController) {
						chatController.getSender().sendText(
								getString(R.string.send_mutiple_mission));
					}
				}
				break;
			}
			case 1911: {// 创建日程
				// Schedules work the same way: contact chats check involvement, which may ask the
				// department service, and post the notice on the UI thread; People chats always
				// send.
				long schedulerId = intent.getLongExtra("extra_schedule_sid", -1L);
				if (schedulerId != -1L) {
					if (chatController instanceof ContactChatController) {
						new ScheduleService().getSchedule(schedulerId, new ResultCallback() {
							@Override
							public <T> void onResult(ResultCallback.CallbackResult<T> result) {
								if (!result.isError) {
									Schedule schedule = (Schedule) result.data;
									List<Long> contactIds = schedule.contactIds;
									List<Long> groupIds = schedule.groupIds;
									Contact c = ((ContactChatController) chatController)
											.getContact();
									if (c != null) {
										final boolean involved = isContactInvolved(
												c, contactIds, groupIds);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (involved) {
													chatController
															.getSender()
															.sendText(getString(R.string.send_single_scheduler));
												}
											}
										});

									}
								}
							}
						}, true);
						break;
					}
					if (chatController instanceof PeopleChatController) {
						chatController.getSender().sendText(
								getString(R.string.send_mutiple_scheduler));
					}
				}
				break;
			}
			case 10023: {// 选择图片
				// 获取选择的图片列表
				ArrayList<BitmapUtils.CompResult> selectedResults = intent.getParcelableArrayListExtra(
						"extra_photo_comp_result");
				// Quality defaults to 0 and goes with each picture; pictures are sent in the
				// returned order, each with a new listener.
				int quality = intent.getIntExtra("extra_photo_quality", 0);
				
				AppLogger.log("MoaChatActivity", "选择了图片 selectedResults:" );
				// Logs each result's file path, key and size before sending.
				for (BitmapUtils.CompResult compResult : selectedResults) {
					if (compResult != null) {
						AppLogger.log("MoaChatActivity", "compResult:" + (compResult.file==null?"null":compResult.file.getAbsolutePath()) +
								" hash:" + compResult.fileKey + " fileLength:" + compResult.fileSize);
					}
				}
				
				for (BitmapUtils.CompResult result : selectedResults) {
					// 发送
					chatController.getSender().sendPictureAt(result, quality, new MessageSendListener());
				}
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * 用户是否在人员列表或部门列表中
	 */
	private boolean isContactInvolved(Contact user, List<Long> userList,
			List<Long> groupList) {
		// A null user gives false. Direct membership in userList decides first; otherwise the
		// department check runs for this one user, and only a non-null far_gid in the first
		// returned entry counts. The list is read straight after checkDepartment returns, from
		// what the callback copied into result.
		boolean involved = false;
		if (user != null) {
			if (userList.contains(user.serverId)) {
				involved = true;
			} else {
				List<Long> userIds = new ArrayList<Long>();
				userIds.add(Long.valueOf(user.serverId));

				final ResultCallback.CallbackResult result = new ResultCallback.CallbackResult<>();

				new RosterGroupService().checkDepartment(groupList, userIds, new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> recvResult) {
						result.isError = recvResult.isError;
						result.errorCode = recvResult.errorCode;
						result.data = recvResult.data;
						result.list = recvResult.list;
					}
				}, false);

				List resultList = result.list;

				if (CollectionUtils.isNotEmpty(resultList)) {
					involved = ((PB_RstCheckPidsDepartmentResult) resultList.get(0)).far_gid != null;
				}
			}
		}
		return involved;
	}

	public void sendPictureFile(final String path) {
		// Compression runs on a background task; on success the thumbnail in results[0] and the
		// compressed picture in results[1] are sent from the UI thread. A failed compression sends
		// nothing.
		new BackgroundTask() {
			@Override
			public void doWork() {
				final BitmapUtils.CompResult[] results = new BitmapUtils.CompResult[2];
				boolean canSend = compressPicture(path, results);
				AppLogger.log("MoaChatActivity", "图片处理完成isCanSend:" + canSend);
				if (canSend) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatController.getSender().sendPicture(results[0],
									results[1], new MessageSendListener());
						}
					});

				}
			}
		}.start();

	}

	@Override
	public void onResendClick(final Object message) {
		// Index 0 resends and index 1 deletes.
		String[] items = new String[] { getString(R.string.resend), getString(R.string.delete) };

		DialogHelper.showSelectDialog(this, getString(R.string.operation),
				items, new MoaSelectDialog.OnItemSelectListener() {

					@Override
					public void onItemSelected(int index, String text) {
						switch (index) {
						case 0: {
							AbstractMessageHolder mg;
							IMChatContent content;
							// User messages are set to SENDING and redrawn, then take fromDid and
							// toDid swapped from the last received message, if there is one; any
							// error there is logged and the resend goes on.
							if (message instanceof IMUserChatMessage) {
								IMUserChatMessage mes = (IMUserChatMessage) message;
								mes.sendStatus = SendStatus.SENDING;
								refreshMessages();
								ImMessageHolder holder = new ImMessageHolder();
								holder.message = mes;
								content = mes.contents.get(0);
								try {
									IMBaseChatMessage msg = chatController.getLastReceivedMessage();
									if(msg != null){
										holder.message.fromDid = msg.toDid;
										holder.message.toDid = msg.fromDid;
									}
								} catch (Exception | Error e) {
									AppLogger.error("MoaChatActivity", e);
								}
								mg = holder;
							} else {
								// Group messages are wrapped in a GroupMsgRequest without changing
								// their ids.
								IMGroupChatMessage mes = (IMGroupChatMessage) message;
								GroupMsgRequest request = new GroupMsgRequest();
								mes.sendStatus = SendStatus.SENDING;
								content = mes.contents.get(0);
								refreshMessages();
								request.message = mes;
								mg = request;
							}

							// Pictures use resendPicture with a MessageSendListener so their row
							// is updated; other types use resend with false.
							if (content.contentType == IMContentType.PICTURE) {
								chatController.getSender()
										.resendPicture(mg, new MessageSendListener());
								break;
							}
							chatController.getSender().resend(mg, false);
							break;
						}
						case 1:
							// 删除消息
							MoaChatActivity.this.deleteMessage(message);
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * 压缩图片，生成缩略图，两张图片
	 * 
	 * @param filePath
	 *            图片路径
	 * @param bitmaps
	 *            压缩结果数组
	 * @return 是否成功
	 */
	public boolean compressPicture(String filePath, BitmapUtils.CompResult[] bitmaps) {
		// Returns false for an empty path or when compression gives null; the array must have at
		// least two slots or IllegalArgumentException reaches the caller, since only
		// OutOfMemoryError is caught.
		boolean canSend = false;
		try {
			try {
				AppLogger.log("MoaChatActivity",
						"处理path:" + filePath + " 下的图片. 图片是否存在:"
								+ new File(filePath).exists() + " 图片大小:"
								+ new File(filePath).length());
			} catch (Exception e) {
				AppLogger.log("MoaChatActivity", Log.getStackTraceString(e));
			}
			if (!TextUtils.isEmpty(filePath)) {
				if (bitmaps.length < 2) {
					throw new IllegalArgumentException(
							"the bitmaps length must be 2");
				}
				BitmapUtils.CompResult pictureFile = BitmapUtils
						.standarCompressToCache(filePath);

				if (pictureFile != null) {
					if (pictureFile.file != null) {
						AppLogger.log(
								"MoaChatActivity",
								"scale bitmap path:"
										+ filePath
										+ "  before length:"
										+ new File(filePath).length() / 1024L
										+ " after length:"
										+ pictureFile.file.length() / 1024L);
					}

					// The thumbnail is made from the compressed file, not from filePath.
					bitmaps[0] = BitmapUtils
							.compressThumbToCache(pictureFile.file
									.getAbsolutePath(), pictureFile);// 缩略图
					bitmaps[1] = pictureFile;
					canSend = true;
				}
			}
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError a GC is requested, a toast shown and false returned.
			System.gc();
			showToastRes(R.string.dataloaderror);
			e.printStackTrace();
			AppLogger.error("MoaChatActivity", e.getCause());
		}
		return canSend;
	}

	/**
	 * 删除消息
	 * 
	 * @param message
	 */
	public void deleteMessage(Object message) {
		// The row leaves the list and the screen before the database delete, and a SQLException
		// from the delete is only printed.
		chatMessages.remove(message);
		refreshMessages();
		chatAdapter.onMessageDeleted();
		try {
			if (message instanceof IMUserChatMessage) {
				IMUserChatMessage mes_1 = (IMUserChatMessage) message;
				ChatMessageDao.INSTANCE.deleteById(mes_1.getId());
			} else if (message instanceof IMGroupChatMessage) {
				IMGroupChatMessage mes_2 = (IMGroupChatMessage) message;
				GroupChatMessageDao.INSTANCE.deleteById(mes_2.getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 联系人信息超过一天未更新时，重新获取并刷新消息中的联系人
	 */
	public void refreshContactIfStale(Contact contact) {
		// 86400000 ms is 24 hours, so a contact updated a day or more ago is refreshed.
		if (System.currentTimeMillis() - contact.updatedTime >= 86400000L) {
			AppLogger.log("MoaChatActivity", "触发contact更新逻辑:" + contact);
			// The background step syncs the contact by id and version, reloads it, stamps
			// updatedTime with now and saves it; onPostExecute then puts it into every shown
			// message whose sender equals it.
			new AsyncTask<Long, Void, Contact>() {
				@Override
				protected Contact doInBackground(Long... ids) {
					return loadContact(ids);
				}

				@Override
				protected void onPostExecute(Contact result) {
					applyContact(result);
				}

				protected Contact loadContact(Long... ids) {
					Contact updated;
					try {
						List<KeyValueVo> list = new ArrayList<>();
						KeyValueVo item = new KeyValueVo();
						item.key = ids[0];
						// The version is passed as a Long and parsed back to int; a version
						// outside int range throws and, like any other error, makes the result
						// null so no row changes.
						item.value = Integer.parseInt("" + ids[1]);
						list.add(item);
						// The sync callback does nothing; getContact runs right after syncContacts
						// returns.
						ContactService.syncContacts(list, new ResultCallback() {
							@Override
							public <T> void onResult(ResultCallback.CallbackResult<T> result) {
							}
						});
						updated = ContactService.getContact(ids[0].longValue());
						updated.updatedTime = System.currentTimeMillis();
						try {
							ContactDao.instance.updateContact(updated);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					} catch (Exception | Error e) {
						AppLogger.log("MoaChatActivity",
								" 更新联系人出错:" + Log.getStackTraceString(e));
						updated = null;
					}
					return updated;
				}

				protected void applyContact(Contact from) {
					if (from != null) {
						for (IMBaseChatMessage message : chatMessages) {
							if (message instanceof IMUserChatMessage) {
								IMUserChatMessage userMessage = (IMUserChatMessage) message;
								// equals matches the sender, and the row then points at the fresh
								// object.
								if (userMessage.from != null && userMessage.from.equals(from)) {
									userMessage.from = from;
								}
								continue;
							}
							if (message instanceof IMGroupChatMessage) {
								IMGroupChatMessage groupMessage = (IMGroupChatMessage) message;
								if (groupMessage.from != null && groupMessage.from.equals(from)) {
									groupMessage.from = from;
								}
							}
						}
						chatAdapter.notifyDataSetChanged();
					}
				}
			}.execute(Long.valueOf(contact.serverId), Long.valueOf(Long.parseLong("" + contact.version)));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMain(IdPair event) {
		// Only contact chats react: the controller updates read status for firstId and secondId
		// against the shown rows, then the list is redrawn and, if it sat at the bottom after the
		// first load, scrolled to keep the last row visible.
		if(chatController instanceof ContactChatController){
			long first = event.firstId;
			long second = event.secondId;
			chatController.updateReadStatus(first, second, chatMessages);
			refreshMessages();
			if (chatMessages != null) {
				int orgCount_1 = chatMessages.size()-1;
				if(chatBarViewHolder.listView.getLastVisiblePosition() == orgCount_1 && scrolledToBottom){
					scrollToBottom();
				}
			}
		}
		
	}
	
	public void scrollToBottom() {
		// Smooth scrolling from Honeycomb on, otherwise a jump with retries.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			smoothScrollToBottom();
		}else{
			scrollToEnd(true);
		}
	}
	public void smoothScrollToBottom() {
		chatBarViewHolder.listView.smoothScrollToPositionFromTop(chatAdapter.getCount(), 0);
	}

	/**
	 * 滚动到底部
	 * 
	 * @param tryLoadMore
	 *            未滚动到底部时是否延迟再次尝试
	 */
	public void scrollToEnd(boolean tryLoadMore) {
		
		// Selects one past the last row; while layout has not yet put the last row on screen it
		// retries every 200 ms. A last visible position of -1, before the list is laid out, stops
		// the retries.
		chatBarViewHolder.listView.setSelection(chatAdapter.getCount());
		if (tryLoadMore
				&& chatBarViewHolder.listView.getLastVisiblePosition() != -1
				&& chatBarViewHolder.listView.getLastVisiblePosition() < chatAdapter
						.getCount() - 1) {
			chatBarViewHolder.listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToEnd(true);
				}
			}, 200L);
		}
		
	}

	/**
	 * 刷新消息已读状态，并更新界面
	 */
	private void refreshMessages() {
        
		if (chatMessages != null) {
			long lastReadMessageServerId = 0L;
			if(chatMessages.size() > 0){
				// 寻找我自己最后一个已读消息的ID
				for (int i = chatMessages.size()-1; i >=0 ; --i) {
					if (chatMessages.get(i) instanceof IMUserChatMessage) {
						IMUserChatMessage messageContent = (IMUserChatMessage) chatMessages
								.get(i);
						if (messageContent.from != null
								&& messageContent.from.serverId == MoaApplication.getInstance().getCurrentUserId()
								&& messageContent.otherSideIsRead
								&& messageContent.msgServerId > 0L) {
							// 这条消息是我自己发的并且是已读消息。
							lastReadMessageServerId = messageContent.msgServerId;
							break;
						}
					}
				}
			}
			// Contact chats compare that with the stored read id; if the stored id is larger, the
			// newest user message with a positive server id not above it is marked read and
			// becomes lastReadMsgId, and request type 21 passes the stored id. Example: own 100,
			// stored 120, rows 110 and 130 mark 110.
			if (chatController instanceof ContactChatController) {
				ContactChatController temp = (ContactChatController) chatController;
				long lastReadIdByOtherSide = 0L;
				if (temp.getContact() != null
						&& otherSideReadStatus != null) {
					Long temp_1 = otherSideReadStatus.get(temp.getContact().serverId);

					if (temp_1 != null) {
						lastReadIdByOtherSide = temp_1;
					}
				}
				// 刷新对方的最新已读消息id.
				if (lastReadIdByOtherSide > lastReadMessageServerId) {
					if(chatMessages.size() > 0){
						for (int i = chatMessages.size()-1; i >=0 ; --i) {
							IMBaseChatMessage msg = chatMessages.get(i);
							if (msg != null && (msg instanceof IMUserChatMessage)) {
								IMUserChatMessage userMessage = (IMUserChatMessage) msg;
								if (userMessage.msgServerId > 0L
										&& userMessage.msgServerId <= lastReadIdByOtherSide) {
									userMessage.otherSideIsRead = true;
									lastReadMsgId = userMessage.msgServerId;
									break;
								}
							}
						}
					}

					CommonChatController.LoadRequest request = new CommonChatController.LoadRequest();
					request.type = 21;// 更新对方已读消息id
					request.contact = temp.getContact();
					request.readMsgId = lastReadIdByOtherSide;
					
					temp.request(request);
				} else {
					// Otherwise lastReadMsgId is the scanned own id, or 0 if none was found.
					lastReadMsgId = lastReadMessageServerId;
				}
			}
		}
		// The adapter is notified in every case, including group chats and a null list.
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Only contact chats record the call.
	 */
	public void savePhoneCall(String phone) {
		if(chatController != null && chatController.getChatTarget() instanceof Contact){
			CallRecorder.saveCall(this, phone, (Contact)chatController.getChatTarget());
		}
	}

	/**
	 * Every list change from the sender callbacks is posted to the UI thread, and rows are matched
	 * by equals.
	 */
	private class MessageSendListener implements SendCallback {

		@SuppressLint("NewApi")
		@Override
		public void onMessageUpdate(final IMBaseChatMessage messageContent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A known message replaces its row in place; a new one goes through
					// beforeMessageAdded, is appended and scrolled to after layout. A text message
					// also clears the input box.
					if (chatMessages.contains(messageContent)) {
						chatMessages.set(
								chatMessages.indexOf(messageContent),
								messageContent);
						refreshMessages();
					} else {
						chatController.beforeMessageAdded(messageContent,
								chatMessages);
						chatMessages.add(messageContent);
						refreshMessages();
						chatBarViewHolder.listView.post(new Runnable() {
							@Override
							public void run() {
								scrollToBottom();
							}
						});
					}
					if (messageContent.contentType == IMContentType.TXT) {
						chatBarViewHolder.contentEdit.setText("");
					}
				}
			});

		}

		@Override
		public void onMessageStartSend(IMBaseChatMessage message) {
			Log.i("MoaChatActivity", "onMessageStartSend:" + message);
		}

		@Override
		public void onMessageSendSuccess(final IMBaseChatMessage message) {
			Log.i("MoaChatActivity", "onMessageSendSuccess:" + message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppLogger.log("MoaChatActivity", "消息发送成功:"+String.valueOf(message));
					// Marks success, broadcasts IM_SEND_STATUS with create_time and the status
					// text, then replaces and re-sorts the row.
					message.sendStatus = SendStatus.SUCCESS;
					Intent intent = new Intent();
					intent.setAction(BroadcastActions.IM_SEND_STATUS);
					intent.putExtra("create_time", message.createdTime);
					intent.putExtra("im_send_result",
							message.sendStatus.toString());
					MoaChatActivity.this.sendBroadcast(intent);

					if (MoaChatActivity.this.chatMessages.contains(message)) {
						MoaChatActivity.this.chatMessages.set(
								MoaChatActivity.this.chatMessages
										.indexOf(message), message);
						// 发出后排序值是服务端的消息id(重发的排到发送期间收到的消息之后)，与收到的消息一样重新排序
						Collections.sort(chatMessages, new MessageTimeComparator());
						refreshMessages();
					}
				}
			});

		}

		@Override
		public void onMessageSendFailed(final IMBaseChatMessage message) {
			Log.i("MoaChatActivity", "onMessageSendFailed:" + message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Failure is broadcast the same way, but the list is not re-sorted.
					message.sendStatus = SendStatus.FAILURE;
					Intent intent = new Intent();
					intent.setAction(BroadcastActions.IM_SEND_STATUS);
					intent.putExtra("create_time", message.createdTime);
					intent.putExtra("im_send_result",
							message.sendStatus.toString());
					MoaChatActivity.this.sendBroadcast(intent);
					if (MoaChatActivity.this.chatMessages.contains(message)) {
						MoaChatActivity.this.chatMessages.set(
								MoaChatActivity.this.chatMessages
										.indexOf(message), message);
						refreshMessages();
					}
				}
			});

		}

		@Override
		public void onMessageSaveFailed(IMBaseChatMessage message) {
			Log.i("MoaChatActivity", "onMessageSaveFailed:" + message);
		}

	}

	/**
	 * Passed to MessageForwarder; its callback does nothing.
	 */
	private class MessageSendHandler implements MessageSendObserver {
		@Override
		public void OnMsgSendCallback(IMBaseChatMessage message) {
		}
	}

	// 排序器，按orderBy从小到大
	private class MessageTimeComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByOrder((IMBaseChatMessage) lhs,
					(IMBaseChatMessage) rhs);
		}

		public int compareByOrder(IMBaseChatMessage o1, IMBaseChatMessage o2) {
			// Long.compare avoids the overflow that subtracting two longs into an int could give;
			// equal orderBy values keep their order because Collections.sort is stable.
			return Long.compare(o1.orderBy, o2.orderBy);
		}
	}

	public class MoaChatReceiver extends BroadcastReceiver {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			IMBaseChatMessage user = null;
			if (intent.getAction().equals(BroadcastActions.IM_USER_CHAT)) {
				// A chat broadcast carries the message under USER or GROUP.
				Bundle extras = intent.getExtras();
				if (extras.containsKey("USER")) {
					user = (IMBaseChatMessage) extras.getParcelable("USER");
				} else if (extras.containsKey("GROUP")) {
					user = (IMBaseChatMessage) extras.getParcelable("GROUP");
				}
				if (user != null) {
					// orgCount is the old last index, taken before adding, so the scroll check
					// asks whether the user was at the bottom before the row came. Example: 10
					// rows give 9.
					int orgCount = chatMessages.size() - 1;
					// Rows are added and redrawn only when addIncomingMessage accepts them; an
					// IllegalArgumentException from the sort is ignored.
					if (chatController.addIncomingMessage(user, chatMessages)) {
						// 按顺序排序，先进来的消息排在前面
						try {
							Collections.sort(chatMessages,
									new MessageTimeComparator());
						} catch (IllegalArgumentException e) {
						}

						refreshMessages();
						if (chatBarViewHolder.listView.getLastVisiblePosition() == orgCount
								&& scrolledToBottom) {
							scrollToBottom();
						}
					}
					// Group messages that change the group refresh its state; the sender of any
					// incoming message is refreshed when stale, except my own user-chat messages.
					if (user instanceof IMGroupChatMessage) {
						IMGroupChatMessage mess = (IMGroupChatMessage) user;
						if (new GroupChatMessageService().isGroupChangeMessage(mess)) {
							chatController.refreshGroupState();
						}
						refreshContactIfStale(mess.from);
					} else if (user instanceof IMUserChatMessage) {
						IMUserChatMessage mess = (IMUserChatMessage) user;
						Contact self = MoaApplication.getInstance().getCurrentContact();
						if (self != null && !self.equals(mess.from)) {
							refreshContactIfStale(mess.from);
						}
					}
				}
			} else if (intent.getAction().equals(
					BroadcastActions.ALERT_HANDLE_IM_END)) {
				// End-of-alert loads the first page when the list is empty and syncs the shown
				// rows otherwise; ignored while finishing.
				if (!isFinishing()) {
					if (chatMessages != null && chatMessages.size() == 0) {
						chatController.loadMessages(0);
					} else {
						chatController.syncMessages(chatMessages);
					}
				}
			} else if (intent.getAction().equals(
					BroadcastActions.ALERT_HANDLE_IM_ACTIVE)) {
				// 消息激活成功
				chatController.onDiscussActivated(chatMessages);
			}
		}

	}

	/**
	 * Holds the bottom bar, list and panel views and fragments found in initViews; all fields stay
	 * null if loading failed.
	 */
	private class ChatBarViewHolder {
		LinearLayout chatBar;
		ImageView sendMenuButton;
		ImageView sendVoiceButton;
		Button sendContentButton;
		LinearLayout joinDiscussLayout;
		ChatEditText contentEdit;
		LinearLayout keyboardLayout;
		KeyBroadListenerFrameLayout keyboardFrame;
		LinearLayout editBar;
		ImageView deleteButton;
		ImageView sendMailButton;
		ImageView notepadButton;
		ImageView sendExpressButton;
		FrameLayout listFrame;
		TextView msgCountText;
		TextView cancelText;
		TextView contentTopTip;
		ListView listView;
		FrameLayout frameLayout;
		ChatExpressionFragment expressionFragment;
		AttachmentFragment attachmentFragment;
		VoiceRecordFragment voiceRecordFragment;
	}

	/**
	 * 从云盘选择文件后，跳转到聊天页面转发
	 */
	public static class CloudForwardCallback extends CloudChooseConfigure.ChooseListener {
		/**
		 * A static nested class, so it holds no reference to a chat activity; all it needs is
		 * stored in target at construction.
		 */
		public boolean isContact;
		public ForwardTarget target;

		CloudForwardCallback(long serverId, String name, boolean isContact, boolean isDiscuss,
				String relatedInfo, boolean fromDiscussList) {
			this.isContact = isContact;
			target = new ForwardTarget();
			target.name = name;
			target.serverId = serverId;
			target.isDiscuss = isDiscuss;
			target.relatedInfo = relatedInfo;
			target.fromDiscussList = fromDiscussList;
		}

		@Override
		public void onChoose(BaseFragmentActivity activity, CloudChooseConfigure configure, List<CloudLineVo> list) {
			// An empty choice does nothing. Images become picture messages from the attachment
			// value and totle size, or empty and 0 without an attachment; other items become
			// CLOUD_DISK JSON with the id, name and file value.
			if (CollectionUtils.isNotEmpty(list)) {
				ArrayList messages = new ArrayList<>();
				for (CloudLineVo vo : list) {
					if (vo.contentKind != FileIcons.ContentKind.IMG) {
						ImJsonParser.ImCloud cloud = new ImJsonParser.ImCloud();
						cloud.cloudDiskSid = vo.id;
						cloud.content = vo.name;
						cloud.file = vo.attachment == null ? "" : vo.attachment.value;
						messages.add(ChatMessageFactory.create(new Gson().toJson(cloud), IMContentType.CLOUD_DISK));
						continue;
					}
					messages.add(ChatMessageFactory.createPicture(vo.attachment == null ? "" : vo.attachment.value,
							vo.attachment == null ? 0L : vo.attachment.totle));
				}
				// The chat is reopened with CLEAR_TOP and the messages under transform_messages,
				// which sendTransformedMessages reads after the first page loads; the chooser
				// activity is then finished.
				Intent intent = new Intent(activity, MoaChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (isContact) {
					// Only serverId and name are set on the new Contact or Group, plus relatedInfo
					// for groups; discussion targets also pass extra_from_discuss_list.
					Contact contact = new Contact();
					contact.serverId = target.serverId;
					contact.name = target.name;
					intent.putExtra("type", "contact");
					intent.putExtra("entity", contact);
					intent.putParcelableArrayListExtra("transform_messages", messages);
					intent.putExtra("transform", true);
				} else {
					Group group = new Group();
					group.serverId = target.serverId;
					group.name = target.name;
					group.relatedInfo = target.relatedInfo;
					intent.putExtra("type", "group");
					intent.putExtra("extra_discuss", target.isDiscuss);
					if (target.isDiscuss) {
						intent.putExtra("extra_from_discuss_list", target.fromDiscussList);
					}
					intent.putExtra("entity", group);
					intent.putParcelableArrayListExtra("transform_messages", messages);
					intent.putExtra("transform", true);
				}
				activity.startActivity(intent);
				activity.finish();
			}
		}

		/**
		 * Serializable holder for the target details the callback keeps.
		 */
		public static class ForwardTarget implements Serializable {
			public long serverId;
			public String name;
			public boolean isDiscuss;
			public String relatedInfo;
			public boolean fromDiscussList;
		}
	}

}
