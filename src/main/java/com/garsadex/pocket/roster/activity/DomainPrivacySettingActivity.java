/*
 * Shows and edits which staff members are hidden in the domain's privacy setting, where the choice
 * is either everyone or a picked list of contacts. initViews reads the domain setting from the
 * session cache or stored configuration. When not everyone is hidden, loadContacts first fetches
 * the hidden pids and then their contacts, and keeps them in contactList. Tapping the item opens
 * the shared contact chooser, preselected from that state. When the activity comes back through
 * onNewIntent, handleIntent calls submitDomainSetting, which sends the everyone/visible flag. For
 * a picked list, updateHiddenContacts then sends only the contacts whose hidden flag changed and
 * saves them locally.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_DomainSet;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooseSession;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.widget.FormItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 隐私设置 <br/>
 * 文件名：DomainPrivacySettingActivity.java <br/>
 */
public class DomainPrivacySettingActivity extends BaseActivity {
    /**
     * Assigned in onContentInflated; initViews makes it invisible until the setting or the hidden
     * count is known, so inflation has to happen before initViews runs.
     */
    View contentView;
	private final String logTag = "DomainPrivacySettingActivity";
	// 设置隐藏人员
	private FormItem hidePersonItem;
	/**
	 * Created lazily by submitDomainSetting on its first call and reused after that.
	 */
	private DomainService domainSettingService;
	// 隐藏的人员列表
	List<Contact> contactList =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initArgs() {
		super.initArgs();
		hidePersonItem = (FormItem) findViewById(R.id.formToHidePerson);
		// This is the only view whose click onClick acts on; it opens the contact chooser.
		hidePersonItem.setOnClickListener(this);
	}
	
	@Override
	protected void setupEmptyState() {
	    super.setupEmptyState();
	    // The view loading starts here, and onRetry runs it again after a failure.
	    initViews();
	}

	@Override
	protected String getLogTag() {
		return "DomainPrivacySettingActivity";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_domain_privacy_setting;
	}

	private void initViews() {
	    // Containers stay hidden and content invisible until one of the three branches below
	    // decides what to show.
	    hideContainers();
	    
	    
	    if (isEmptyViewVisible()) {
	        setEmptyViewVisible(false);
	    }
	    contentView.setVisibility(View.INVISIBLE);
	    
	    final DomainSetting domainSetting;
		domainSetting = getDomainSetting();
        // Neither the session nor the stored configuration has a setting, so after a 500 ms delay
        // posted on contentView the containers and a retry view are shown instead of content.
        if (domainSetting == null) {
        	AppLogger.log(logTag, "bindData() -> 获取隐私设置为空：domainSetting = null");
        	Runnable run = new Runnable() {
				
				@Override
				public void run() {
					showContainers();
					setRetryViewVisible(true);
				}
			};
			contentView.postDelayed(run, 500);
        } else if (domainSetting.hideContentNumber == DomainSetting.HIDE) {
        	AppLogger.log(logTag, "bindData() -> 获取隐私设置为全部隐藏： domainSetting.hideContentNumber = DomainSetting.HIDE");
        	//已经隐藏全部人员，根本无需获取隐藏人员数量
        	showContainers();
        	// In the all-hidden case the item shows the all-member label and no network request is
        	// made.
        	hidePersonItem.setValue(R.string.all_member);
        	contentView.setVisibility(View.VISIBLE);
        } else {
        	AppLogger.log(logTag, "bindData() -> 获取隐私设置为非全部隐藏： domainSetting.hideContentNumber = " + DomainSetting.HIDE + " | 接下来要去->获得被隐藏员工的具体人数");
        	//获取被隐藏员工的具体人数
        	loadContacts();
        }
	}
	/**
	 * 重试
	 */
	@Override
	protected void onRetry() {
		super.onRetry();
		// The retry view is hidden before initViews runs again, which reads the setting afresh
		// from the session or the store.
		setRetryViewVisible(false);
		initViews();
	}

	/**
	 * 获取联系人设置隐藏的pids，再获取对应的联系人
	 */
	private void loadContacts() {
	    // Second step of the chain: it receives the Contact objects for the hidden pids, keeps
	    // them in contactList and shows how many there are.
	    final ResultCallback loadCont = new ResultCallback() {

            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                // 如果界面不在了 就不在处理
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                // Containers are shown on success and on error alike; the error and retry views
                // are layered on top.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        showContainers();
                    }
                });
                if (result.isError) {
                    showError(result.errorCode);
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            setRetryViewVisible(true);
                        }
                    });
                } else {
                    if (result.data == null) {
                        // The chooser may already be open on an empty list (see openContactChooser);
                        // that list stays, so the diff after it has one to read.
                        AppLogger.log(logTag, "获得设置隐私的列表为空： contactList = null");
                    } else {
                        contactList = (List<Contact>) result.data;
                    }
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // A null list counts as zero, so for example three returned contacts
                            // show domain_hide_staff_count formatted with 3.
                            int size = contactList == null ? 0 : contactList.size();
                            hidePersonItem.setValue(getString(R.string.domain_hide_staff_count, size));
                            contentView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
        // First step of the chain: it receives the hidden pids from the network and passes them on
        // to ContactService to resolve into contacts.
        ResultCallback loadPids = new ResultCallback() {
            
            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                // 如果界面不在了 就不在处理
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        showContainers();
                    }
                });
                if (result.isError) {
                    showError(result.errorCode);
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            setRetryViewVisible(true);
                        }
                    });
                } else {
                    // The HashSet drops duplicate pids. A null list becomes an empty set, so
                    // getContactsByPids is still called and loadCont still runs and updates the
                    // count.
                    List<T> pids = (List<T>) result.data;
                    Set<T> pidSet;
                    if (pids == null) {
                        AppLogger.log(logTag, "获取设置隐私的pid列表为空 ： pids = null");
                        pidSet = new HashSet<T>(0);
                    } else {
                        pidSet = new HashSet<T>(pids);
                    }
                    ContactService.getContactsByPids(pidSet, loadCont);
                }
            }
        };
        // Starts the two-step load; nothing after this line waits for it.
        com.garsadex.pocket.roster.net.ContactNetService.getHiddenPids(loadPids);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.formToHidePerson: // 选择要隐藏的人员
			openContactChooser();
			break;
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Any new intent is treated as a chooser result; handleIntent reads has_choose_type from
		// it.
		handleIntent(intent);
	}

	private void openContactChooser() {
		// When offline, checkNetwork already shows the error, and the chooser is not opened.
		if(!checkNetwork()){
			return;
		}
		// Clears any chooser parameters left from an earlier use before new ones are built;
		// onDestroy clears them again.
		ChooserParamHolder.resetAll();
		// From here on contactList is a list, both for preselecting in the chooser and for
		// updateHiddenContacts, which iterates it without a null check.
		if (contactList == null) {
            contactList = new ArrayList<Contact>(0);
        }
		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE)
		.withIncludeSelf(false).withActivity(DomainPrivacySettingActivity.this)
		.withShowHeader(false).withShowEmpty(true).withSingleChoice(false).withAllowEmpty(false).withChooseType(ChooseMode.TYPE_DISABLE)
		.withTitleName(getString(R.string.domain_hide_select_title));
		ChooserParamHolder holder = builder.build();
		// These two flags are set on the built holder directly because the builder chain above
		// does not set them.
		holder.allowAllMember = true;
		holder.notifyCaller = true;
		// 开始配置打开选择器
		DomainSetting domainSetting = getDomainSetting();
		if (domainSetting == null) {
		    new ErrorHandler().showError(DomainPrivacySettingActivity.this, ErrorCodes.DOMAIN_SETTING_NOT_FOUND);
		} else {
		    // The all-member group with serverId 1 is put at index 0 of the shared chosen groups;
		    // submitDomainSetting reads that same index and id to decide whether everyone is
		    // hidden.
		    if (domainSetting.hideContentNumber == DomainSetting.HIDE) {
                Group group = new Group();
                group.setName(getString(R.string.all_member));
                // 设置默认为全选
                group.serverId = 1L;
                MoaApplication.getInstance().getChosenGroups().add(0,group);
            } else {
                // The shared selection is cleared and then filled with the current hidden
                // contacts; updateHiddenContacts later reads this same selection back as the new
                // choice.
                ChooseSession chooseSession = MoaApplication.getInstance().getContactSelection();
                chooseSession.clear();
                chooseSession.setSelectedContacts(contactList);
            }
            Intent intent = new Intent(DomainPrivacySettingActivity.this, CommonChooseActivity.class);
            intent.putExtra("choose_param", holder);
            intent.putExtra("animType", true);
            startActivity(intent);
        }
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    //释放chooser缓存
	    ChooserParamHolder.resetAll();
	}

	private boolean checkNetwork() {
		// The error is posted with runOnUiThread, so this check can be called from any thread; it
		// returns false without waiting for the dialog.
		if (!NetChangeReciver.isNetworkAvailable()) {
			runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    showContainers();
                    ErrorHandler eh=new ErrorHandler();
                    eh.showError(DomainPrivacySettingActivity.this, 9);
                }
            });
			
			return false;
		} else {
			return true;
		}
	}
	/**
	 * 获取域的设置
	 */
	private DomainSetting getDomainSetting() {
		// The session cache is tried first, then the stored DOMAIN_SETTING configuration, parsed
		// from JSON with Gson. A successful parse is cached back into the session, and null is
		// returned if neither source has a setting.
		DomainSetting domainSetting = SessionState.getInstance().domainSetting;
		if (null == domainSetting) { // 走db服务获取
			PersonalConfigure config = PersonalConfigureService.get(
					ConfigureModule.DOMAIN_SETTING, null);
			if (null != config) {
				Gson gson = new Gson();
				domainSetting = gson.fromJson(config.configureJson,
						DomainSetting.class);
				if (null != domainSetting) {
					SessionState.getInstance().domainSetting = domainSetting;
				}
			}
		}
		return domainSetting;
	}

	public void handleIntent(Intent intent) {
		if(!checkNetwork()){
			return;
		}
		
		
		// A missing extra reads as 0, so it is treated the same as an unfinished choice and only
		// shows an error.
		int result = intent.getIntExtra("has_choose_type", 0);
		if (result != 1) {
			new ErrorHandler().showError(this, ErrorCodes.CHOOSE_NOT_COMPLETED);
		} else {
			submitDomainSetting();
		}
	}

	/**
	 * 根据之前的 隐藏列表以及新的隐藏员工计算只需要新增/召回设置的pid列表
	 */
	private void updateHiddenContacts() {
		// This list collects only the contacts whose hidden flag changes: those that were
		// un-hidden plus those that are newly hidden.
		final List<Contact> changeList = new LinkedList<Contact>();

		// Because a comparator is used, contains and remove match contacts by serverId rather than
		// by equals, and selected contacts that share a serverId collapse into one entry.
		Set<Contact> pidSet = new TreeSet<Contact>(new Comparator<Contact>() {

			@Override
			public int compare(Contact t1, Contact t2) {
				return compareByServerId(t1, t2);
			}

			public int compareByServerId(Contact contact, Contact otherContact) {
				if (contact.serverId < otherContact.serverId)
					return -1;
				else if (contact.serverId > otherContact.serverId)
					return 1;
				else if (contact.serverId == otherContact.serverId)
					return 0;
				return 0;
			}
		});

		pidSet.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());

		// Old hidden contacts that are missing from the selection become VISIBLE; those still
		// selected are removed from the set. For example, old {3,5} and selected {5,8} mark 3
		// VISIBLE and leave {8} in the set.
		for (int i = 0; i < contactList.size(); i++) {
			Contact contact = contactList.get(i);
			if (!pidSet.contains(contact)) {
				contact.hideAccount = DomainSetting.VISIBLE;
				changeList.add(contact);
			} else {
				pidSet.remove(contact);
			}
		}
		// Whatever is left in the set was not hidden before, so each of these contacts is marked
		// HIDE; in the example that is 8, giving changeList [3, 8].
		for (Contact contact : pidSet) {
			contact.hideAccount = DomainSetting.HIDE;
			AppLogger.log(logTag, "新的待隐藏的员工 : PID = " + contact.serverId + ", hideAccount = " + contact.hideAccount);
		}
		changeList.addAll(pidSet);

		// When nothing changed, no request is sent; the dialog is closed and the count is redrawn
		// from the unchanged list.
		if (changeList.size() <= 0) {
			dismissLoadingDialog();
			refreshStaffCount();
			return;
		}

		final ResultCallback callback = new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				AppLogger.log("Request", "callback success");
				// Checked once on entry; it only suppresses UI work, while the database write
				// below still happens.
				boolean hasdestroy = isFinishing() || isActivityDestroyed();
				if (result.isError) {
					if (!hasdestroy) {
						showError(result.errorCode);
					}
				} else {
					try {
						// The local contacts are updated with their new hideAccount values only
						// after the server has accepted the change.
						new ContactDao().updateAll(changeList);
					} catch (SQLException e) {
						e.printStackTrace();
						AppLogger.log(logTag, "隐私设置，数据库操作失败：批量修改本地联系人隐私失败：" +
						"erroCode = " + e.getErrorCode() + ", SqlState = " + e.getSQLState() + " , msg = " + e.getMessage());
						if (!hasdestroy) {
						    showError(ErrorCodes.DB_OPERATION_FAILED);
						}
					}
					if (!hasdestroy) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissLoadingDialog();
							}
						});
						// Even after a database failure the new selection replaces contactList, so
						// the count shown is the chosen one.
						contactList = new ArrayList<Contact>(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
						refreshStaffCount();
					}
				}
			}
		};
		// Only the changed contacts are sent to the server, not the whole selection.
		com.garsadex.pocket.roster.net.ContactNetService.updateHideAccount(changeList, callback);
	}

	/**
	 * 刷新隐藏人员数量
	 */
	private void refreshStaffCount() {
		// Posted to the UI thread because it is called from network callbacks as well as from
		// updateHiddenContacts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    int size = contactList == null ? 0 : contactList.size();
		    	hidePersonItem.setValue(getString(R.string.domain_hide_staff_count, size));
				hidePersonItem.invalidate();
			}
		});
	}

	private boolean submitDomainSetting() {
		showLoading(getString(R.string.submitting));
		if (domainSettingService == null) {
			domainSettingService = new DomainService();
		}

		final PB_DomainSet pbDomainSet = new PB_DomainSet();
		List<Group> list = MoaApplication.getInstance().getChosenGroups();
		// The flag is VISIBLE unless the first chosen group carries the serverId-1 marker; an
		// empty or null group list also means VISIBLE.
		if (list == null || list.size() <= 0
				|| list.get(0).getServerId() != 1) {
			pbDomainSet.hide_account = DomainSetting.VISIBLE;
		} else {
			hidePersonItem.setValue(R.string.all_member);
			pbDomainSet.hide_account = DomainSetting.HIDE;
		}
		// On success, the local setting takes the sent flag. For VISIBLE, updateHiddenContacts
		// continues with the per-contact changes and closes the loading dialog itself; for HIDE,
		// the dialog is closed here.
		domainSettingService.syncDomainSetPartial(pbDomainSet, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				AppLogger.log("DomainSetting", "callback success");
				boolean hasdestroy = isFinishing() || isActivityDestroyed();
				if (result.isError) {
					if (!hasdestroy) {
						showError(result.errorCode);
					}
				} else {
					DomainSetting domainSetting = SessionState.getInstance().domainSetting;
					if (null == domainSetting) {
						// With no cached setting, a fresh DomainSetting is created, so only
						// hideContentNumber is set before it is saved.
						domainSetting = new DomainSetting();
					}
					//FIXME:这里的 hide_account字段的字段类型应该规范化
					domainSetting.hideContentNumber = pbDomainSet.hide_account;
					DomainService.saveDomainSetting(domainSetting);
					if (pbDomainSet.hide_account == DomainSetting.VISIBLE) {
						updateHiddenContacts();
					} else {
						dismissLoadingDialog();
					}
				}
			}
		});
		return true;
	}

	@Override
	protected String getTitleText() {
		// The title string is formatted with the domain type taken from DomainService.
		return getString(R.string.domain_privacy_setting,
				DomainService.getDomainType());
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker };
	}
	
	@Override
	protected void onContentInflated(View inflated) {
	    super.onContentInflated(inflated);
	    this.contentView = inflated;
	}
	
	public void showError(final int errorCode) {
        // The loading dialog is closed only when showContainersFlag reports the content state; the
        // error dialog itself is always posted to the UI thread.
        if (showContainersFlag()) {
            // 只有是contents状态才可以显示失败
            dismissLoadingDialog();
        }
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                new ErrorHandler().showError(DomainPrivacySettingActivity.this,
                        errorCode);
            }
        });
    }

}
