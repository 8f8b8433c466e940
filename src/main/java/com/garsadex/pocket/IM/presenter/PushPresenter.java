/*
 * Turns new-message push on or off for one conversation by sending a JSON body under
 * PUSH_SET_SESSION. For a contact, attachWindow finds the switch and init shows the saved
 * preference. Each toggle sends the change from a new thread, then saves it or reverts the switch.
 * For a group, setGroupPush sends gid, enable and time, and on success stores the new notify type
 * in the group. Both paths go through send, which parses the reply into a CommonResult.
 */
package com.garsadex.pocket.IM.presenter;

import android.app.Activity;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.net.CommonResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.utils.StreamUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * 会话的新消息推送开关（PUSH_SET_SESSION）：群组的开关随群组保存（Group.reciverMsg），联系人或公众号的
 * 开关由界面上的开关控件（R.id.switch_push）切换，保存在偏好设置中
 */
public class PushPresenter {

	private static final String TAG = "PushPresenter";
	private static final short MODULE = 20;

	private Activity activity;
	/**
	 * Contact pid whose setting this presenter shows; with the no-argument constructor it is 0 and
	 * activity is null.
	 */
	private long pid;
	private CompoundButton pushSwitch;

	public PushPresenter() {
	}

	public PushPresenter(Activity activity, long pid) {
		this.activity = activity;
		this.pid = pid;
	}

	public void attachWindow(Window window) {
		pushSwitch = (CompoundButton) window.findViewById(R.id.switch_push);
	}

	public CompoundButton getPushSwitch() {
		return pushSwitch;
	}

	private static String prefKey(long pid) {
		// One preference per contact: for example, pid 42 gives "session_push_42".
		return "session_push_" + pid;
	}

	/**
	 * 显示联系人当前的开关状态，用户切换时通知服务端，失败时恢复原状
	 */
	public void init() {
		if (pushSwitch == null) {
			return;
		}
		boolean enabled = MoaApplication.getInstance().getPreferences().getBooleanOrDefault(prefKey(pid), true);
		pushSwitch.setChecked(enabled);
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton button, final boolean checked) {
				new Thread() {
					@Override
					public void run() {
						setSessionPush(pid, 0, checked, new ResultCallback() {
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								if (!result.isError) {
									// The preference changes only after the server accepts, so it
									// holds the last state the server accepted.
									MoaApplication.getInstance().getPreferences().saveBoolean(prefKey(pid), checked);
									return;
								}
								// Without an activity, the failure is not shown and the switch
								// keeps its new position.
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Dropping the listener first keeps the revert from
											// firing another request; init then re-reads the
											// unchanged preference and attaches a fresh listener.
											button.setOnCheckedChangeListener(null);
											button.setChecked(!checked);
											init();
											Toast.makeText(activity, R.string.push_setting_failed, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * 设置群组的新消息推送（type 为 PUSH 时推送），time 为修改时间。成功后保存群组；在后台线程执行，
	 * 结果在后台线程回调
	 */
	public void setGroupPush(final Group group, final long time, final ContactGroup.GroupNotifyType type,
			final ResultCallback callback) {
		new Thread() {
			@Override
			public void run() {
				JsonObject body = new JsonObject();
				body.addProperty("gid", group.serverId);
				// Only PUSH enables push; every other notify type sends false.
				body.addProperty("enable", type == ContactGroup.GroupNotifyType.PUSH);
				body.addProperty("time", time);
				send(body, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (!result.isError) {
							// The group changes in memory and in the database only after success;
							// a database error is logged, and the caller still receives the
							// success result.
							group.reciverMsg = type;
							try {
								GroupManager.dao.saveGroup(group);
							} catch (SQLException e) {
								AppLogger.log(TAG, e);
							}
						}
						if (callback != null) {
							callback.onResult(result);
						}
					}
				});
			}
		}.start();
	}

	private static void setSessionPush(long pid, long gid, boolean enable, ResultCallback callback) {
		JsonObject body = new JsonObject();
		// A positive gid selects a group, otherwise pid is sent; the only caller here passes 0, so
		// the pid branch runs.
		if (gid > 0) {
			body.addProperty("gid", gid);
		} else {
			body.addProperty("pid", pid);
		}
		body.addProperty("enable", enable);
		send(body, callback);
	}

	private static void send(JsonObject body, ResultCallback callback) {
		// The body is sent as the UTF-8 bytes of the JSON text, captured once for buildBody.
		final byte[] bytes = body.toString().getBytes(Charset.forName("UTF-8"));
		ProtoRequest request = new ProtoRequest() {
			@Override
			public byte[] buildBody() {
				return bytes;
			}

			@Override
			public void parseResponse(ByteArrayInputStream in, ResultCallback cb) throws IOException {
				CommonResult result;
				try {
					result = new Gson().fromJson(StreamUtils.readString(in, "UTF-8"), CommonResult.class);
				} catch (JsonSyntaxException e) {
					result = null;
				}
				// A reply that is unparseable or empty is reported as an invalid response, and a
				// result other than 1 as an invalid-parameter error. Only a result of 1 is
				// success, and it carries the CommonResult.
				if (result == null) {
					CallbackUtils.invalidResponseCallback(cb);
				} else if (result.result != 1) {
					CallbackUtils.errorCallback(cb, CallbackUtils.CODE_INVALID_PARAM);
				} else {
					CallbackUtils.successCallback(cb, result);
				}
			}
		};
		request.setVersion((short) 0x8);
		request.send(MODULE, ActionCodes.PUSH_SET_SESSION, callback);
	}
}
