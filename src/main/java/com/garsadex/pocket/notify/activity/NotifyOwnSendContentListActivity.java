/*
 * Shows the notifications the user has sent. The list fills from local storage and the server,
 * pages older entries on pull-up, and offers cancel, resend, delete, edit or revoke-and-edit for
 * items whose send did not succeed. Load callbacks check whether the activity is finishing and
 * post every view change through runOnUiThread. The adapter, the pull-to-refresh view and the
 * static lastUpdateTime are shared by all paths: checkWritePrivilege stamps the time after a
 * successful load, and load errors reset it to zero. Once items are shown, refreshNotifies
 * archives them on a worker thread and patches each row's status, time and counts.
 */
package com.garsadex.pocket.notify.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.notify.net.NotifyNetItem;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.callback.FileSendCallback;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.service.FileNetResult;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.filenet.service.FileNetStatus;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NotifyOwnSendContentListActivity extends BaseNotifyContentListActivity {
   protected static final String TAG = NotifyOwnSendContentListActivity.class.getSimpleName();
	/**
	 * Guards pull-up so only one older-range request runs at a time. It is cleared on error, on a
	 * non-empty local page, on an empty local page while offline, and on the network result. An
	 * empty local page while online leaves it set until a later result clears it.
	 */
	private boolean loadingMore = false;
	/**
	 * Static, so every instance shares it; zero means no successful sync and is what
	 * getLastSyncTime then reports.
	 */
	public static long lastUpdateTime = 0;//保存上一次统一更新的时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setCenterTextResource(R.string.look_notify_ownsend);
		titleBar.hideRightView();
		titleBar.setLeftClickListener(0, this);
		listView.setAdapter(adapter);
		// onNewIntent repeats this call, so a reused instance reloads as well.
		onLoadMoreClick();
	}

	@Override
	protected void refreshFromServer() {
		// Asks for one page with -1 as the timeline, where pull-up passes the oldest shown time
		// instead.
		onRemoteChanged(pageCount);
	}

	@Override
	protected void onRemoteChanged(int limit) {
		// The same callback can be called once per source, LOCALE or NET, and each branch checks
		// result.source.
		loadNotifyRangeAfter(-1, limit, new DataCallback() {
			@Override
			public <T> void onResult(DataCallback.DataResult<T> result) {
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				if (result.isError == true) {// 出错了
					// Only network errors are handled; a local error changes nothing here.
					if (result.source == DataCallback.ResultSource.NET) {// 走的网络。或者本地已经加载啦。
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// With nothing shown, the touch-to-load view appears and
								// lastUpdateTime drops to zero. With rows already shown, they are
								// kept and only the spinner and dialog are closed.
								if (adapter.getCount() == 0) {
									pullListView.onPullDownRefreshComplete();
									touchToLoadView.setVisibility(View.VISIBLE);
									dismissLoadingDialog();
									lastUpdateTime = 0;

								} else {
									// 走的是本地的
									dismissLoadingDialog();
									pullListView.onPullDownRefreshComplete();
								}
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							List items = (List) result.data;
							if (items != null) {
								// A short page means nothing older remains. For example, pageCount
								// 20 and 12 items disables pull-load, while 20 items keeps it
								// enabled.
								if (items.size() < pageCount) {
									// 不足一页
									pullListView.setPullLoadEnabled(false);
								} else {
									pullListView.setPullLoadEnabled(true);
								}
								// setItems replaces the whole list, so a network page overwrites
								// the local one.
								adapter.setItems(items);
							}
							// A non-empty local page counts as a sync, but an empty one keeps the
							// loading dialog up for the network result. A network page is always
							// stamped and then archived with fromNet true, so the refresh check is
							// skipped.
							if (result.source == DataCallback.ResultSource.LOCALE) {
								if (items != null && items.size() > 0) {
									checkWritePrivilege();
								} else {
									showLoading("");//消息列表为空
								}
							} else if (result.source == DataCallback.ResultSource.NET) {
								checkWritePrivilege();
								refreshNotifies(true);
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	protected long getLastSyncTime(){
		return lastUpdateTime;
	}
	
	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		// Shows the no-sent-notices text when the adapter has no items, and hides it otherwise.
		if (adapter.getItems() == null || adapter.getItems().size() == 0) {
			TextView txtNoNotice = (TextView) findViewById(R.id.notice_no_new_tips);
			txtNoNotice.setText(R.string.notice_no_sent);
			txtNoNotice.setVisibility(View.VISIBLE);
		} else {
			TextView txtNoNotice = (TextView) findViewById(R.id.notice_no_new_tips);
			txtNoNotice.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void loadFromLocal() {

		// Reads one page from local storage through ResultCallback, whose result carries no
		// source, so every success is treated alike.
		loadNotifyPageAfter(-1, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				if (result.isError == true) {// 出错了
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pullListView.onPullDownRefreshComplete();
							touchToLoadView.setVisibility(View.VISIBLE);
							lastUpdateTime = 0;
							dismissLoadingDialog();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							List items = (List) result.data;
							if (items != null) {
								if (items.size() < pageCount) {
									// 不足一页
									pullListView.setScrollLoadEnabled(false);
								} else {
									pullListView.setScrollLoadEnabled(false);
								}
								adapter.setItems(items);
								// Passing false means the archive pass runs only when
								// DataRefreshHelper reports a refresh is due.
								refreshNotifies(false);
							}

							// Runs even when the data is null, so the dialog and spinner still
							// close and the empty-state text is updated.
							checkWritePrivilege();
						}
					});
				}
			}

		});
	}

	/**
	 * Finishes any load. It hides the dialog, stamps both the pull-down label and lastUpdateTime
	 * with the current time, stops the spinner and updates the empty-state view. It posts itself
	 * to the UI thread, so it can be called from any thread.
	 */
	private void checkWritePrivilege() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				dismissLoadingDialog();
				pullListView.setLastUpdatedLabel(DateUtils.formatTime(System.currentTimeMillis(), false));
				lastUpdateTime = System.currentTimeMillis();
				pullListView.onPullDownRefreshComplete();
				onDataChanged();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_title_left:
				// Calls super.finish() directly, so the overridden finish below does not start
				// NotifyContentListActivity a second time.
				Intent it = new Intent(this, NotifyContentListActivity.class);
				startActivity(it);
				super.finish();
				break;

			default:
				super.onClick(view);
				break;
		}
	}

	@Override
	public void finish() {
		// Every finish through this override opens NotifyContentListActivity, so leaving this
		// screen returns to that list.
		super.finish();
		Intent it = new Intent(this, NotifyContentListActivity.class);
		startActivity(it);
	}

	// 创建了下一个页面，回调啦
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// Contacts returned under "receiver" are passed to the editor as "target_contact", with request
		// code 4097.
		case 1004:
			// 返回成功了.【选择联系人发布消息】
			ArrayList contacts = data.getExtras().getParcelableArrayList("receiver");

			Intent it = new Intent(this, NotifyNewAndEditActivity.class);
			it.putParcelableArrayListExtra("target_contact", contacts);
			startActivityForResult(it, 4097);

			break;
		default:
			break;
		}
	}

	/** 上拉刷新. */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		super.onPullUpToRefresh(refreshView);
		if (!loadingMore) {
			loadingMore = true;
			// The oldest shown time is the timeline, so the new range continues past the end of
			// the current list.
			long timeline = adapter.getOldestTime();
			AppLogger.info(TAG, "onScrollStateChanged");
			loadNotifyRangeAfter(timeline, pageCount, new DataCallback() {
				@Override
				public <T> void onResult(DataCallback.DataResult<T> result) {

					if (result.isError == true) {// 去掉蒙版

						// Cleared before the finishing check, so a later pull-up can start even if
						// this activity is closing.
						loadingMore = false;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pullListView.onPullUpRefreshComplete();

							}
						});
						return;
					}
					if (isFinishing())
						return;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							List items = (List) result.data;

							if (items != null) {
								AppLogger.info(TAG, "notify number is " + items.size());
								if (result.source == DataCallback.ResultSource.LOCALE) {// 从本地来的
									// 更新页
									currentPage =adapter.getCount();
									// Offline with no local rows left, no further result can add
									// anything, so loading stops here.
									if (items.size() == 0 && !NetChangeReciver.isNetworkAvailable()) {// 无网络状态下，此时本地已经加载完毕，没有必要再从网络加载
										pullListView.onPullUpRefreshComplete();
										loadingMore = false;
										pullListView.setScrollLoadEnabled(false);
										return;
									}
									
									if (items.size() > 0) {
										adapter.appendItems(items);
										pullListView.onPullUpRefreshComplete();
										loadingMore = false;
										if (items.size() < pageCount) {
											// 不足一页
											pullListView.setScrollLoadEnabled(false);
										} else {
											pullListView.setScrollLoadEnabled(false);
										}
									}
								} else if (result.source == DataCallback.ResultSource.NET) {
									loadingMore = false;
									pullListView.onPullUpRefreshComplete();

									adapter.setItemsFrom(currentPage, items);

									if (items.size() < pageCount) {
										// 不足一页
										pullListView.setScrollLoadEnabled(false);
									} else {
										pullListView.setScrollLoadEnabled(false);
									}
                                      
									// Archives the whole dataList, not only the newly fetched
									// range.
									refreshNotifies(true);
								}
							}
						}

					});
				}
			});
		}
	}


	@Override
	protected  void refreshNotifies(final boolean fromNet) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!  fromNet && !new DataRefreshHelper().needRefresh()) {
					return;
				}
				archiveNotifies(adapter.dataList, new ResultCallback() {
					@Override
					public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
						// Archive errors are dropped without any message, and the rows keep their
						// old values.
						if (isFinishing()||result.isError) {
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List data = (List) result.data;
								if (data != null && data.size() > 0) {
									// Each archived item updates the matching row by id with the
									// new status and time, and its read and reply counts.
									for (NotifyNetItem netItem : (List<NotifyNetItem>) data) {
										adapter.refreshItem(netItem.id, netItem.status, netItem.time);
										adapter.updateCounts(netItem.id, netItem.readNum, netItem.replyNum);
									}
								}
							}
						});
					}
				});

			}
		}).start();
	}

	@Override
	protected  void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onLoadMoreClick();
	}
	
	
	@Override
	protected void onResume() {
		 // Set before super.onResume() so the value is in place while the base class resumes.
		 pendingTitle=NotifyOwnSendContentListActivity.class.getSimpleName();
	  	super.onResume();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 is ignored, and header views are subtracted before dataList is indexed.
		if (position > 0) {
			Intent it = new Intent();
			position -= listView.getHeaderViewsCount();
			if (adapter.dataList != null) {
				if (position < adapter.dataList.size()) {
					final NotifyItem item = adapter.dataList.get(position);
					// A null or SUCCESS status opens the content view; any other status shows an
					// operation dialog.
					if (item.getSendStatus() == null || item.getSendStatus() == SendStatus.SUCCESS) {
						IntentLauncher.NotifyNavigator.openNotifyContentForResult(this, 4098, item.getServerId(), getClass().getSimpleName(), true);
					} else {
						// The clicked row is highlighted while the dialog is open and returned to
						// white when it is dismissed.
						final View selectView = listView.getChildAt(position - listView.getFirstVisiblePosition()+1);
						selectView.setBackgroundColor(getResources().getColor(R.color.divider_color));
						String[] labels = null;
						// Labels depend on status and server id. SENDING offers cancel. FAILURE
						// with no server id offers resend, edit and delete. FAILURE with a server
						// id offers resend, revoke-and-edit and edit.
						if (item.getSendStatus() == SendStatus.SENDING) {
							labels = new String[] { getString(R.string.cancel_send) };
						} else if(item.getSendStatus() == SendStatus.FAILURE&&item.getServerId()<=0) {
							labels = new String[] { getString(R.string.send_again), getString(R.string.edit_again),
									getString(R.string.delete) };
						}else if (item.getSendStatus() == SendStatus.FAILURE&& item.getServerId()>0){
							labels = new String[] { getString(R.string.send_again),getString(R.string.reverse_edit), getString(R.string.edit_again) };
						}
				    	
						MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.operation, labels,
								new MoaSelectDialog.OnItemSelectListener() {

									@Override
									public void onItemSelected(int mItem, String mValue) {
										// Choices are matched by label text, not by index, so
										// label order in each array does not matter.
										if (getString(R.string.cancel_send).equals(mValue)) {
											cancelSend(item);
										} else if (getString(R.string.delete).equals(mValue)) {
											deleteNotification(item);
										} else if (getString(R.string.send_again).equals(mValue)) {
											resend(item);
										} else if (getString(R.string.edit_again).equals(mValue)) {
											//重新编辑
											IntentLauncher.NotifyNavigator.openNotifyEditById(NotifyOwnSendContentListActivity.this, item.getLocalId());
										} else if (getString(R.string.reverse_edit).equals(mValue)){
											//撤回后编辑
											reverseEdit(item);
										}
									}
								});

						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								selectView.setBackgroundColor(getResources().getColor(R.color.white));								
							}
						});
						dialog.setCancelable(true);
						dialog.show();
					}
				}
			}

		}
	}
	
	/** ------ 取消发送 --------- */
	private void cancelSend(NotifyItem item) {
		SendStatus status = item.getSendStatus();
		// Only unfinished sends can be cancelled; null or SUCCESS just shows a toast.
		if (status == null || status == SendStatus.SUCCESS) {
			Toast.makeText(this, R.string.cancel_send_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		// 改为失败
		status = SendStatus.FAILURE;
		// The stored status becomes FAILURE before the upload is cancelled, so the row can be
		// resent or edited afterwards.
		updateSendStatus(item.getLocalId(), status);

		// 取消任务
		FileNetRequest request = new FileNetRequest();
		// The task key is the local id cast to int with type NOTIFICATION, the same key resend
		// registers its callback under.
		request.id = (int) item.getLocalId();
		request.type = FileNetRequest.FileSendType.NOTIFICATION;
		FileNetService.getInstance().cancel(request);
	}

	/** ------ 删除本地通知 --------- */
	private void deleteNotification(final NotifyItem item) {
		MoaAlertDialog dlg = new MoaAlertDialog(this);
		dlg.setMessage(getString(R.string.comfirm_dele_notify));
		dlg.setPositiveText(getString(R.string.yes));
		dlg.setNegativeText(getString(R.string.no));
		dlg.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// deleteById returns the number of rows deleted, and the row leaves the
					// adapter only when it is above zero. On SQLException the stack trace is
					// printed and the row stays.
					int r = NotifyDao.INSTANCE.deleteById((int) item.getLocalId());
					if (r > 0) {
						adapter.removeItem(item);

					} else {
						AppLogger.info(TAG, "delete notification error！");
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		});
		dlg.show();
	}
	
	/** ------ 重新发送 --------- */
	private void resend(final NotifyItem item) {
		try {
			// Status is set to SENDING first. If the network is down, it is set back to FAILURE
			// and the method returns before any callback or upload.
			updateSendStatus(item.getLocalId(), SendStatus.SENDING);
			final Notification notification = new NotifyDao().queryById(item.getLocalId());
			if (notification != null) {
				notification.setSendStatus(SendStatus.SENDING);
				final FileNetRequest request = new FileNetRequest();
				request.id = (int) item.getLocalId();
				request.type = FileNetRequest.FileSendType.NOTIFICATION;

				if (!NetChangeReciver.isNetworkAvailable()) {
					updateSendStatus(item.getLocalId(), SendStatus.FAILURE);
					return;
				}
				// Registered under the same request key before upload starts. On SUCCESS the row
				// is rebuilt from the stored notification. On FAILED only its server id and
				// FAILURE status are set. If the read throws, the row falls back to FAILURE.
				FileNetService.getInstance().registerCallback(request, new FileSendCallback() {

					@Override
					public void onResult(Object result) {
						if (result instanceof FileNetResult.FileNetResultItem) {
							FileNetResult.FileNetResultItem resultItem = (FileNetResult.FileNetResultItem) result;
							if (resultItem != null) {
								FileNetStatus status = resultItem.status;
								if (status == FileNetStatus.SUCCESS) {
									try {
										Notification noti = new NotifyDao().queryById(request.id);
										if (noti != null) {
											adapter.updateItem(NotifyItem.Factory.fromNotification(noti));
										}
									} catch (SQLException e) {
										e.printStackTrace();
										adapter.updateStatus(request.id, SendStatus.FAILURE);
									}

								} else if (status == FileNetStatus.FAILED) {
									try {
										Notification noti = new NotifyDao().queryById(request.id);
										if (noti != null) {
											adapter.updateStatus(request.id, noti.getServerId(), SendStatus.FAILURE);
										}
									} catch (SQLException e) {
										e.printStackTrace();
										adapter.updateStatus(request.id, SendStatus.FAILURE);
									}
								}
							}
						}
					}
				});

				// 从新提交图片
				RichTextParser parser = new RichTextParser();
				// Only images whose cached file still exists are re-sent. LinkedHashSet keeps
				// their content order and drops entries equal under FileInfo's equality.
				List<RichTextParser.Part> parts = parser.extractImages(notification.getContent());
				Set<FileInfo> fileInfos = new LinkedHashSet<FileInfo>();
				if (parts != null) {
					for (RichTextParser.Part part : parts) {
						FileInfo info = new FileInfo();
						File file = ImageLoader.getCacheFile(PictureInfo.Type.IMAGE, part.key);
						if (file.exists()) {
							info.fileKey = part.key;
							info.filePath = file.getPath();
							info.size = part.size;
							info.fileName = part.name;
							info.fileType = 1;
							fileInfos.add(info);
						}
					}
				}
				// Runs even when no image files were found, with an empty set.
				FileNetService.getInstance().upload(fileInfos, notification);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/** ------ 撤回重新编辑 --------- */
	private void reverseEdit(final NotifyItem item) {
		// The loading dialog stays up until the revoke callback. An error shows the message for
		// result.errorCode, while success reloads the first page and opens the editor by server
		// id.
		showLoading(R.string.reversing_edit);
		// On success the list is reloaded from the server before the loading dialog is hidden,
		// and the revoked notification opens in the editor.
		new NotifyService().revokeNotify(item.getServerId(), new ResultCallback() {
			
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
						if (result.isError) {
							dismissLoadingDialog();
							new ErrorHandler().showError(NotifyOwnSendContentListActivity.this, result.errorCode);
						} else {
							refreshFromServer();
							dismissLoadingDialog();
							IntentLauncher.NotifyNavigator.openNotifyEdit(NotifyOwnSendContentListActivity.this, item.getServerId());
						}
					
			}
		});
	}
}
