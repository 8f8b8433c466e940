/*
 * Syncs join applications with the server and applies accept or reject decisions, keeping the
 * local ApplyDao table and its SyncVersionDao version up to date. Every network call is made from
 * a new Thread, so callbacks arrive off the caller's thread. Results are passed back to the caller
 * through ResultCallback.CallbackResult. A successful result carries the application `list`, and a
 * failed one carries `isError` and `errorCode`.
 */
package com.garsadex.pocket.roster.service;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.db.version.SyncVersionDao;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SetJoinApplyReq;
import com.garsadex.pocket.roster.db.ApplyDao;
import com.garsadex.pocket.roster.net.JoinApplyNetService;
import com.garsadex.pocket.roster.net.JoinApplySyncResult;
import com.garsadex.pocket.roster.pojo.Apply;
import com.garsadex.pocket.roster.pojo.ApplyStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JoinApplyService {

	static final String TAG = JoinApplyService.class.getSimpleName();

	/**
	 * 同步加入申请：服务器版本与本地版本一致时返回本地数据，
	 * 否则返回服务器数据并保存到本地
	 * */
	public void syncJoinApplies(final ResultCallback callback) {
		// A null callback returns without doing any work.
		if (callback == null) {
			return;
		}
		try {
			long localVersion = SyncVersionDao.getVersion(new Apply());
			// Negative or zero local versions are sent as 0.
			final long version = localVersion > 0 ? localVersion : 0;
			new Thread(new Runnable() {

				@Override
				public void run() {
					JoinApplyNetService.syncApplies(version, new ResultCallback() {

						@Override
						public <T> void onResult(CallbackResult<T> result) {
							if (result == null) {
								CallbackResult<Apply> applyResult = new CallbackResult<Apply>();
								applyResult.isError = true;
								callback.onResult(applyResult);
							} else {
								if (!result.isError) {
									JoinApplySyncResult syncResult = (JoinApplySyncResult) result.data;
									if (syncResult != null) {
										// When the server reports the same version as the local
										// one, the list is read from ApplyDao rather than taken
										// from the server result.
										if (version == syncResult.version) {
											try {
												List<Apply> list = ApplyDao.getInstance().queryAll();
												CallbackResult<Apply> applyResult = new CallbackResult<Apply>();
												applyResult.list = list;
												callback.onResult(applyResult);
											} catch (SQLException e) {
												e.printStackTrace();
												CallbackResult<Apply> applyResult = new CallbackResult<Apply>();
												applyResult.isError = true;
												callback.onResult(applyResult);
											}
										} else {
											List<Apply> list = syncResult.applies;
											CallbackResult<Apply> applyResult = new CallbackResult<Apply>();
											applyResult.list = list;
											// The server list goes to the callback before it is
											// saved. If a save fails, the loop stops and the
											// version is not updated, so the next sync sends the
											// old version and fetches the list again.
											callback.onResult(applyResult);
											if (list != null) {
												for (Apply apply : list) {
													try {
														ApplyDao.getInstance().save(apply);
													} catch (SQLException e) {
														e.printStackTrace();
														return;
													}
												}
												try {
													// The version is narrowed to int when saved, and it
													// is saved only after every application has been
													// saved.
													SyncVersionDao.saveVersion(new Apply(), (int) syncResult.version);
												} catch (SQLException e) {
													e.printStackTrace();
												}
											}
										}
									}
								} else {
									CallbackResult<Apply> applyResult = new CallbackResult<Apply>();
									applyResult.isError = true;
									applyResult.errorCode = result.errorCode;
									callback.onResult(applyResult);
								}
							}
						}
					});
				}
			}).start();
		} catch (SQLException e) {
			e.printStackTrace();
			// The error is delivered on a new thread, so the callback arrives off the caller's
			// thread here too, as it does on the network path.
			new Thread(new Runnable() {

				@Override
				public void run() {
					ResultCallback.CallbackResult<Apply> applyResult = new ResultCallback.CallbackResult<Apply>();
					applyResult.isError = true;
					callback.onResult(applyResult);
				}
			}).start();
		}
	}

	/**
	 * 处理加入申请，成功后更新本地申请状态
	 * 
	 * @param applyID
	 *            申请消息ID
	 * @param status
	 *            申请状态
	 * */
	public void updateApplyStatus(final long applyID, final ApplyStatus status, final ResultCallback callback) {
		// Invalid arguments return silently, and the callback is never invoked.
		if (applyID <= 0 || status == null || callback == null) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Long> applyIDs = new ArrayList<Long>();
				applyIDs.add(applyID);
				PB_SetJoinApplyReq.PB_Action action;
				if (status == ApplyStatus.ACCEPT) {
					action = PB_SetJoinApplyReq.PB_Action.ACCEPT;
				} else if (status == ApplyStatus.REJECT) {
					action = PB_SetJoinApplyReq.PB_Action.REJECT;
				} else {
					// Statuses other than ACCEPT and REJECT log and return, and the callback is
					// not invoked.
					AppLogger.log(TAG, "illegual Applystatus arguments");
					return;
				}
				JoinApplyNetService.setJoinApply(applyIDs, action, new ResultCallback() {

					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result == null) {
							callback.onResult(result);
						} else {
							if (result.isError) {// 如果出错
								callback.onResult(result);
							} else {// 如果申请成功
								try {
									// After the server accepts the change, the local row is
									// updated if it exists. A database failure is only printed,
									// and the caller still receives the server's success result.
									Apply apply = ApplyDao.getInstance().queryById(applyID);
									if (apply != null) {
										apply.applyStatus = status;
										ApplyDao.getInstance().save(apply);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
								callback.onResult(result);
							}
						}
					}
				});
			}
		}).start();
	}

}
