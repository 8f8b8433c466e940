/*
 * Process-wide singleton that turns pass-through push messages into notifications. For workflow
 * payloads it first updates the local workflow table; for reimbursement payloads it starts a
 * background refresh of the expense record. handleMessage parses the JSON, clears the stopped
 * flag, runs the matching save step and then posts the notification. stopService sets the flag and
 * cancels all of the app's notifications. Chat notifications use the peer's serverId as their id,
 * so onEnterChat can cancel just that one; other messages share one id and replace each other.
 * Notification taps and handleCustomContent both broadcast the app's launch intent to
 * PushNotificationOnClickReceiver.
 */
package com.garsadex.pocket.moapush.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.dao.ExpenseDao;
import com.garsadex.pocket.expenses.data.ExpenseDataManager;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ApprovalConfigService;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.sql.SQLException;

/**
 * 推送消息处理：把推送通道送来的消息显示为通知栏通知，点击后交给
 * {@link PushNotificationOnClickReceiver}（键 "key_push_intent" 中为要打开的界面）
 */
public class PushMessageHandler {

	/**
	 * Serves both as the notification channel id and as the notification tag, so notify and cancel
	 * must both pass it with the numeric id.
	 */
	private static final String CHANNEL_ID = "lock_push";

	/** 通知编号：聊天按对方的 serverId 区分，其他消息共用一个 */
	private static final int OTHER_NOTIFY_ID = 1;

	/**
	 * Created lazily by getInstance; the context of the first caller decides which application
	 * context is kept.
	 */
	private static PushMessageHandler instance;

	/** 报销推送的查找和保存 */
	private static final Object EXPENSE_LOCK = new Object();

	private final Context context;

	/**
	 * Set by stopService and reset by every parsed message; in this class it is read only through
	 * isStopped.
	 */
	private boolean stopped;

	private PushMessageHandler(Context context) {
		// Keeping the application context stops the singleton from holding on to an Activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Synchronized, so concurrent first calls from different threads still create a single
	 * instance.
	 */
	public static synchronized PushMessageHandler getInstance(Context context) {
		if (instance == null) {
			instance = new PushMessageHandler(context);
		}
		return instance;
	}

	/**
	 * 透传消息（PushMessageJsonEntity 的 JSON）：显示为通知
	 */
	public void handleMessage(String message) {
		// Empty input, malformed JSON and a null parse result all return without a notification;
		// only malformed input is logged, with its raw text.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		PushMessageJsonEntity entity;
		try {
			entity = new Gson().fromJson(message, PushMessageJsonEntity.class);
		} catch (JsonSyntaxException e) {
			AppLogger.log("lock_push", "[handleMessage]无法解析的推送消息：" + message);
			return;
		}
		if (entity == null) {
			return;
		}
		stopped = false;
		// Each save step needs the matching type and a non-null payload. The notification below is
		// shown for every parsed message, whichever step ran.
		if (entity.custom_content != null && entity.custom_content.workflow != null
				&& entity.custom_content.type == PushMessageJsonEntity.CustomContentJsonData.DataType.WORKFLOW) {
			// Runs synchronously on the calling thread, before the notification is posted.
			saveWorkflowTask(entity);
		}
		if (entity.custom_content != null && entity.custom_content.reimburse != null
				&& entity.custom_content.type == PushMessageJsonEntity.CustomContentJsonData.DataType.REIMBURSE) {
			// Returns at once; the fetch and save run on a new thread, so the notification can
			// appear before the record is stored.
			saveExpense(entity.custom_content.reimburse.processInstId);
		}
		showNotification(entity.title, entity.description, notifyId(entity.custom_content));
	}

	/**
	 * 审批推送：任务按其类型（待我审批、抄送我的、我发起的）记入本地流程表（同一任务、我发起的同一流程只记一次，再次推送时换上新的说明），
	 * 流程删除的推送撤下这个流程的各行；审批入口、待处理事项和应用角标从表中读出
	 */
	private static void saveWorkflowTask(PushMessageJsonEntity entity) {
		PushMessageJsonEntity.CustomContentJsonData.WorkflowJsonData workflow = entity.custom_content.workflow;
		// Both ids are stored and compared as strings built with String.valueOf.
		String processId = String.valueOf(workflow.proccessId);
		String taskId = String.valueOf(workflow.taskId);
		// 没有或认不出的任务类型记为待我审批
		TaskType taskType = TaskType.todo;
		for (TaskType t : TaskType.values()) {
			taskType = t.name().equals(workflow.taskType) ? t : taskType;
		}
		try {
			// A deletion push removes rows by process id alone and skips both the update and the
			// insert.
			if (workflow.deleted) {
				WorkflowDbHelper.getInstance().deleteByProcessInstId(processId);
				return;
			}
			// The query is given both the process id and the resolved task type.
			for (WorkflowEntity known : WorkflowDbHelper.getInstance().queryByProcessInstId(processId, taskType)) {
				if (taskId.equals(known.taskInstanceId) || taskType == TaskType.submit) {
					// 同一任务再次推送（如报销单修改后再送）：换上新的说明；我发起的每个流程一行，随每次审批换上新的任务
					known.taskInstanceId = taskId;
					known.type = entity.description;
					WorkflowDbHelper.getInstance().update(known);
					return;
				}
			}
			WorkflowEntity task = new WorkflowEntity();
			// 以收到的时间开头，待处理事项按它排序
			task.uniqueId = System.currentTimeMillis() + "_" + processId + "_" + taskId;
			task.taskType = taskType;
			task.processInstanceId = processId;
			task.taskInstanceId = taskId;
			task.taskOrigin = workflow.taskOrigin;
			task.type = entity.description;
			// Anything other than the exact string "1", null included, is stored as "0".
			task.readState = "1".equals(workflow.readState) ? "1" : "0";
			DaoProvider.getDao(WorkflowEntity.class).create(task);
		} catch (SQLException e) {
			// Database errors are only logged, and the caller still shows the notification.
			AppLogger.error("lock_push", e);
		}
	}

	/**
	 * 报销推送：在后台按id向服务端取报销单，记入本地报销单表（每张报销单一行）：审批中且当前步骤是我时待我审批，
	 * 退回给我（报销人是我）时待我处理，否则无需处理；并更新缓存的报销审批设置（待我审批的数目依据它）；
	 * 待处理事项和应用角标从表中读出
	 */
	private static void saveExpense(final long expenseId) {
		// getDetail returns its result directly, so running it here keeps the server fetch off the
		// thread that handles the push.
		new Thread("PushMessageHandler.saveExpense") {
			@Override
			public void run() {
				ResultCallback.CallbackResult<ExpenseDetailVo> detail = ExpenseService.getDetail(String.valueOf(expenseId));
				// A failed fetch is logged and leaves any stored row as it was.
				if (detail.isError) {
					AppLogger.log("lock_push", "[saveExpense]取不到报销单：" + expenseId);
					return;
				}
				// 同一报销单的几条推送一起到达时（如新建和修改），查找和保存一步完成，只记一行
				synchronized (EXPENSE_LOCK) {
					// Looking up by server id makes a repeat push update the existing row; a new
					// row gets a uniqueId of receive time and id, for example "5000_88".
					Expense expense = ExpenseDao.getInstance().queryByServerId(expenseId);
					if (expense == null) {
						expense = new Expense();
						expense.serverId = expenseId;
						expense.uniqueId = System.currentTimeMillis() + "_" + expenseId;
					}
					expense.title = detail.data.title;
					expense.remark = detail.data.remark;
					expense.assistance = detail.data.assistance;
					expense.totalAmount = detail.data.totalAmount;
					expense.createdBy = detail.data.createdBy;
					// Set to the processing time on every push, not taken from the server detail.
					expense.createdTime = System.currentTimeMillis();
					String me = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
					boolean mine = me.equals(expense.createdBy);
					// State 0 with the current user as currentApprover gives HANDLE_APPROVE, and
					// state 2 on the user's own expense gives HANDLE_MINE. State 2 on someone
					// else's expense gives 0.
					expense.handleType = detail.data.state == 0 && me.equals(detail.data.currentApprover) ? Expense.HANDLE_APPROVE
							: detail.data.state == 2 && mine ? Expense.HANDLE_MINE : 0;
					// The approval configuration is refreshed only when the current user is not
					// the creator.
					if (!mine) {
						ApprovalConfigService.fetchRemote();
					}
					ExpenseDao.getInstance().save(expense);
				}
				// Listeners are notified outside the lock, once the row is saved.
				ExpenseDataManager.notifyDataChanged();
			}
		}.start();
	}

	/**
	 * 通知被点击时的自定义内容（CustomContentJsonData 的 JSON）：打开程序
	 */
	public void handleCustomContent(String customContent) {
		// The content is only logged; the broadcast always carries the launch intent, whatever the
		// content says.
		AppLogger.log("lock_push", "[handleCustomContent]" + customContent);
		Intent click = new Intent(context, PushNotificationOnClickReceiver.class);
		click.putExtra("key_push_intent", launchIntent());
		context.sendBroadcast(click);
	}

	/**
	 * 推送服务停止：撤下已显示的推送通知，此后不再显示，直到收到新的推送
	 */
	public void stopService() {
		stopped = true;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// cancelAll removes every notification this app has posted, not only push
			// notifications.
			nm.cancelAll();
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * 进入与 serverId 的聊天：撤下这个会话的推送通知
	 */
	public static void onEnterChat(long serverId) {
		MoaApplication app = MoaApplication.getInstance();
		// Static, so chat screens can call it without a Context; it does nothing before the
		// application instance exists.
		if (app == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			// Tag and the same int cast as in notifyId together address the notification posted
			// for this chat.
			nm.cancel(CHANNEL_ID, (int) serverId);
		}
	}

	private static int notifyId(PushMessageJsonEntity.CustomContentJsonData data) {
		if (data != null && data.type == PushMessageJsonEntity.CustomContentJsonData.DataType.IM && data.im != null) {
			// The cast keeps the low 32 bits, so 4294967297 becomes 1.
			return (int) data.im.serverId;
		}
		return OTHER_NOTIFY_ID;
	}

	private Intent launchIntent() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// When the package has no launcher entry, falls back to an empty intent limited to this
		// package.
		return launch != null ? launch : new Intent().setPackage(context.getPackageName());
	}

	private void showNotification(String title, String text, int id) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Intent click = new Intent(context, PushNotificationOnClickReceiver.class);
		click.putExtra("key_push_intent", launchIntent());
		// The notification id doubles as the request code, so each chat gets its own
		// PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		PendingIntent pending = PendingIntent.getBroadcast(context, id, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists leaves the user's settings for it unchanged,
			// so it is simply called before each notification on Android O and later.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// setAutoCancel removes the notification once it is tapped.
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(pending);
		nm.notify(CHANNEL_ID, id, builder.build());
	}
}
