/*
 * Runs a receive loop on its own thread that takes packets from NetworkSender. Local connect,
 * disconnect and tunnel-close events are handled inline, and every other packet's operation type
 * and bytes go to a background HandlerThread, where SyncHandler passes them to
 * SyncMessageProcessor. One lazily created instance holds the thread, a refCount that start()
 * raises from 0 to 1 and stop() lowers, and a ConnectStatusRecorder shared by the loop's event
 * branches. Separately, onVerified() starts a BackgroundTask that calls syncAllMessages repeatedly
 * until the sync position stops advancing or no more data is reported, then syncs read status and
 * starts resending. Two atomic flags merge overlapping onVerified() calls into one extra catch-up
 * run.
 */
package com.garsadex.pocket.sync.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.IM.message.GroupSyncStatusUpdater;
import com.garsadex.pocket.IM.message.ReadStatusSyncer;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.net.ImSyncRequest;
import com.garsadex.pocket.IM.net.SyncAllResult;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.sync.SyncMessageCallback;
import com.garsadex.pocket.LogTest;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.ConnectState;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息同步线程
 */
public class SyncManager {

	/**
	 * The receive thread that currently owns the loop. The loop compares itself with this field on
	 * each pass, so replacing the field makes an older loop exit; volatile keeps that check
	 * visible across threads.
	 */
	private volatile Thread thread;

	/**
	 * Volatile so the double-checked locking in getInstance never exposes a partly built instance.
	 */
	private static volatile SyncManager instance;

	private final String TAG = "SyncWithThread";

	private Object lock = new Object();

	private boolean ready = false;

	/**
	 * Set after thread.start() and cleared by stop(); together with refCount it makes a repeated
	 * start() return early.
	 */
	private boolean started = false;

	// 线程引用计数器
	private AtomicInteger refCount = new AtomicInteger(0);

	// 是否正在运行
	private volatile boolean running = false;

	/**
	 * Assigned on the receive thread inside run(), before the loop first dispatches to handler.
	 */
	private Looper looper;

	// 是否正在补取离线期间的数据
	private final AtomicBoolean catchingUp = new AtomicBoolean();
	/**
	 * Set by every onVerified() call and consumed by the catch-up loop, so a call that arrives
	 * mid-run causes one more pass instead of a parallel run.
	 */
	private final AtomicBoolean catchUpAgain = new AtomicBoolean();

	private SyncHandler handler;

	private ConnectStatusRecorder connectHelper = new ConnectStatusRecorder();

	public static SyncManager getInstance() {
		if (instance == null) {
			synchronized (SyncManager.class) {
				if (instance == null) {
					instance = new SyncManager();
				}
			}
		}
		return instance;
	}

	private SyncManager() {
	}

	/**
	 * Runs on the Sync-Thread looper; each message carries the "operation_type" int and "data"
	 * bytes that the receive loop put in its Bundle, and a new processor handles each one.
	 */
	private static final class SyncHandler extends Handler {

		public SyncHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int operType = bundle.getInt("operation_type");
			byte[] objects = bundle.getByteArray("data");
			new SyncMessageProcessor().process(operType, objects);
		}
	};

	/**
	 * 启动Sync线程
	 */
	public void start() {
		if (started || refCount.get() == 1) {
			// 如果已经运行了或者处于准备状态的话就不再启动线程了
			return;
		}
		running = true;
		if (thread != null) {
			thread = null;
		}
		if (thread == null) {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Created inside run() so that looper and handler exist before the first
					// packet is forwarded; it runs at background priority.
					HandlerThread handlerThread = new HandlerThread("Sync-Thread",
							android.os.Process.THREAD_PRIORITY_BACKGROUND);
					handlerThread.start();
					looper = handlerThread.getLooper();
					handler = new SyncManager.SyncHandler(looper);
					// Both objects are reused across passes; sb is emptied at the top of each pass
					// and result is refilled by recvPacket.
					StringBuilder sb = new StringBuilder();
					MoaResult result = new MoaResult();
					// Loops until stop() clears running or a later start() replaces this thread.
					// Each pass waits for one packet, and a nonzero return is skipped without logging.
					while (running && thread == Thread.currentThread()) {
						if (sb.length() > 0) {
							sb.delete(0, sb.length());
						}

						int ret = NetworkSender.recvPacket(result);

						if (ret == 0) {

							boolean isLocal = result.isLocal;
							int localOper = result.localOperType;

							int tunnel = result.tunnel;
							LogTest.logResult(TAG, ret, result.isLocal, result.localOperType);
							sb.append(String.format("isLocal = %s,localOper = %d, tunnel = %d", isLocal,
									localOper, tunnel));

							// localOper 0 on a local packet is a connect event: a waiting
							// ConnectManager gets tunnel event 0, otherwise a relogin runs only
							// when a non-empty ticket exists.
							if (isLocal && localOper == 0) {
								ConnectManager cm = ConnectManager.getInstance();
								if (cm.isConnectWaiting()) {
									sb.append("ConnectManagement.mIsConnectWaiting = true");
									cm.onTunnelEvent(tunnel, 0);
									if (connectHelper.getState() != ConnectState.MOA_CONNECTED_SUCCESS) {
										connectHelper.reconnect();
									}
								} else {
									if (connectHelper.getState() != ConnectState.MOA_CONNECTED_SUCCESS) {
										connectHelper.reconnect();
									}
									byte[] t = ServerClock.getTicket();
									if (t != null && t.length > 0) {
										refreshLogin();
									}
								}
								// A packet carrying the same localOper is sent back after the
								// event is handled, in both branches.
								NetworkSender.sendPacket((short) 0, 0, null, null, 0, localOper);
							} else if (isLocal && localOper == 1) {
								// 断开连接
								ConnectManager cm = ConnectManager.getInstance();
								if (cm.isConnectWaiting()) {
									cm.onTunnelEvent(tunnel, 1);
									FileServiceHolder.getInstance().getService().disconnectServer(tunnel);
								}

								// The recorder is marked disconnected only when the event's tunnel
								// is the current one; events for other tunnels leave it unchanged.
								if (ConnectManager.getInstance().getTunnel() == tunnel) {
									connectHelper.onDisconnected();
								}
							} else if (isLocal && localOper == 2) {
								// 关闭隧道
								ConnectManager cm = ConnectManager.getInstance();
								if (cm.isConnectWaiting()) {
									cm.onTunnelEvent(tunnel, 2);
									FileServiceHolder.getInstance().getService().disconnectServer(tunnel);
								}

								if (ConnectManager.getInstance().getTunnel() == tunnel) {
									connectHelper.onDisconnected();
								}
							} else {
								// Non-local packets: localOper 0 counts as received data for the
								// connection recorder.
								if (localOper == 0) {
									connectHelper.onDataReceived();
								}
								int operType = result.operType;
								ByteArrayInputStream objects = result.objectBytes;

								// available() on a ByteArrayInputStream is the remaining byte
								// count, so one read fills the array the Bundle needs.
								byte[] data = new byte[objects.available()];
								try {
									objects.read(data);
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Forwarding is asynchronous; the loop goes straight back to
								// receiving without waiting for processing.
								Message msg = handler.obtainMessage();
								Bundle b = new Bundle();
								b.putInt("operation_type", operType);
								b.putByteArray("data", data);
								msg.setData(b);
								handler.sendMessage(msg);
							}
							AppLogger.info(TAG, sb.toString());
						}
					}
					// quitSafely lets messages already queued finish before the sync looper stops.
					handlerThread.quitSafely();
				}
			}, "socket_thread");
		}

		// refCount moves from 0 to 1 only here; started is set even if thread.start() threw.
		if (!thread.isInterrupted() && refCount.get() == 0) {
			synchronized (this) {
				refCount.incrementAndGet();
			}
			if (!thread.isAlive()) {
				try {
					thread.start();
				} catch (Exception e) {
					AppLogger.info(TAG, Log.getStackTraceString(e));
				}
				started = true;
			}
		}
	}

	private void refreshLogin() {
		new LoginFailHandler().relogin();
	}

	/**
	 * 登录或重连后连接验证通过时调用：从本地的同步位置拉取离线期间的消息（直到没有新消息），同步对方的已读状态，
	 * 再重发没有发出去的消息
	 */
	public void onVerified() {
		// 登录时登录本身和随后的票据校验都会调用：上一次还在进行时不另起一次，由它结束后再拉取一遍（其间断线时它没能拉全）
		catchUpAgain.set(true);
		// Only the caller that flips catchingUp from false to true starts a worker; any other
		// caller returns, relying on the flag it set.
		if (!catchingUp.compareAndSet(false, true)) {
			return;
		}
		new BackgroundTask() {
			@Override
			public void doWork() {
				// The outer check runs after catchingUp is cleared. It catches a call that set
				// catchUpAgain after the inner loop ended but while catchingUp was still true,
				// which would otherwise be lost.
				do {
					try {
						while (catchUpAgain.getAndSet(false)) {
							catchUp();
						}
					} finally {
						catchingUp.set(false);
					}
				} while (catchUpAgain.get() && catchingUp.compareAndSet(false, true));
			}
		}.start();
	}

	private void catchUp() {
		final SyncMessageCallback callback = new SyncMessageCallback();
		// Missing contacts are stored before callback handles the messages from the same result.
		ResultCallback saver = new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (!result.isError && result.data != null) {
					fetchContacts((SyncAllResult) result.data);
				}
				callback.onResult(result);
			}
		};
		// Starts at -1 so the first round always runs when the computed position is 0 or more.
		long position = -1;
		do {
			GroupSyncStatusUpdater updater = new GroupSyncStatusUpdater();
			ImSyncRequest request = new ImSyncRequest();
			request.userMsgId = updater.getSyncId();
			request.groupInfos = updater.buildSyncList(null);
			// Position is userMsgId plus every group's inMsgId, for example 100 + 5 + 7 = 112; if
			// the next round computes 112 again, the loop stops.
			long next = request.userMsgId;
			for (ImSyncRequest.ImGroupSyncInfo info : request.groupInfos) {
				next += info.inMsgId;
			}
			// 同步位置没有前进（消息没能保存）时不再拉取
			if (next <= position) {
				break;
			}
			position = next;
			// Cleared before each request; the loop repeats only if it is true again after the
			// request.
			callback.hasMore = false;
			try {
				ImProtobufNet.syncAllMessages(request, saver);
			} catch (IOException e) {
				AppLogger.info(TAG, Log.getStackTraceString(e));
			}
			callback.clearPendingMessages();
		} while (callback.hasMore);
		// Runs after the loop ends by either exit, including when the request threw IOException.
		MoaApplication.getInstance().sendBroadcast(new Intent(BroadcastActions.ALERT_HANDLE_IM_END));
		new ReadStatusSyncer().syncReadStatus();
		MessageAutoResender.getInstance().startLoading();
	}

	/**
	 * 本地没有的收发人先存进通讯录：保存消息的事务里再补取联系人，会与同时写通讯录的线程互相等待
	 */
	private static void fetchContacts(SyncAllResult data) {
		// Collects server ids of senders and, for user messages, recipients that are not found
		// locally; the HashSet removes duplicates, and syncContacts is called even when the set is
		// empty.
		List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
		if (data.userMessages != null) {
			messages.addAll(data.userMessages);
		}
		if (data.groupMessages != null) {
			messages.addAll(data.groupMessages);
		}
		Set<Long> pids = new HashSet<Long>();
		for (IMBaseChatMessage m : messages) {
			Contact to = m instanceof IMUserChatMessage ? ((IMUserChatMessage) m).to : null;
			for (Contact c : new Contact[] { m.from, to }) {
				if (c != null && ContactService.getContact(c.serverId) == null) {
					pids.add(c.serverId);
				}
			}
		}
		ContactService.syncContacts(pids);
	}

	/**
	 * 停止线程
	 */
	public void stop() {
		if (refCount.get() == 0) {
			// 已经停止了的线程不再重复停止
			return;
		} else if (refCount.get() == 1) {
			synchronized (this) {
				refCount.decrementAndGet();
			}
		}
		// Clearing running ends the loop at its next check, after the current recvPacket returns.
		running = false;
		if (thread != null && !thread.isInterrupted()) {
			thread.interrupt();
		}
		started = false;
	}

	public Thread getThread() {
		return this.thread;
	}

}
