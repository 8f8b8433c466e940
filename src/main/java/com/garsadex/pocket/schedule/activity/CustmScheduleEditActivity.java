/*
 * Edits an existing customer schedule: it reads the schedule by server id from the local database
 * on a background task, fills the form, then loads the linked customer and the participant
 * contacts. The form is filled only when both the schedule has loaded and the repeat fragment's
 * view is ready, whichever comes last, so either onPostExecute or onRepeatFragmentReady performs
 * the fill. A relateModule of 2 selects the old repeat fragment, otherwise the new one, and
 * fillSchedule casts repeatFragment to match. Back and submit compare the form with the values
 * captured during the fill; an unchanged form just closes. Delete and update results return
 * through callbacks and are handled on the UI thread.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.fragment.NewRepeatFragment;
import com.garsadex.pocket.schedule.fragment.OldRepeatFragment;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 编辑客户日程
 */
public class CustmScheduleEditActivity extends CustmScheduleBaseEditActivity {
	/**
	 * Read from the intent in parseIntent; defaults to 0 when the extra is absent, which
	 * checkIntentData rejects.
	 */
	private long scheduleSid;
	private Schedule schedule;
	/**
	 * Set only after a successful load; onRepeatFragmentReady reads it to decide whether it must
	 * do the fill that onPostExecute could not.
	 */
	private boolean scheduleLoaded;

	/**
	 * Stays empty until fillSchedule runs, so any text typed before the load finishes counts as a
	 * change.
	 */
	private String originalText = "";
	/**
	 * Set only by checkRelateModule and never reset to false.
	 */
	private boolean relatedToCustomer = false;
	
	private AsyncTaskHandle<Long, Void, Schedule> scheduleLoader;
	private AsyncTaskHandle<List<Long>, Void, List<Contact>> contactLoader;
	
	/**
	 * Must be settled before initRepeatFragment runs, because fillSchedule casts repeatFragment to
	 * the old or new fragment type based on this value.
	 */
	@Override
	protected boolean isOldRepeatMode() {
		return relatedToCustomer;
	}
	
	@Override
	public void finish() {
		// Null checks cover loaders that were never started, for example when the intent had no
		// schedule id.
		if(scheduleLoader != null) {
			scheduleLoader.cancel(true);
		}
		
		if(contactLoader != null) {
		    contactLoader.cancel(true);
		}
		
		super.finish();
	}
	
	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		this.scheduleSid = intent.getLongExtra("extra_schedule_sid", 0);
		return intent;
	}
	
	@Override
	protected boolean checkIntentData() {
		// The schedule id is checked only when the base checks pass; the invalid prompt is shown
		// only for an id of 0 or less.
		boolean sup = super.checkIntentData();
		if(sup) {
			if (scheduleSid <= 0) {
				// 日程不可见或不存在
				showInvalidPrompt(R.string.schedule_not_visible_or_exist);
			} else {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		contentView.setVisibility(View.VISIBLE);
		// 把焦点放到非文本上
		View root = findViewById(R.id.ll_root);
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
		root.requestFocus();
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		if(scheduleSid > 0) {
			loadSchedule();
		}
	}
	
	@Override
	protected int getTitleRes() {
		// 编辑日程
		return R.string.edit_schedule;
	}
	
	private void showDeleteDialog() {
		new MoaAlertDialog.Builder(this).setMessage(getString(R.string.delete_schedule_prompt))
				.setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no))
				.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A one-element id list is passed to syncSchedules; the callback may
						// arrive off the UI thread, hence runOnUiThread.
						showProgressDialogRes(null, R.string.deleting_now);
						List<Long> sids = new ArrayList<Long>();
						sids.add(scheduleSid);
						new ScheduleService().syncSchedules(sids, new ResultCallback() {

							@Override
							public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Skips all UI work if the page closed while the request
										// was running.
										if(isFinishing() || isActivityDestroyed()) {
											return;
										}
										dismissProgressDialog();
										
										if (result.isError) {
											ErrorHandler handler = new ErrorHandler();
											handler.showError(CustmScheduleEditActivity.this, result.errorCode);
										} else {
											// The page closes only on success; on error it stays
											// open and ErrorHandler shows the message for
											// errorCode.
											finish();
										}
									}
								});
								
							}
						});
					}
				}).show();
	}

	protected boolean isTextChanged() {
		// Compares trimmed current text with the text captured at fill time.
		return !reasonEdit.getTextTrim().equals(originalText);
	}

	@Override
	protected void showCustomerNotFound() {
		// 客户不可见或不存在
		showLoadError(R.string.customer_not_visible_or_not_exist, false);
	}
	
	private void checkRelateModule(Schedule schedule){
		if(schedule.relateModule == 2){
			relatedToCustomer = true;
		}
	}
	
	private void loadSchedule() {
		if(scheduleSid > 0) {
			scheduleLoader = new AsyncTaskHandle<Long, Void, Schedule>() {

				@Override
				protected Schedule doInBackground(Long... params) {
					Schedule schedule;
					try {
						// A SQLException becomes null, so a database failure and a missing row
						// both show the load-failed error.
						schedule = new ScheduleDaoImpl().findByServerId(params[0]);
					} catch (SQLException e) {
						e.printStackTrace();
						schedule = null;
					}
					return schedule;
				}

				@Override
				protected void onPostExecute(Schedule schedule) {
					super.onPostExecute(schedule);
					if(schedule == null) {
						showLoadError(R.string.load_schedule_failed, true);
					} else {
						// Order matters: relatedToCustomer must be set before initRepeatFragment,
						// and the schedule and scheduleLoaded must be stored before the readiness
						// check so that a fragment becoming ready later can still fill the form.
						checkRelateModule(schedule);
						initRepeatFragment();
						
						CustmScheduleEditActivity.this.schedule = schedule;
						customerServerId = schedule.relateServerId;
						scheduleLoaded = true;
						if(repeatFragment.isViewReady()) {
							
							fillSchedule(schedule);
						}
						
						// A customer id of 0 or less shows the not-found prompt instead of loading
						// the customer.
						if(customerServerId <= 0) {
							showCustomerNotFound();
						} else {
							loadCustomer();
						}
					}
				}
				
			};
			scheduleLoader.execute(scheduleSid);
		}
	}
	
	private void loadContacts(final List<Long> contactSids) {
		contactLoader = new AsyncTaskHandle<List<Long>,
				Void, List<Contact>>() {
			private List<Contact> loadedContacts;
			
			@Override
			protected List<Contact> doInBackground(List<Long>... params) {
				// The contacts come on a thread of their own; this waits for them. If the result
				// failed, null comes back and onPostExecute shows a toast.
				final CountDownLatch contactsDone = new CountDownLatch(1);
				// Wrapping the ids in a HashSet drops duplicate ids before the request.
				ContactService.getContactsByPids(new HashSet<Long>(params[0]), new ResultCallback() {
		            
		            @SuppressWarnings("unchecked")
                    @Override
		            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
		                // On error loadedContacts stays null, which onPostExecute reports; on
		                // success it is a list, empty if result.list is null, and contacts marked
		                // deleted are skipped.
		                if(!result.isError) {
		                    loadedContacts = new ArrayList<Contact>();
		                    
		                    List<T> contacts = result.list;
		                    if(contacts != null) {
		                        Contact tmp;
		                        for(T contact : contacts) {
		                            tmp = (Contact) contact;
		                            if(tmp.isDelete != IsDelete.YES) {
		                                loadedContacts.add(tmp);
		                            }
		                        }
		                    }
		                }
		                // Counts down whether or not the result is an error, so await returns once
		                // the callback has run.
		                contactsDone.countDown();
		            }
		        });
				try {
					contactsDone.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag; loadedContacts may still be null here, which is
					// then reported as a failure.
					Thread.currentThread().interrupt();
				}
				return loadedContacts;
			}

			@Override
			protected void onPostExecute(List<Contact> contacts) {
				super.onPostExecute(contacts);
				if(contacts == null) {
					showToastRes(R.string.load_schedule_staff_failed);
				} else {
					// Loaded contacts are added to the current selection, while the displayed
					// items are replaced by them.
					selectedContacts.addAll(contacts);
					contactItems.clear();
					contactItems.addAll(contacts);
					contactAdapter.refresh();
				}
			}
			
		};
		contactLoader.execute(contactSids);
	}
	
	@Override
    public void onRepeatFragmentReady() {
        super.onRepeatFragmentReady();
        // Covers the case where the schedule finished loading before the fragment view was ready.
        if(scheduleLoaded) {
            fillSchedule(schedule);
        }
    }
	
	/*
	 * 填充"编辑日程"页面数据
	 */
	private void fillSchedule(Schedule schedule) {
		// This local variable shadows the field; the field is updated only after the text has been
		// written to the editor.
		String originalText = extractText(schedule);
		reasonEdit.setText(originalText);
		reasonEdit.setSelection(reasonEdit.length());
		this.originalText = originalText;
		
		// 需要忽略掉秒和毫秒
		Calendar calendar = DateUtils.getCalendar();
		calendar.setTimeInMillis(schedule.remindTime);
		// For example, a reminder at 10:30:45.123 is shown as 10:30:00.000.
		DateUtils.clearFields(calendar, new int[]{Calendar.SECOND, Calendar.MILLISECOND});
		
		setRemindTime(calendar);
		addTravelTv.setBackup(addTravelTv.getExtra());
		
		// Throughout this method, a repeat type of 1 is treated as no repetition.
		RepeatSetting rs = getRepeatSetting(schedule.repeatType);
		
		if (isOldRepeatMode()) {
			OldRepeatFragment oldFragment = (OldRepeatFragment) repeatFragment;
			// For type 1 the never-repeat label is shown and the repeat controls are disabled.
			oldFragment.setRepeatText(rs.type == 1 ? getString(R.string.never_repeat) : rs.label);
			oldFragment.setRepeatSetting(rs);
			oldFragment.setOriginalRepeatSetting(rs);
			oldFragment.setRepeatEnabled(rs.type != 1);
		} else {
			NewRepeatFragment newRepeatFragment = (NewRepeatFragment) repeatFragment;
			//新日程周期
			newRepeatFragment.setRepeatType(RepeatTypeVo.findByType(this, schedule.repeatType));
			// The end-time flag is set only for a repeating schedule that has a stored end time.
			if(schedule.repeatEndTime != 0 && schedule.repeatType != 1){
			    newRepeatFragment.setHasEndTime(true);
			}

			newRepeatFragment.setRepeatFrequency(schedule.repeatFrequency);
			newRepeatFragment.setSelectedDays(new ArrayList<Integer>(schedule.repeatDays));
			newRepeatFragment.refreshModeValue();
			// Called after every setter, so later change checks count only the user's edits.
			newRepeatFragment.saveOriginalRepeat();
		}
		
		if (rs.type != 1 && isOldRepeatMode()) {
			// The stored frequency is passed minus one; a frequency of 2 passes 1.
			RepeatRule repeatRule = getRepeatRule(rs, schedule.repeatFrequency - 1);
			OldRepeatFragment oldFragment = (OldRepeatFragment) repeatFragment;
			oldFragment.setRuleText(repeatRule.toString());
			oldFragment.setRepeatRule(repeatRule);
			oldFragment.setOriginalRepeatRule(repeatRule);
		}

		String endTimeLabel = null;
		Long endTime;
		// An end time is applied only to a repeating schedule with a non-zero end; its label shows
		// only the date, in DateUtils' time zone.
		if (rs.type != 1 && schedule.repeatEndTime != 0) {
			Calendar endCalendar = DateUtils.getCalendar();
			endCalendar.setTimeInMillis(schedule.repeatEndTime);
			DateUtils.clearFields(endCalendar, new int[]{Calendar.SECOND, Calendar.MILLISECOND});
			endTime = endCalendar.getTimeInMillis();
			endTimeLabel = DateUtils.format(endTime, "yyyy-MM-dd", DateUtils.getTimeZone());
			repeatFragment.onEndTimeSelected(endTime, endTimeLabel);
			
			if (isOldRepeatMode()) {
				OldRepeatFragment oldFragment = (OldRepeatFragment) repeatFragment;
				oldFragment.setOriginalEndTime(endTime);
			} else {
				NewRepeatFragment newRepeatFragment = (NewRepeatFragment) repeatFragment;
				newRepeatFragment.saveOriginalEndTime();
			}
		} else {
		    // Clears any end time; only the new fragment records this empty value as its original.
		    repeatFragment.onEndTimeSelected(null, null);
			
			if (!isOldRepeatMode()) {
				NewRepeatFragment newRepeatFragment = (NewRepeatFragment) repeatFragment;
				newRepeatFragment.saveOriginalEndTime();
			}
		}
		
		/*
		 * 填充参与人
		 */
		List<Long> contactSids = schedule.contactIds;
		// A null or empty participant list starts no contact load.
		if(contactSids != null && contactSids.size() > 0) {
			loadContacts(contactSids);
		}
	}
	/**
	 * 从ImText中获取文本内容
	 */
	private String extractText(Schedule schedule) {
		// Returns the text of the first attachment of type 10001 whose info reads "text" and which
		// has a value, parsed as ImText JSON; otherwise it returns an empty string.
		if(schedule.attachments == null || schedule.attachments.size() <= 0){
			return "";
		}
		for(Attachment att : schedule.attachments){
			if(att.attachType == 10001 &&
					att.attachInfo != null &&
					"text".equals(new String(att.attachInfo))
					&& att.attachValue != null){
				String jsonOri = new String(att.attachValue);
				
				Gson gson = new Gson();
				ImJsonParser.ImText im = gson.fromJson(jsonOri, ImJsonParser.ImText.class);
				// If Gson yields null, the loop moves on to the next attachment instead of
				// returning.
				if(im != null){
					String str=im.getText();
					if(str==null) str = "";
					return str;
				}
			}
		}
		return "";
	}
	
	private MoaAlertDialog giveUpDialog;
	/**
	 * Built on first use by onBack and reused for later back presses.
	 */
	private void buildGiveUpDialog() {
		giveUpDialog = new MoaAlertDialog.Builder(this)
				.setMessage(getString(R.string.confirm_to_giveup_modify)).setPositiveText(getString(R.string.yes))
				.setNegativeText(getString(R.string.no)).setPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).create();
	}

	@Override
	protected void onBack() {
		// 若有修改，则提示用户是否放弃
		if (isTextChanged() || isTimeChanged() || isRepeatChanged() || isContactsChanged()) {
			if(giveUpDialog == null) {
				buildGiveUpDialog();
			}
			giveUpDialog.show();
		} else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// The button with id btn opens the delete confirmation; all other clicks go to the base
		// class.
		case R.id.btn:
			showDeleteDialog();
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	protected void submit() {
		// 点发送时，若用户没有修改，则直接关闭本页面
		if (!hasChanges()) {
			finish();
		} else {
			showProgressDialogRes(null, R.string.submitting);
			// The update is built from the loaded schedule, so submit relies on the load having
			// succeeded.
			Schedule sch = buildSchedule(schedule);
			ScheduleService scheduleService = new ScheduleService();
			scheduleService.updateSchedule(sch, new ResultCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// As with delete, results that arrive after the page has closed are
							// ignored.
							if(isFinishing() || isActivityDestroyed()) {
								return;
							}
							dismissProgressDialog();
							
							if(result.isError) {
								ErrorHandler handler = new ErrorHandler();
								handler.showError(CustmScheduleEditActivity.this, result.errorCode);
							} else {
								finish();
							}
						}
					});
				}
			}, true);
		}
	}
	
	/**
	 * Uses the same four checks as onBack, so back and submit agree on what counts as a change.
	 */
	protected boolean hasChanges() {
		return isTextChanged() || isTimeChanged() || isRepeatChanged() || isContactsChanged();
	}
}
