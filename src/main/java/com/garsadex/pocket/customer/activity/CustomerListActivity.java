/*
 * Shows the signed-in user's customers in a pull-to-refresh list, with title-bar actions, a label
 * filter and a sort chooser. The list has two loading paths. Until a filtered page has been
 * requested, loadCustomers pages through CustomerService.loadCustomers, whose callback can report
 * a local result and a network result for the same request. Once loadPage has run, dataLoaded
 * stays true and every reload goes through CustomerService.filterCustomers: first pages go to
 * refreshCallback, which replaces the list, and later pages go to loadMoreCallback, which appends.
 * The "closest to me" sort first gets a position from the locator and only then loads. All paths
 * edit the one customerVos list that the adapter was built with, so they clear and refill it
 * rather than replacing it.
 */
package com.garsadex.pocket.customer.activity;

import com.garsadex.pocket.MoaApplication;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher.CommonNavigator;
import com.garsadex.pocket.IntentLauncher.CustomerNavigator;
import com.garsadex.pocket.IntentLauncher.VerifyNavigator;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.acl.activity.CustomerPermissionActivity;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.DataCallback.DataResult;
import com.garsadex.pocket.common.callback.DataCallback.ResultSource;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.util.ClickGuard;
import com.garsadex.pocket.customer.CustomerLabelFilterLoader;
import com.garsadex.pocket.customer.CustomerPermissions;
import com.garsadex.pocket.customer.adapter.CustomerListAdapter;
import com.garsadex.pocket.customer.net.CustomerListResponse;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.datarefresh.pojo.DataRefresh;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.ui.common.BottomFloatView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.uin.common.FilterBar;
import com.garsadex.pocket.uin.common.FloatingListView;
import com.garsadex.pocket.uin.common.HintActivity;
import com.garsadex.pocket.uin.common.comcard.BlankActivity;
import com.garsadex.pocket.uin.common.sections.BaseListLetterActivity;
import com.garsadex.pocket.uin.widget.banner.AdvertBanner;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.FileUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Protected hooks such as isFilterEnabled, hasSearchBar, hasFilterBar, hasInlineFilterBar,
 * showFilterEntry and getSearchType return fixed values here. Overriding them changes which
 * headers initHeaderViews builds and which loading path the refresh handlers take. The class
 * serves both filter-bar anchors: it delegates anchor 1 (labels) to filterController and answers
 * anchor 2 (sort options) itself.
 */
public class CustomerListActivity extends BaseListLetterActivity implements AdapterView.OnItemClickListener,
		CustomerLabelFilterLoader.LabelDocListener,
		FilterBar.ChildItemsLoader, FilterBar.SingleSelectListener, FilterBar.ItemsLoader, FilterBar.FilterItemListener {

    private TextView sectionTitleView;
	/**
	 * The day counts for sort options 3, 4 and 5. They are shown by buildFilterOptions and stay
	 * index-aligned with followDayMillis.
	 */
	protected final int[] followDayOptions = { 7, 14, 30 };
    /**
     * The same windows in milliseconds, read as followDayMillis[titleIndex - 3]. The L on the last
     * factor makes the product a long. For 30 days, 30*24*60*60 is 2,592,000, and times 1000 that
     * is 2,592,000,000, which is above the int maximum.
     */
    protected final long[] followDayMillis = {7 * 24 * 60 * 60 * 1000L, 14 * 24 * 60 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L};
    // 搜索框
    protected View searchHeaderView;
    // 显示扫一扫图标的header
    protected boolean showScanHeader = true;
    /**
     * The adapter receives this instance in onCreate. It must be edited in place, and the adapter
     * notified afterwards, for the list to change on screen.
     */
    protected List<CustomerLineVo> customerVos;
    protected TextView emptyRefreshView;
    protected TextView noDataView;
    //当前的定位对象
    protected MapPosition currentPosition;
    /**
     * At most one local query task is kept. A new first-page local result cancels the previous
     * task before starting another, and onDestroy cancels whatever is left.
     */
    protected BaseListLetterActivity.LocalQueryTask localQueryTask;
    /**
     * Rows appended from the last local page result. The network result for that page removes them
     * before merging its own rows, so the local copies do not stay next to the network copies.
     */
    protected List<CustomerLineVo> localResults;
    /**
     * Null for every sort except the "not followed" options, where it holds the chosen window in
     * milliseconds and is passed to filterCustomers.
     */
    protected Long sortTime;
	protected int initialSortIndex = 0;

	/**
	 * Set by loadPage, and by resetFilterAndReload for the nearby sort. Once true, the empty-view
	 * tap, pull-down, pull-up and reloadList all use the filtered loadPage path instead of
	 * loadCustomers.
	 */
	protected boolean dataLoaded;

	// 菊花仓对话框
    private LoadingDialog loadingDialog;

    //为了刷新单条信息
    private CustomerLineVo selectedVo;

	// 详细权限查询任务
    private CustomerService.PermissionTask permissionTask;

    /**
     * Background job that reads the follow-up configuration. The result decides whether the
     * adapter shows follow times and whether the day-based sort options exist.
     */
    private AsyncTaskHandle<Void, Void, ConfigureItem> followupTimeTask;
	private AsyncTaskHandle<Void, Void, Contact> contactTask;

	/**
	 * Single-thread executor used only by refreshManagerPrivilege. It is created in onCreate
	 * before initTitleBar runs and shut down in onDestroy.
	 */
	private ExecutorService executor;

	private Contact adminContact;
	private FilterBar filterBar;
	private ActionPopupMenu popupMenu;
	/**
	 * Built lazily the first time the sort dropdown asks for items, then reused. Options 3 to 5
	 * depend on whether follow-up was enabled at that moment.
	 */
	private List<Object> options;
	private int labelState = CustomerPermissions.LabelState.NORMAL;
	/**
	 * One listener, created on first need, is shared by the full filter bar and the simple cover
	 * bar. Both search views open the same search screen.
	 */
	View.OnClickListener searchClickListener;
	/**
	 * Index of the last sort option applied. onSingleSelected compares against it, because options
	 * 3 to 5 share one sort type and differ only by this index.
	 */
	int lastFilterIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before initTitleBar, because that method calls refreshManagerPrivilege, which
		// submits work to this executor.
		executor = Executors.newSingleThreadExecutor();
		// Read before the first onResume, which checks refreshOnResume to decide between a forced
		// full reload and the normal first-load path.
		readRefreshExtra();
		showLetterBar = false;
		initTitleBar();
		isFilterEnabled();
		emptyRefreshView = (TextView) findViewById(R.id.txt_null_fresh);
		// Tapping the empty/retry text hides both empty views and retries. In filtered mode it
		// reloads the first filtered page (locating first for the nearby sort). Otherwise it
		// repeats the first unfiltered load with a loading dialog.
		emptyRefreshView.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				noDataView.setVisibility(View.GONE);
				emptyRefreshView.setVisibility(View.GONE);
				// pendingReload makes onLocateFinish replace the list from the top instead of
				// appending after the last row.
				if (isFilterEnabled() && dataLoaded) {
					pendingReload = true;
					showLoading("");

					if (sortType == CustomerSortType.NEAR_BY) {
						startLocating();
					} else {
						// A lastId of -1 asks for the first page, and false routes the result to
						// refreshCallback, which clears and refills the list.
						loadPage(-1, 20, false);
					}
				} else {
					// startId 0 marks a first page, refresh is true, and needDialog true lets an
					// empty local result show the waiting dialog until the network result arrives.
					loadCustomers(0, 20, 0, true, true);
				}
			}
		});
		noDataView = (TextView) findViewById(R.id.txt_no_data);
		customerVos = new ArrayList<CustomerLineVo>();
		// The adapter gets the same list object that every loader later clears and refills.
		adapter = new CustomerListAdapter(this, customerVos);
		adapter.setSortIndex(initialSortIndex);
		// Builds the header views and the filter bars, and wires filterController, before the
		// adapter is attached and before any load can use filterBar.
		initHeaderViews();
        listView.setAdapter(adapter);
		// 初始化菜单
		initPopupMenu();

		listView.setOnItemClickListener(this);
		initPullToRefresh();

		// The first onResume sees this flag and runs reloadList. onResume clears it afterwards, so
		// later resumes refresh only the customer that was opened.
		firstLoad = true;

		// The locator exists only in filter mode. startLocating and stopLocating do nothing while
		// it is null.
		if (isFilterEnabled()) {
			initLocator();
		}

        // 拉取"回访提醒"后台开关
		loadFollowupTimeStatus();

        // getClass() returns the runtime class, so the banner appears only when this exact class
        // is shown, not for a subclass.
        if (getClass().getSimpleName().equals("CustomerListActivity")) {
            AdvertBanner.showListAdvert(this, pullListView.getRefreshableView(), adapter, "customer");
        }
	}

    @Override
    protected void onStart() {
	    super.onStart();
        // On return to the screen, a label state other than NORMAL on the filter controller resets
        // the sort to the first option and clears the labels. The reset reloads the list and sets
        // the state back to NORMAL.
        if (isFilterEnabled() && dataLoaded && filterController != null) {
	        if (filterController.getLabelState() != CustomerPermissions.LabelState.NORMAL) {
		        resetToFollowTime();
	        }
        }

	    // Runs on every start. When the customer-map configuration is enabled, it adds the
	    // floating map button.
	    loadMapModelConfig();
    }
	
	private Boolean followupEnabled = false;
	
	protected boolean isFollowupEnabled() {
		return followupEnabled;
	}

    /**
     * Reads configuration item 2 in the background first. If that gives null, it queries the store
     * service for the follow-up module. Either result ends in setting the adapter's follow-time
     * flag and redrawing the list.
     */
    private void loadFollowupTimeStatus() {
        followupTimeTask = new AsyncTaskHandle<Void, Void, ConfigureItem>() {

            @Override
            protected ConfigureItem doInBackground(Void... params) {
                return CustomerService.getConfigureItem(2);
            }

            @Override
            protected void onPostExecute(ConfigureItem configItem) {
                super.onPostExecute(configItem);
                // A null item means the first source had no answer, so the store query below is
                // the fallback.
                if (configItem != null) {
                    CustomerListActivity.this.followupEnabled = configItem.enabled;
                    adapter.setShowFollowTime(CustomerListActivity.this.followupEnabled != null &&
                            CustomerListActivity.this.followupEnabled);
                    adapter.notifyDataSetChanged();
                } else {
                    List<Integer> keys = new ArrayList<Integer>();
                    keys.add(2);
					StoreService.queryConfigure(ConfigureModule.CUSTM_STORE_STATUS_FOLLOWUP_TIME, new ResultCallback2<ConfigureItem>() {

						@Override
						public void onSuccess(final ConfigureItem result, List<ConfigureItem> allResult) {
							// The store callback can arrive after the screen has closed, so
							// touching views is skipped in that case.
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							// Adapter changes are posted to the UI thread because the store
							// callback's thread is not assumed. A null result keeps the earlier
							// followupEnabled value.
							CustomerListActivity.this.runOnUiThread(new Runnable() {

								@Override
                                public void run() {
                                    if (result != null) {
                                        CustomerListActivity.this.followupEnabled = result.enabled;
                                    }
                                    adapter.setShowFollowTime(CustomerListActivity.this.followupEnabled != null &&
                                            CustomerListActivity.this.followupEnabled);
                                    adapter.notifyDataSetChanged();
								}
							});
						}

						@Override
						public void onFailure(int resultCode) {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							AppLogger.log("CustomerListActivity", "Failed to get [LAST_FOLLOW_TIME] bought status");
						}
					});
				}
			}
		};
		followupTimeTask.execute();
	}
    
    /**
     * Sets anchor 2 back to option 0 (newest follow, FOLLOW_TIME) and clears anchor 1 and the
     * selected labels. Because FOLLOW_TIME is not the nearby sort, resetFilterAndReload takes its
     * loadPage branch, which also resets the label state to NORMAL.
     */
    private void resetToFollowTime() {
    	 updateSortTitle(0, 2);
         sortType = getSortType(0);
         filterBar.setChecked(0, 2);
         filterBar.clearChecked(1);
         // Clearing the labels before the reload makes filterCustomers receive an empty label
         // filter.
         selectedLabels.labelRecords.clear();
         resetFilterAndReload();
    }

	@Override
	protected void onStop() {
	    super.onStop();
		// Closes an open dropdown so it is not still showing when the user comes back.
		if (filterBar != null && filterBar.isPopupShowing()) {
            filterBar.dismissPopup();
        }
	}

	protected boolean isFilterEnabled() {
		return true;
	}

	protected boolean hasSearchBar() {
		return false;
	}

	@Override
	public String getPageName() {
		return this.getString(R.string.umengpage_customer_list);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// shutdownNow also interrupts a privilege check that is still running. If it throws, a
		// plain shutdown at least stops new tasks from being accepted.
		try {
            executor.shutdownNow();
        } catch (Exception e) {
            executor.shutdown();
        }
		// Cancels the local query task so it does not deliver results to a destroyed screen.
		if (localQueryTask != null && !localQueryTask.isCancelled()) {
            localQueryTask.cancel(true);
		}
	}

	/**
	 * The title bar has a back button, an add button that opens the action menu, and a manager
	 * text item. The manager item is hidden here, and refreshManagerPrivilege decides whether to
	 * show it.
	 */
	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.customer, this,
                ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker, ImageButton.class, R.drawable.title_add,
                TextView.class, R.string.manager);
		// Right item 1 gets its own text color and starts hidden, so it never flashes before the
		// privilege check answers.
		titleBar.setRightTextColor(1, Color.parseColor("#9D5F5F"));
		titleBar.hideRightItem(1);

		refreshManagerPrivilege();
	}

	/**
	 * The privilege lookup runs on the background executor and the title-bar change is posted back
	 * to the UI thread. Once the executor is shut down, the call does nothing and the item keeps
	 * its current visibility.
	 */
	public void refreshManagerPrivilege() {
		if (!executor.isShutdown()) {
			executor.execute(new Runnable() {

				@Override
                public void run() {
					final boolean isManager = PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM);
					AppLogger.log("CustomerListActivity", "查询是否显示管理员:" + isManager + "  类型：ManagePrivilegeType.PRVLG_MNG_CRM");
					CustomerListActivity.this.runOnUiThread(new Runnable() {

						@Override
                        public void run() {
							if (isManager) {
                                titleBar.showRightItem(1);
							} else {
                                titleBar.hideRightItem(1);
							}
						}
					});

				}
			});
		}
	}

	private void readRefreshExtra() {
		// With extra_refresh true, every onResume forces a full unfiltered reload instead of the
		// single-row refresh.
		refreshOnResume = getIntent().getBooleanExtra("extra_refresh", false);
	}

	@Override
	public void onDataRefreshed(DataRefresh refresh) {
		// A null refresh record falls back to the current time for the "last updated" label.
		if (refresh != null) {
			pullListView.setLastUpdateTime(refresh.updatedTime);
		} else {
			pullListView.setLastUpdateTime(System.currentTimeMillis());
		}
	}

	/**
	 * Reloads as many rows as are loaded now, with at least 20. With 45 rows loaded it asks for
	 * 45, so the user's scroll depth survives the reload; with 12 rows it asks for 20.
	 */
	protected void reloadList() {
		int num = 20;
		if (customerVos != null && customerVos.size() > 20) {
            num = customerVos.size();
		}
		// Filtered mode keeps the current sort and labels. The unfiltered path passes firstLoad as
		// needDialog, so only the first load can show the waiting dialog.
		if (isFilterEnabled() && dataLoaded) {
			loadPage(-1, num, false);
		} else {
			loadCustomers(0, num, 0, false, firstLoad);
		}
	}

	public boolean isFilterActive() {
		return isFilterEnabled() && dataLoaded;
	}

	@Override
	protected void onResume() {
		Log.i("CustomerListActivity", "vos:" + customerVos);
		super.onResume();
		// With refreshOnResume set, each resume reloads the first 20 unfiltered rows, and pull-up
		// is not re-enabled on this path.
		if (refreshOnResume) {
			loadCustomers(0, 20, 0, true, firstLoad);
		} else {
			if (firstLoad) {
                reloadList();
			} else {
                // After the first resume, only the customer last opened from the list is
                // re-fetched. Nothing happens if none was opened.
                refreshSingleVo();

			}
            // Pull-up is re-enabled because an earlier empty page may have switched it off.
            pullListView.setPullLoadEnabled(true);
		}

		firstLoad = false;
	}

    /**
     * Re-fetches the last opened customer, using the current sort type or CREATE_TIME when none is
     * set, and updates or removes that one row without reloading the list.
     */
    public void refreshSingleVo() {
        if (selectedVo == null) {
            return;
        }
        AppLogger.log("CustomerListActivity", "单条刷新：" + selectedVo.serverId);
        CustomerService.getCustomerLineVo(selectedVo.serverId, sortType == null ? CustomerSortType.CREATE_TIME : sortType, new RequestSingleCallbackImpl() {

            @Override
            public void onSingleResult(CallbackResult<?> result) {
                // On error selectedVo is kept, so the next resume tries again.
                if (result.isError) {
                    return;
                }

                Log.i("CustomerListActivity", "refreshOneVo:" + customerVos);

                CustomerLineVo newVo = (CustomerLineVo) result.data;
                // Unfiltered mode replaces the row in place, found through the row class's equals.
                // A null result, or a customer no longer in the list, removes the opened row.
                // Filtered mode also checks the labels and re-sorts.
                if (!isFilterActive()) {
                    if (newVo != null && customerVos.contains(newVo)) {
                        customerVos.set(customerVos.indexOf(newVo), newVo);
                        adapter.notifyDataSetChanged();
                    } else {
                        customerVos.remove(selectedVo);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    replaceOrRemoveVo(newVo);
                }
                // The no-data view tracks whether any row is left after a possible removal.
                noDataView.setVisibility(CollectionUtils.isNotEmpty(customerVos) ? View.GONE : View.VISIBLE);
			// Clearing the selection stops later resumes from fetching the same customer again.
			selectedVo= null;
            }

        });
    }
    
    /**
     * A null customer means it is gone, so the opened row is removed. While labels are selected, a
     * customer that no longer matches them is dropped. Otherwise insertOrUpdateVo places it by the
     * current sort.
     */
    public void replaceOrRemoveVo(CustomerLineVo vo){
    	if (vo == null) {
         customerVos.remove(selectedVo);
     } else if (CollectionUtils.isNotEmpty(selectedLabels.labelRecords) && !matchesLabelFilter(vo)) {
         if (!matchesLabelFilter(vo)) {
             customerVos.remove(vo);
         }
     } else {
         insertOrUpdateVo(vo);
     }
     adapter.notifyDataSetChanged();
    }
    
    public boolean isNotSortByFollowTime(CustomerLineVo vo){
   	 return sortType != CustomerSortType.LAST_FOLLOW_TIME;
    }
    
    /**
     * Matching is two-level. A customer passes when one of its parent labels has the same id as a
     * selected parent label and the two share at least one child label id. For example, selected
     * parent 5 with child 51 matches a customer holding parent 5 with children 50 and 51, but not
     * one holding parent 6 with child 51.
     */
    public boolean matchesLabelFilter(CustomerLineVo vo){
        CustomerLabelDoc labelDoc = vo.labelDoc;
      
        // A customer without labels never matches, so while labels are selected it is removed from
        // a filtered list.
        if (labelDoc == null || !CollectionUtils.isNotEmpty(labelDoc.labelRecords)) {
        	 return false;
		}

        for (CustomerLabelDoc.CustomerLabelRecord record : labelDoc.labelRecords) {

            // Records without children or without a parent label cannot take part in the two-level
            // match and are skipped.
            if (!CollectionUtils.isNotEmpty(record.childCustomerLabels) || record.customerLabel == null
                    || selectedLabels.labelRecords == null) {
                continue;
            }

            for (CustomerLabelDoc.CustomerLabelRecord selected : selectedLabels.labelRecords) {

                // Only a selected parent that has chosen children is compared, and only against
                // the customer's record with the same parent id.
                if (CollectionUtils.isNotEmpty(selected.childCustomerLabels) && selected.customerLabel != null &&
                        selected.customerLabel.id == record.customerLabel.id) {

                    for (CustomerLabelDoc.CustomerLabelRecord child : record.childCustomerLabels) {
                        if (child.customerLabel == null) {
                            continue;
                        }

                        for (CustomerLabelDoc.CustomerLabelRecord selectedChild : selected.childCustomerLabels) {
                            if (selectedChild.customerLabel == null) {
                                continue;
                            }                  
                            if (selectedChild.customerLabel.id == child.customerLabel.id) {
                                return true;
                            }
                        }
                    }
                }
            }
            
        }
        return false;
    }
    
    /**
     * Puts one customer into the list at the place the current sort gives it. An existing equal
     * row is replaced; otherwise the customer is appended. The whole list is then re-sorted, so
     * the append position does not matter.
     */
    public void insertOrUpdateVo(CustomerLineVo vo){
        if (sortType == CustomerSortType.NEAR_BY) {
       	 // Without a known position, a distance cannot be computed, so the whole list is reloaded
       	 // instead.
       	 if (currentPosition == null) {
                AppLogger.log("CustomerListActivity", "按离我最近排序 location却没有值。全局刷新");
                reloadList();
            } else {
           	 // The distance is recomputed from the customer's location and the last stored
           	 // position. A negative value leaves showDistance unchanged.
           	 vo.distance = (CustomerMapUtils
                         .getDistance(vo.location, currentPosition));
           	 if (vo.distance >= 0D) {
                    vo.showDistance = true;
                }

                if (this.customerVos.contains(vo)) {
                    this.customerVos.set(this.customerVos.indexOf(vo), vo);
                } else {
                    this.customerVos.add(vo);
                }
                CustomerLineVo.Sorter.sortByDistance(customerVos);
            }
       } else {
           if (customerVos.contains(vo)) {
               customerVos.set(customerVos.indexOf(vo), vo);
           } else {
               customerVos.add(vo);
           }

           // Sorts by last follow time for the "not followed" options and by the default order for
           // every other sort type.
           if (sortType == CustomerSortType.LAST_FOLLOW_TIME) {
               CustomerLineVo.Sorter.sortByLastFollowTime(customerVos);
           } else {
               CustomerLineVo.Sorter.sortByDefault(customerVos);
           }
       }
    }

	/**
	 * Both pull directions are turned on. Pull-down reloads the first page and pull-up loads the
	 * page after the last row, each through the filtered or unfiltered path according to
	 * dataLoaded.
	 */
	public void initPullToRefresh() {
		pullListView.setPullRefreshEnabled(true);
		pullListView.setPullLoadEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pullListView.setPullLoadEnabled(true);
				if (isFilterEnabled() && dataLoaded) {
					noDataView.setVisibility(View.GONE);
					// Marks this reload as a pull, so that refreshCallback shows an error without
					// also showing the empty refresh view.
					pullRefreshing = true;

					loadPage(-1, 20, false);
				} else {
					pullListView.setLastUpdateTime(System.currentTimeMillis());
					// The unfiltered pull-down asks for a fresh first page without a dialog and
					// stamps the update time at once.
					loadCustomers(0, 20, 0, true, false);
				}
			}

			@Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (CollectionUtils.isNotEmpty(customerVos)) {
					// The last row's server id is the paging cursor. On an empty list nothing is
					// requested.
					long lastId = customerVos.get(customerVos.size() - 1).serverId;

					if (isFilterEnabled() && dataLoaded) {
						loadPage(lastId, 20, true);
					} else {
						// The unfiltered service also needs the last row's sort time to continue
						// after it.
						long last = customerVos.get(customerVos.size() - 1).sortTime;
						loadCustomers(lastId, 20, last, false, false);
					}
				} else {
					Log.i("CustomerListActivity", "vos is invalid.");
				}
			}
		});
	}

	/**
	 * Loads one page of the unfiltered list. startId 0 means the first page, whose results replace
	 * the list; any other id appends after that row. The callback can arrive once with a local
	 * result and once with a network result, and each source is handled differently; refresh is
	 * passed through to the service. needDialog lets an empty local first page show a dialog that
	 * the network result later dismisses.
	 */
	public void loadCustomers(final long startId, final int count, long firstTime, boolean refresh,
                              final boolean needDialog) {

    	AppLogger.log("CustomerListActivity", "开始加载客户数据 开始id:" + startId + " 数量:" + count + " sortTime:" + firstTime + " 是否是下拉刷新:"
				+ refresh + " 是否显示弹窗:" + needDialog);
        // Hides the retry text while the request is in flight. A failed first network page shows
        // it again if nothing is listed.
        emptyRefreshView.setVisibility(View.GONE);

		CustomerService.loadCustomers(startId, firstTime, count, new DataCallback() {

			@Override
			public <T> void onResult(final DataResult<T> result) {
				CustomerListActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The first page replaces the list, while later pages merge into it.
						if (startId == 0) {
						    // A local first page shows rows straight away, but it leaves the pull
						    // indicator and the dialog running for the network result to end.
						    if (result.source == ResultSource.LOCALE) {
                                List<CustomerLineVo> vos;
                                // Any earlier local query task is cancelled before a new one
                                // starts, so at most one runs.
                                if (localQueryTask != null && !localQueryTask.isCancelled()) {
                                    localQueryTask.cancel(true);
                                    localQueryTask = null;
                                }
                                localQueryTask = CustomerListActivity.this.new LocalQueryTask();
                                localQueryTask.execute(new Integer[]{ActionCodes.CUSTOMER_LOCAL_QUERY});
                                if (result.isError) {
                                    AppLogger.log("CustomerListActivity", "local query error!" + result.errorCode);
                                } else {
                                    CustomerListResponse rsp = ((CustomerListResponse) result.data);
                                    vos = rsp.customers;

                                    AppLogger.log("CustomerListActivity", "客户主列表本地数据:" + vos + " 开始id：" + startId);
                                    updateFollowCount(rsp.totalCount);

                                    // The search header is shown only when there are rows.
                                    // showCustomerList gets false here, so an empty local page
                                    // does not show the no-data text.
                                    if (CollectionUtils.isNotEmpty(vos)) {
										if (searchHeaderView != null && searchHeaderView.getVisibility() != View.VISIBLE) {
                                            searchHeaderView.setVisibility(View.VISIBLE);
                                        }

                                        showCustomerList(vos, false);
                                        noDataView.setVisibility(View.GONE);

                                    } else {
										if (searchHeaderView != null && searchHeaderView.getVisibility() != View.GONE) {
											searchHeaderView.setVisibility(View.GONE);
                                        }
                                        // An empty local first page with needDialog shows a dialog
                                        // without text. The network branch below dismisses it.
                                        if (needDialog) {
                                            showMessageDialog();
                                        }
                                    }
                                }
                            }else {
                                // A network first page ends the pull-down gesture and, when a
                                // dialog was requested, closes it.
                                pullListView.onPullDownRefreshComplete();
                                if (needDialog) {
                                    dismissLoadingDialog();
                                }
                                // An error also ends pull-up. The retry text appears only when the
                                // list is empty, so rows already shown stay on screen.
                                if (result.isError) {
                                    pullListView.onPullUpRefreshComplete();
                                    if (!CollectionUtils.isNotEmpty(customerVos)) {
                                        setRefreshHintVisibility(View.VISIBLE);
                                    }
                                    AppLogger.log("CustomerListActivity", "客户主列表网络请求失败:" + result.errorCode);
                                } else {
                                    CustomerListResponse rsp = ((CustomerListResponse) result.data);
                                    List<CustomerLineVo> vos = rsp.customers;
                                    AppLogger.log("CustomerListActivity", "客户主列表网络请求返回:" + vos + " 开始id:" + startId);

                                    updateFollowCount(rsp.totalCount);

                                    // A null customer list becomes an empty one, because
                                    // showCustomerList passes it to addAll.
                                    if (vos == null) {
                                        vos = new ArrayList<CustomerLineVo>();
                                    }
                                    if (vos.size() > 0 && searchHeaderView != null && searchHeaderView.getVisibility() != View.VISIBLE) {
										searchHeaderView.setVisibility(View.VISIBLE);
                                    } else if (vos.size() <= 0 && searchHeaderView != null && searchHeaderView.getVisibility() != View.GONE) {
										searchHeaderView.setVisibility(View.GONE);
                                    }
                                    // Passing true lets an empty network page show the no-data
                                    // text.
                                    showCustomerList(vos, true);
                                    pullListView.setPullLoadEnabled(true);
                                }
                            }
						} else {
                            // For later pages the response can be null. In that case vos stays
                            // null and the follow count is not updated.
                            CustomerListResponse rsp = (CustomerListResponse) result.data;
                            List<CustomerLineVo> vos = null;
                            if (rsp != null) {
                                vos = rsp.customers;
                                updateFollowCount(rsp.totalCount);
                            }
                            if (result.source == ResultSource.LOCALE) {

                                // Only the latest local page is remembered, and its rows are shown
                                // at once.
                                localResults = new ArrayList<CustomerLineVo>();
                                if (CollectionUtils.isNotEmpty(vos)) {
                                    localResults.addAll(vos);
                                    customerVos.addAll(vos);
                                    adapter.notifyDataSetChanged();
                                    pullListView.onPullUpRefreshComplete();
                                }

                                AppLogger.log("CustomerListActivity", "客户主列表本地数据:" + vos + " 开始id：" + startId);
                            } else {
                                pullListView.onPullUpRefreshComplete();
                                if (result.isError) {
                                    AppLogger.log("CustomerListActivity", "网络请求失败:" + result.errorCode);
                                    try {
                                       new ErrorHandler().showError(CustomerListActivity.this, result.errorCode);
                                    } catch (Exception e) {
                                    }
                                } else {
                                    AppLogger.log("CustomerListActivity", "客户主列表网络请求返回:" + vos + " 开始id:" + startId);
                                    if (localResults == null) {
                                        localResults = new ArrayList<CustomerLineVo>();
                                    }
                                    if (CollectionUtils.isNotEmpty(vos)) {

                                        // Drops the rows the local page added, then appends
                                        // network rows not already present. If the local page gave
                                        // A and B and the network gives B and C, the list loses A
                                        // and B and then gains B and C.
                                        customerVos.removeAll(localResults);
                                        for (CustomerLineVo vo : vos) {
                                            if (!customerVos.contains(vo)) {
                                                customerVos.add(vo);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        customerVos.removeAll(localResults);
                                        adapter.notifyDataSetChanged();

                                        // An empty network page means there is nothing further, so
                                        // pull-up is switched off until a reload turns it on
                                        // again.
                                        pullListView.setPullLoadEnabled(false);
                                        Log.e("CustomerListActivity", "");
                                    }
                                }
                            }
                        }
                    }
                });
            }

        }, refresh);
	}

	/**
	 * Shows the spinner and asks whether group texting can be used. The manager privilege and the
	 * current contact are read on the callback thread, and the result is handled on the UI thread.
	 */
	private void loadMassTextingStatus() {
		showLoading("");

		CustomerService2.checkSmsPrerequisite(new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> callbackResult) {
                final boolean isManager = PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_STORE);
                final Contact contact = MoaApplication.getInstance().getCurrentContact();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }

						// The error path closes the spinner itself. The success path leaves that
						// to handleSmsPrerequisite or showSmsHint.
						if (callbackResult.isError) {
							dismissLoadingDialog();
							ErrorHandler errHandler = new ErrorHandler();
							errHandler.showError(CustomerListActivity.this, callbackResult.errorCode);
						} else {
							DomainSmsPrerequisiteRsp smsRsp = ((DomainSmsPrerequisiteRsp) callbackResult.data);
							handleSmsPrerequisite(smsRsp, isManager, contact);
						}
					}
				});
			}

		}, true);
	}

    /**
     * Maps the prerequisite status to a screen. Statuses 1 and 5 open group texting, 2 and 4 load
     * the admin contact for a buy or extend hint, and 3 shows a hint that depends on whether the
     * current contact is an admin.
     */
    private void handleSmsPrerequisite(DomainSmsPrerequisiteRsp rsp, final boolean isManager, final Contact contact) {
        switch (rsp.status) {
            case 1:
            case 5:
                dismissLoadingDialog();
                CustomerNavigator.openFilterMassTexting(this, rsp);
                break;
            case 2:
                // 没有短信适配器, 需要购买
                showSmsHint(isManager, SMS_BUY);
                break;
            case 3:
                // 应用商店解锁
                dismissLoadingDialog();
                // A null contact, or one that is not an admin, gets the apply hint instead of the
                // admin hint.
                if (contact != null && contact.pidType == PidType.ADMIN) {
                    CommonNavigator.openHint(this, getString(R.string.mass_texting), getString(R.string.mass_testing_privilege_tips_for_admin),
                            null, -1, 0, null, null);
                } else {
                    CustomerNavigator.openUnModifyHint(this, getString(R.string.mass_texting),
                            getString(R.string.apply_for_mass_texting), R.string.apply_for_mass_texting_hint);
                }
                break;
            case 4:
                // 已过期, 需要续费
                showSmsHint(isManager, SMS_EXTEND);
                break;
            default:
                break;
        }
    }

    /**
     * Hint kinds passed from handleSmsPrerequisite through showSmsHint to handleSmsAction.
     */
    private static final int SMS_BUY = 1;
    private static final int SMS_EXTEND = 2;

    /**
     * Needs the admin contact to build the hint. A contact already held is used at once; otherwise
     * it is loaded in the background, and the spinner closes when the load ends.
     */
    private void showSmsHint(final boolean isManager, final int type) {
        if (adminContact != null) {
            dismissLoadingDialog();
            handleSmsAction(adminContact, isManager, type);
        } else {
            contactTask = new AsyncTaskHandle<Void, Void, Contact>() {

                @Override
                protected Contact doInBackground(Void... params) {
                    return ContactService.getAdminContact();
                }

                @Override
                protected void onPostExecute(Contact result) {
                    super.onPostExecute(result);
                    dismissLoadingDialog();
                    // If the admin cannot be loaded, a toast is shown instead of a hint.
                    if (result != null) {
                        handleSmsAction(result, isManager, type);
                    } else {
                        showToastRes(R.string.fail_to_load_admin);
                    }
                }
            };

            contactTask.execute();
        }
    }

    private void handleSmsAction(Contact contact, boolean isManager, int type) {
        switch (type) {
        case SMS_BUY:
            showBuySuggestion(contact, isManager);
            break;
        case SMS_EXTEND:
            showExtendSuggestion(contact, isManager);
            break;
        default:
            break;
        }
    }

    /**
     * Users without the privilege get a sentence naming the admin, with a chat link. Users with it
     * get a plain suggestion without a link.
     */
    private void showBuySuggestion(Contact contact, boolean isManager) {
        if (!isManager) {
            String prefix = getString(R.string.mass_texting_buy_suggestion_1) + " ";
            String adminName = contact.name;
            String infix = getString(R.string.mass_texting_buy_suggestion_2);
            String postfix = getString(R.string.mass_texting_buy_suggestion_3);

            String second = adminName + infix;
            // hint is prefix, then adminName plus infix, then postfix. prefix.length() is where
            // the linked part starts and second.length() is its length. With a 6-character prefix
            // and a 10-character second part, the link covers characters 6 to 15.
            String hint = prefix + second + postfix;
            // The contact goes along as the extra, which ChatHintCallback casts to open a chat
            // with the admin.
            CommonNavigator.openHint(this, getString(R.string.mass_texting), getString(R.string.mass_texting_not_buy_hint),
                    hint, prefix.length(), second.length(), new ChatHintCallback(), contact);
        } else {
            CommonNavigator.openHint(this, getString(R.string.mass_texting), getString(R.string.mass_texting_not_buy_hint),
                    getString(R.string.mass_texting_buy_suggestion_with_permission), -1, 0, null, null);
        }
    }

    /**
     * Same layout as showBuySuggestion, but with the texts for too few messages remaining.
     */
    private void showExtendSuggestion(Contact contact, boolean isManager) {
        if (!isManager) {
            String prefix = getString(R.string.mass_texting_extend_suggestion_1) + " ";
            String adminName = contact.name;
            String infix = getString(R.string.mass_texting_extend_suggestion_2);
            String postfix = getString(R.string.mass_texting_extend_suggestion_3);

            String second = adminName + infix;
            String hint = prefix + second + postfix;
            CommonNavigator.openHint(this, getString(R.string.mass_texting), getString(R.string.mass_texting_sms_not_sufficient_hint),
                    hint, prefix.length(), second.length(), new ChatHintCallback(), contact);
        } else {
            CommonNavigator.openHint(this, getString(R.string.mass_texting), getString(R.string.mass_texting_sms_not_sufficient_hint),
                    getString(R.string.mass_texting_buy_suggestion_with_permission), -1, 0, null, null);
        }
    }

    /**
     * The menu items come from the R.array.customer_new resource, and the switch below maps their
     * positions to actions. Reordering that resource changes which action each item starts.
     */
    public void initPopupMenu() {
        popupMenu = new ActionPopupMenu(this, R.array.customer_new);
        popupMenu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, String title) {
                switch (position) {
                case 0:
                    CustomerListActivity.this.takePhoto();
                    break;
                case 1: // 新建
                    CustomerNavigator.openNewCustomerForResult(CustomerListActivity.this);
                    break;
                case 2: {// 网页管理
                    Resources r = getResources();
                    VerifyNavigator.openWebConsole(CustomerListActivity.this,
                            r.getString(R.string.web_pocket_input),
                            r.getString(R.string.login_web_customer_alert),
                            r.getString(R.string.login_web));
                    break;
                }
                case 3: {
                    loadMassTextingStatus();
                    break;
                }
                default:
                    break;
                }

                // The menu closes after any item, including positions with no action.
                popupMenu.dismiss();
            }

        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo path across recreation, so the camera result can still find the file.
        outState.putString("logoPath", photoPath);
        Log.i("CustomerListActivity", "onSaveInstanceState logopath:" + photoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the path saved above before onActivityResult reads it.
        photoPath = savedInstanceState.getString("logoPath");
        Log.i("CustomerListActivity", "onRestoreInstanceState logopath:" + photoPath);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newly created customer id is checked first and a selected id second. Any id above zero
        // loads that customer into the list.
        if (intent != null) {
            // 处理相似客户
            long customerIdSim = intent.getLongExtra("extra_custm_sid_created", -1L);
            AppLogger.log("CustomerListActivity", "创建客户时相似客户创建成功后回调到列表界面 创建客户id:" + customerIdSim);
            if (customerIdSim > 0) {
                loadCreatedCustomer(customerIdSim);
            } else {
                customerIdSim = intent.getLongExtra("extra_customer_sid_selected", -1L);
                if (customerIdSim > 0) {
                    loadCreatedCustomer(customerIdSim);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Request code 3 handles the photo whose path is in
        // photoPath, and 110 handles the new-customer result.
        if (resultCode == RESULT_OK) {
	        switch (requestCode) {
		        case 3:
			        try {
				        // The file check only writes to the log, and any exception it throws is
				        // logged too.
				        File file = new File(photoPath);
				        AppLogger.log("CustomerListActivity", "拍照结束开始处理图片:" + photoPath + " file:" + file.exists() + " length:"
						        + file.length());
			        } catch (Exception e) {
				        AppLogger.log("CustomerListActivity", "LogoPath文件异常:" + Log.getStackTraceString(e));
			        }
			        // Nothing more is done for the photo once the screen is finishing.
			        if (isFinishing()) {
				        break;
			        }
			        BitmapUtils.CompressOption option = new BitmapUtils.CompressOption();
			        // The compress options bound the image to 1024 by 768, and the result goes
			        // into the folder of the temporary image file.
			        option.maxWidth = 1024;
			        option.maxHeight = 768;
			        try {
						File dir = FileUtils.getTempImageFile();
				        BitmapUtils.CompResult result = BitmapUtils.compressToCache(photoPath, option, 70, false, dir.getParentFile());
				        Intent smallIntent = new Intent(CustomerListActivity.this, BlankActivity.class);
				        smallIntent.putExtra("key_path", result.file.getAbsolutePath());
				        // 把放到壳上的fragment 所在的activiy的class 给blankActiivty
				        Class cls = getFromActivityClass();
				        // With no origin class given, this screen's own class goes to
				        // BlankActivity.
				        if (cls == null) {
					        cls = CustomerListActivity.this.getClass();
				        }
				        smallIntent.putExtra("key_from_activity", cls);
				        startActivity(smallIntent);
			        } catch (Exception e) {
				        e.printStackTrace();
				        AppLogger.log("CustomerListActivity", Log.getStackTraceString(e));
			        }
			        break;
                case 110:
                    if (data != null) {
                        // An id of 0 means none was returned, so the whole list is reloaded
                        // instead.
                        long customerIdCreated = data.getLongExtra("extra_custm_sid_created", 0L);
                        AppLogger.log("CustomerListActivity", "创建客户成功后回调到列表界面 创建客户id:" + customerIdCreated);
                        if(customerIdCreated != 0){
                            loadCreatedCustomer(customerIdCreated);
                        }else{
                            reloadList();
                        }
                    }
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * 把放到壳上的fragment 所在的activiy的class 给blankActiivty
     */
    protected Class getFromActivityClass() {
        return null;
    }

    /**
     * Fetches the new customer with the current sort type (CREATE_TIME if none) and shows it
     * without a full reload.
     */
    public void loadCreatedCustomer(long customerId) {
        AppLogger.log("CustomerListActivity", "创建完成后返回创建成功的客户的sid:" + customerId);
        CustomerService.getCustomerLineVo(customerId, sortType == null ? CustomerSortType.CREATE_TIME : sortType, new RequestSingleCallbackImpl() {

            @Override
            public void onSingleResult(CallbackResult<?> result) {
                if (result.isError) {
                    return;
                }
                CustomerLineVo newVo = (CustomerLineVo) result.data;
                if (newVo != null) {
                    // Unfiltered, the customer goes to the top. Filtered, replaceOrRemoveVo puts
                    // it in sort order, or leaves it out when it does not match the selected
                    // labels.
                    if (!isFilterActive()) {
                        customerVos.add(0, newVo);
                    } else {
                        replaceOrRemoveVo(newVo);
                    }
                    adapter.notifyDataSetChanged();
                    noDataView.setVisibility(CollectionUtils.isNotEmpty(customerVos) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter dropdown, and only a second back leaves the screen.
        if (isFilterEnabled() && filterBar.isPopupShowing()) {
            filterBar.dismissPopup();
            return;
        }
        super.onBackPressed();
    }


    /**
     * Closes any earlier dialog before showing a new one, so the field never loses track of a
     * dialog that is still open.
     */
    public void showLoadingDialog() {
        if (!isFinishing()) {
            dismissLoadingDialog();
            loadingDialog = LoadingDialog.showLoading(this, R.string.loading);
        }
    }

    /**
     * Same as showLoadingDialog, but with an empty message. loadCustomers uses it while an empty
     * local page waits for the network.
     */
    public void showMessageDialog() {
        if (!isFinishing()) {
            dismissLoadingDialog();
            loadingDialog = new LoadingDialog(this);
            loadingDialog.updateMessage("");
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // Also closes the spinner that showLoading("") opened.
        super.dismissLoadingDialog();
        // Closing can throw when the window is already gone. Exceptions and Errors are logged and
        // ignored, so teardown goes on.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            AppLogger.log("CustomerListActivity", "dismissDialog accure exception:" + e);
        } catch (Error e) {
            AppLogger.log("CustomerListActivity", "dismissDialog accure error:" + e);
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;

            case R.id.view_title_right:
                // Lines the menu's right edge up with the button's right edge, then moves it 14
                // pixels further left. A 300-pixel menu under a 100-pixel button gives -300 + 100
                // - 14 = -214.
                int xoff = -popupMenu.getWidth() + v.getWidth() - 14;
                popupMenu.showAsDropDown(v, xoff, -10);
                break;

            case R.id.view_title_right2:
                // Opens the customer permission screen with the customer permission type and the
                // manager title.
                Intent intent = new Intent(this, CustomerPermissionActivity.class);
                intent.putExtra("permission_type", LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
                intent.putExtra("permission_manager_title", getString(R.string.customer_manager));
                startActivity(intent);
                break;

            default:
                break;
        }
    }


    /**
     * An admin holding the CRM privilege whose customer privilege level is 0 gets the page for
     * admins who may not view their own data. Everyone else gets the general permission hint for
     * that level and admin.
     */
    protected void checkCustomerPermission(int customerPrivilege, Contact admin) {
        // 管理员设置了管理员不能查看自己数据,  点击看自己数据
        if (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM) && customerPrivilege == 0) {
            CustomerNavigator.openUnModifyAdmin(this, getString(R.string.admin_customer_not_permission_hit),
                    getString(R.string.apply_no_customer_look_record_title));
        } else {
            CustomerNavigator.openCustomerPermissionHint(this, customerPrivilege, admin, null);
        }
    }

    protected boolean showFilterEntry() {
        return true;
    }

    protected void openAdvancedFilter() {
        CustomerNavigator.openCustomerFilterType(this);
    }

    protected String getNewlyFollowLabel() {
        return getString(R.string.newly_follow);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch-down is passed to the filter bar first, so it can react to touches outside
        // it, and the event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (filterBar != null) filterBar.dispatchOutsideTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void onFilterBarReady(FilterBar bar) {}

    protected void onSimpleFilterBarReady(FilterBar bar) {}

    /**
     * Builds the bar that floats over the list. It holds a search view and two anchors: anchor 1
     * is served by filterController for loading and multiple selection, anchor 2 by this activity
     * for loading and single selection.
     */
    protected FilterBar createFilterBar() {
        // Created only once and shared with createSimpleFilterBar.
        if (searchClickListener == null) {
            searchClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CustomerListActivity.this, CustomerSearchWithNearbyActivity.class);
                    String type = getSearchType();
                    intent.putExtra("key_search_type", type);
                    startActivity(intent);
                }
            };
        }

        View customerSearch = inflater.inflate(R.layout.view_custm_search, null);
        onSearchHintReady((TextView) customerSearch.findViewById(R.id.tv_search));
        // Inflated with the list's header container for layout params but not attached. The caller
        // decides where the bar goes.
        FilterBar filterBar = (FilterBar) inflater.inflate(R.layout.widget_filterbar, listView.getHeaderContainer(), false);
        filterBar.setBackgroundColor(0xfffafafa); // white_smoke
        filterBar.setLeftBtnShow(true);
        filterBar.init();
        // Subclass setup runs before the search view and the filter items are added.
        onFilterBarReady(filterBar);
        filterBar.setSearchView(customerSearch, searchClickListener);
        filterBar.addFilterItem(filterController, filterController, 1);
        // Anchor 1 holds the label filter from filterController, and anchor 2 holds the sort
        // options served by loadItems.
        filterBar.addFilterItem(this, 2);
        // A single-check controller keeps one selection per dropdown.
        filterBar.setCheckController(new FilterBar.SingleCheckController());
        filterBar.setOnSingleItemSelectListener(this);
        filterBar.setOnMultipleItemsSelectListener(filterController);
        filterBar.setItemEllipsize(TextUtils.TruncateAt.END, 1);
        return filterBar;
    }

    protected void onSearchHintReady(TextView tvSearch) {}

    /**
     * Builds a copy of the bar with the same search view. Its filter items have no loaders and its
     * filters are disabled, and it starts hidden. initHeaderViews shows it at the top when the
     * floating bar is hidden.
     */
    protected FilterBar createSimpleFilterBar() {
        if (searchClickListener == null) {
            searchClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CustomerListActivity.this, CustomerSearchWithNearbyActivity.class);
                    String type = getSearchType();
                    intent.putExtra("key_search_type", type);
                    startActivity(intent);
                }
            };
        }

        View customerSearch = inflater.inflate(R.layout.view_custm_search, null);
        onSearchHintReady((TextView) customerSearch.findViewById(R.id.tv_search));
        FilterBar searchBar = (FilterBar) inflater.inflate(R.layout.widget_filterbar, listView.getHeaderContainer(), false);
        searchBar.setBackgroundColor(0xfffafafa); // white_smoke
        searchBar.setVisibility(View.GONE);
        searchBar.init();
        onSimpleFilterBarReady(searchBar);
        searchBar.setSearchView(customerSearch, searchClickListener);
        // The same two anchors as the real bar, so both lay out alike, but null sources mean this
        // copy cannot open dropdowns.
        searchBar.addFilterItem(null, null, 1);
        searchBar.addFilterItem(null, 2);
        searchBar.disableFilters();
        return searchBar;
    }

    protected boolean showDividerBeforeFilter() {
        return true;
    }

    protected boolean hasFilterBar() {
        return true;
    }

    protected boolean hasInlineFilterBar() {
        return false;
    }

    protected String getSearchType() {
        return CustomerSearchType.FOLLOW.toString();
    }

    protected void onSearchBarClicked() {}

    /**
     * Adds headers in this order: an optional search bar, the scan entry (plus a section title
     * when filtering is off), then the filter bar with dividers. It also wires filterController,
     * which needs filterBar to exist.
     */
    public void initHeaderViews() {
        // The search-bar header is added only when hasSearchBar is true. Its filter entry appears
        // only when showFilterEntry is also true.
        if (hasSearchBar()) {
            View convertView = LayoutInflater.from(this).inflate(R.layout.view_searchbar, listView.getHeaderContainer(), false);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onSearchBarClicked();
                }
            });
            if (showFilterEntry()) {
                View filterView = convertView.findViewById(R.id.tv_filter);
                filterView.setVisibility(View.VISIBLE);
                filterView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openAdvancedFilter();
                    }
                });
            }

            listView.addToHeader(convertView);
        }

        if (showScanHeader) {
        	View view = inflater.inflate(R.layout.view_conents_arrow_header, listView.getHeaderContainer(), false);
            TextView img = (TextView) view.findViewById(R.id.txt_content);
            img.setText(R.string.customer_could_scan);
            ImageView img_line = (ImageView) view.findViewById(R.id.img_line);
            img_line.setVisibility(View.GONE);
            listView.addToHeader(view);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Fast repeated taps are ignored. Request type 1 makes requestPermissionList
                    // end in checkCustomerPermission.
                    if (!ClickGuard.isFastClick()) {
                        requestPermissionList(1);
                    }
                }
            });
            
    		// The section title with the follow count exists only without the filter bar.
    		// updateFollowCount updates it only when it exists.
    		if (!isFilterEnabled()) {
    			View sectionHeader = inflater.inflate(R.layout.new_sections_layout, listView.getHeaderContainer(), false);
    			sectionTitleView = (TextView) sectionHeader.findViewById(R.id.txt_sections);
    			String title = getString(R.string.follow_customer);
    			// customerVos is still empty when onCreate calls this, so the count is added later
    			// by updateFollowCount.
    			if (customerVos.size() > 0) {
    				title += "(" + customerVos.size() + ")";
    			}
    			sectionTitleView.setText(title);
    			listView.addToHeader(sectionHeader);
    		}
        }

        if (isFilterEnabled()) {
            if (hasFilterBar()) {
                if (showDividerBeforeFilter()) {
                    View divider = inflater.inflate(R.layout.view_divider, listView.getHeaderContainer(), false);
                    listView.addToHeader(divider);
                }

                // The cover copy sits in the content frame at the search-bar height, while the
                // real bar floats in the list.
                final FilterBar cover = createSimpleFilterBar();
                filterBar = createFilterBar();
                filterBar.setCover(cover);
                // The height is the search bar dimension.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.search_height));
                FrameLayout container = (FrameLayout) findViewById(R.id.fl_content);
                container.addView(cover, lp);
                listView.addFloatingView(filterBar);
                // When the list hides the floating bar, the cover is shown in its place; when the
                // bar shows again, the cover hides. This keeps one bar visible.
                listView.setFloatingItemManager(new FloatingListView.FloatingItemListener() {

                    @Override
                    public void hideFloatingItem() {
                        if (cover.getVisibility() != View.VISIBLE) {
                            cover.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void showFloatingItem() {
                        if (cover.getVisibility() != View.GONE) {
                            cover.setVisibility(View.GONE);
                        }
                    }
                });
                setupFilterItems(filterBar);

                View divider = inflater.inflate(R.layout.view_divider, listView.getHeaderContainer(), false);
                listView.addToHeader(divider);
            } else if (hasInlineFilterBar()) {
                FrameLayout container = (FrameLayout) findViewById(R.id.fl_for_filterbar);
                filterBar = createFilterBar();
                setupFilterItems(filterBar);

                LinearLayout filter = new LinearLayout(this);
                filter.setOrientation(LinearLayout.VERTICAL);
                View divider = inflater.inflate(R.layout.view_divider, listView.getHeaderContainer(), false);
                filter.addView(filterBar);
                filter.addView(divider);

                container.addView(filter);
            }

            // The controller gets the activity, the bar and this listener. Label results return
            // through onLabelDocReady.
            filterController.setActivity(this);
            filterController.setFilterBar(filterBar);
            filterController.setListener(this);
        }
    }

    /**
     * Sets the starting titles. updateSortTitle replaces the anchor 2 title after a choice.
     */
    protected void setupFilterItems(FilterBar bar) {
        bar.setItemTitle(R.string.filter, 1);
        bar.setItemTitle(getNewlyFollowLabel(), 2);
    }

    /**
     * Indices 0 to 2 are the fixed sorts. When follow-up is enabled, indices 3 to 5 are 7, 14 and
     * 30 days not followed. getSortType, updateSortTitle and followDayMillis all rely on this
     * order; index 4, for example, maps to 14 days.
     */
    protected ArrayList<Object> buildFilterOptions() {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(getString(R.string.newly_follow_details));
        list.add(getString(R.string.newly_update_details));
        list.add(getString(R.string.closest_to_me_details));
        if (isFollowupEnabled()) {
	        for (int days : followDayOptions) {
		        list.add(getString(R.string.x_days_not_followed, days));
	        }
        }
        return list;
    }
    
    /**
     * Only updates the section title when it exists. A count of 0 or less shows the bare title
     * without brackets.
     */
    public void updateFollowCount(long count) {
    	if (sectionTitleView != null) {
			String title = getString(R.string.follow_customer);
			if (count > 0) {
				title += "(" + count + ")";
			}
			sectionTitleView.setText(title);
		}
	}

    /**
     * The extra must be the Contact passed with the hint. The chat opens with the clear-top flag.
     */
    public static class ChatHintCallback implements HintActivity.OnLinkClickListener {

        @Override
        public void onHintAction(HintActivity activity, Object extra) {
            ChatLauncher launcher = new ChatLauncher();
            launcher.startContactChat(activity, (Contact) extra, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
        }
    }

    /**
     * Cancels a pending permission lookup when leaving, so its callbacks do not open screens after
     * the activity is gone.
     */
    @Override
    public void finish() {
        super.finish();
        if (permissionTask != null && !permissionTask.isCancelled()) {
            permissionTask.cancel(true);
            permissionTask = null;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows come first in the list. Row positions are shifted by the header count, and
        // taps on headers are ignored.
        if (position < listView.getHeaderViewsCount()) {
            return;
        }
        // Opens the customer's details and remembers the row, so the next resume re-fetches just
        // that row. An out-of-range position is caught and logged.
        try {
            CustomerNavigator.openCustomerInfoFull(
                    this,
                    customerVos.get(position - listView.getHeaderViewsCount()).serverId,
                    false, customerVos.get(position - listView.getHeaderViewsCount()));

            // 选中的条目用于更新列表
            selectedVo = customerVos.get(position - listView.getHeaderViewsCount());
        }catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * 显示客户数据
     */
    public void showCustomerList(List<CustomerLineVo> list, boolean spcode) {
        // Replaces the whole list with the given rows. list must not be null, because it is passed
        // to addAll.
        Log.i("CustomerListActivity", "postDataToUiThread clear:" + list);
        customerVos.clear();
        customerVos.addAll(list);
        // Only a network result (spcode true) may show the no-data text when empty. A local result
        // hides it, so a cached empty state does not flash.
        if (spcode && !CollectionUtils.isNotEmpty(customerVos)) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        // The subclass hook sees the new rows before the adapter redraws.
        onListDataChanged(customerVos, spcode);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from showCustomerList with the updated list and the same network flag.
     */
    protected void onListDataChanged(List<CustomerLineVo> vos, boolean spcode) {
    	
    }

    public void setRefreshHintVisibility(int visibility) {
    	emptyRefreshView.setVisibility(visibility);
    }

	/*
	 * ============================= for order by distance begin
	 * ==============================
	 */

	private boolean firstLoad = false;
	/**
	 * Read from the launch intent in onCreate.
	 */
	protected boolean refreshOnResume = false;

	protected AMapLocationManager locator;
	/**
	 * Set when a location fix should reload the list from the top. onLocateFinish clears it after
	 * using it.
	 */
	private boolean pendingReload;
	/**
	 * updatePosition starts a load only while this is set, so a fix that arrives with nothing
	 * waiting just stores the position.
	 */
	private boolean pendingLocate;
	/**
	 * True during a filtered pull-down. refreshCallback then skips the retry view on error and
	 * resets the flag.
	 */
	private boolean pullRefreshing;

    protected void initLocator() {
        locator = AMapLocationManager.getInstance(this);
    }

    /**
     * Starts the location service, attaches the shared listener and asks for continuous updates
     * with 2000L as the argument. The listener stops them again after one usable fix or a failure.
     */
    protected void startLocating() {
        if (locator != null) {
            locator.startService(this);
            locator.setCallback(locateListener);
            // 离我最近
            locator.startContinuousLocation(2000L);

        }
    }

    protected void stopLocating() {
        if (locator != null) {
            // The callback is detached before stopping, so no late result reaches the listener.
            locator.setCallback(null);
            locator.stopLocation();
        }
    }

    private AMapLocationManager.LocationCallback locateListener = new AMapLocationManager.LocationCallback() {

        // Counts invalid fixes across attempts. It is reset only when the service is restarted.
        private int failCount;

        @Override
        public void onLocationResult(LocationInfo locationInfo) {

            // A fix is unusable if it is null, flagged invalid, or has both coordinates at 0.
            boolean valid = locationInfo != null && locationInfo.valid
                    && (locationInfo.longitude != 0 || locationInfo.latitude != 0);
            if (!valid) {
                failCount += 1;
                // On the sixth invalid fix in a row, the service is restarted and locating starts
                // again without reporting failure. The first five each stop locating and report
                // failure.
                if (failCount > 5) {
                    locator.restartService(CustomerListActivity.this);
                    failCount = 0;
                    startLocating();
                    return;
                }
                // Stopping before reporting means the retry view is shown only once per attempt.
                stopLocating();
                onLocateFinish(false);

                // On failure the location result's address text is shown as a toast.
                if (locationInfo != null) {
                    Toast.makeText(CustomerListActivity.this, locationInfo.address, Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }

            // Without a short address, the coordinates are first resolved to one. The position is
            // stored only after that callback.
            if (TextUtils.isEmpty(locationInfo.addressWithoutProvince)) {
                final LocationInfo temp = locationInfo;
                AddressResolver resolver = new AddressResolver(locationInfo.latitude, locationInfo.longitude);
                resolver.resolveAddress(CustomerListActivity.this, new AddressResolver.AddressListener() {

                    @Override
                    public void onResolved(String address) {
                        temp.addressWithoutProvince = address;
                        updatePosition(temp);
                    }
                });
            } else {
                updatePosition(locationInfo);
            }

        }

        // One usable fix is enough, so locating stops here. The position is stored, and the list
        // loads from it only when a locate was requested.
        private void updatePosition(LocationInfo locationInfo) {
            stopLocating();
            if (locationInfo != null) {
            	currentPosition = new MapPosition(locationInfo.latitude, locationInfo.longitude, locationInfo.addressWithoutProvince);
                if (pendingLocate) {
                    onLocateFinish(true);
                }
            } else {
                onLocateFinish(false);
            }
        }

    };

    /**
     * On success, a waiting reload fetches the first page; otherwise the next page after the last
     * row is appended. On failure, the spinner closes and the retry text appears.
     */
    private void onLocateFinish(boolean success) {
        AppLogger.log("CustomerListActivity", "onLocateFinish:  success = " + success + "  loading = " + pendingReload);
        if (success) {
            if (pendingReload) {
                pendingReload = false;
				loadPage(-1, 20, false);
            } else {
                if (customerVos.size() > 0) {
                    long lastId = customerVos.get(customerVos.size() - 1).serverId;

					// A last id of zero or less is replaced by -1, so the load starts from the
					// first page instead of an invalid cursor.
					loadPage(lastId <= 0 ? -1 : lastId, 20, true);
                } else {
					loadPage(-1, 20, false);
                }
            }
        } else {
            dismissLoadingDialog();
            emptyRefreshView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks filtered mode as started, so later refreshes come here. The position is sent only for
     * the nearby sort. scrollDown chooses loadMoreCallback, which appends, over refreshCallback,
     * which replaces; -1 as lastId asks for the first page.
     */
    protected void loadPage(long lastId, int num, boolean scrollDown) {
        dataLoaded = true;
        CustomerService.filterCustomers(
                lastId, sortType == CustomerSortType.NEAR_BY ? currentPosition : null, num,
                selectedLabels, sortType, sortTime, scrollDown ? loadMoreCallback : refreshCallback);
    }

    /**
     * ============================= for order by distance end ==============================
     */

    // filter by labels

    protected CustomerSortType sortType = null;
    /**
     * Labels for the next request. Anchor 1 fills it through onLabelDocReady, and
     * resetToFollowTime clears it.
     */
    protected CustomerLabelDoc selectedLabels = new CustomerLabelDoc();

    /**
     * The sort type of the last successful first page, used by onSingleSelected to skip a reload
     * that would change nothing.
     */
    protected CustomerSortType lastSortType = null;
    /**
     * The labels of the last successful first page. onLabelDocReady compares against them.
     */
    protected CustomerLabelDoc lastLabels = new CustomerLabelDoc();

    /**
     * Handles the label dropdown (anchor 1). This class forwards the FilterBar loader calls to it.
     */
    protected CustomerLabelFilterLoader filterController = new CustomerLabelFilterLoader();

    /**
     * Handles first-page filtered results. On success it records the applied sort and labels and
     * replaces the list; an empty result shows the no-content text.
     */
    protected ResultCallback refreshCallback = new ResultCallback() {
        @Override
        public <T> void onResult(final CallbackResult<T> result) {
            // Results arriving after the screen has closed are dropped before anything is posted
            // to the UI thread.
            if (isFinishing() || isActivityDestroyed()) {
                return;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    dismissLoadingDialog();
                    pullListView.onPullDownRefreshComplete();
                    if (result.isError) {
                        // A failed pull-down keeps its rows and only shows the error. A failed
                        // full reload also shows the retry text.
                        if (!pullRefreshing) {
                            emptyRefreshView.setVisibility(View.VISIBLE);
                        }
                        pullRefreshing = false;

                       new ErrorHandler().showError(CustomerListActivity.this, result.errorCode);
                    } else {
                        pullRefreshing = false;

                        // lastSortType and lastLabels change only after a success, so a failed
                        // request can be repeated by choosing the same options again.
                        lastSortType = sortType;
                        lastLabels.labelRecords.clear();
                        lastLabels.labelRecords.addAll(selectedLabels.labelRecords);

                        CustomerListResponse rsp = ((CustomerListResponse) result.data);

                        Log.i("CustomerListActivity", "addcallback clear.");
                        customerVos.clear();

                        // A null response, or a null or empty customer list, shows no content on
                        // an already cleared list.
                        if (rsp == null || rsp.customers == null || rsp.customers.size() <= 0) {
                            noDataView.setText(R.string.no_content);
                            noDataView.setVisibility(View.VISIBLE);
                            AppLogger.log("CustomerListActivity", "rsp is null");
                        } else {
                            // For the nearby sort, each row with a distance of zero or more is
                            // marked to show it.
                            if (sortType == CustomerSortType.NEAR_BY) {
                            	for (CustomerLineVo vo : rsp.customers) {
                            		if (vo.distance >= 0D) {
                            			vo.showDistance = true;
                            		}
								}
                            }
                            customerVos.addAll(rsp.customers);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Handles later filtered pages. Rows are appended, and an empty page switches pull-up off
     * because there is nothing more.
     */
    protected ResultCallback loadMoreCallback = new ResultCallback() {
        @Override
        public <T> void onResult(final CallbackResult<T> result) {
            if (isFinishing()) {
                return;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    pullListView.onPullUpRefreshComplete();
                    if (result.isError) {
                    	  new ErrorHandler().showError(CustomerListActivity.this, result.errorCode);
                    } else {
                        CustomerListResponse rsp = ((CustomerListResponse) result.data);
                        // A null response only logs and leaves pull-up enabled.
                        if (rsp == null) {
                            AppLogger.log("CustomerListActivity", "rsp is null");
                        } else if (rsp.customers == null || rsp.customers.size() <= 0) {
                        	pullListView.setPullLoadEnabled(false);

						} else {
                        	if (sortType == CustomerSortType.NEAR_BY) {
                        		for (CustomerLineVo vo : rsp.customers) {
                        			if (vo.distance >= 0D) {
                        				vo.showDistance = true;
                        			}
                        		}
                        	}
                        	customerVos.addAll(rsp.customers);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            });
        }
    };

	/**
	 * Maps a sort-option index to a sort type. Indices 3 to 5 all map to LAST_FOLLOW_TIME and
	 * differ only through sortTime. Any other index gives null.
	 */
	protected CustomerSortType getSortType(int index) {
		CustomerSortType type=null;
		switch (index) {
		case 0:
			type = CustomerSortType.FOLLOW_TIME;
			break;
		case 1:
			type = CustomerSortType.MODIFY_TIME;
			break;
		case 2:
			type = CustomerSortType.NEAR_BY;
			break;
		case 3:
		case 4:
		case 5:
			type = CustomerSortType.LAST_FOLLOW_TIME;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Only anchor 2 has sort titles. Indices 3 to 5 share one "not followed" title.
	 */
	protected void updateSortTitle(int index, int anchor) {
		if (anchor == 2) {
			switch (index) {
	        case 0:
	            filterBar.setItemTitle(R.string.newly_follow, anchor);
	            break;
	        case 1:
	            filterBar.setItemTitle(R.string.newly_update, anchor);
	            break;
	        case 2:
	            filterBar.setItemTitle(R.string.closest_to_me, anchor);
	            break;
	        case 3:
	        case 4:
	        case 5:
	            filterBar.setItemTitle(R.string.not_followed, anchor);
	            break;
	        default:
	            break;
	        }
        }
	}

	/**
	 * All child-item requests come from anchor 1, so they go straight to the label controller.
	 */
	@Override
	public void loadChildItems(FilterBar.ChildItemsCallback title, int position, int anchor) {
	    if (filterController != null) filterController.loadChildItems(title, position, anchor);
	}

	@Override
	public void retry(FilterBar.ChildItemsCallback title, int position, int anchor) {
	    if (filterController != null) filterController.retry(title, position, anchor);
	}

	@Override
	public void cancelLoadChildItems(FilterBar.ChildItemsCallback title, int position, int anchor) {
	    if (filterController != null) filterController.cancelLoadChildItems(title, position, anchor);
	}

	/**
	 * Anchor 1 gets its items from the label controller. Anchor 2 gets the locally built sort
	 * options, created on first use.
	 */
	@Override
	public void loadItems(FilterBar.ItemsCallback content, int anchor) {
        switch (anchor) {
            case 1:
                if (filterController != null) filterController.loadItems(content, anchor);
                break;
            case 2:
                if (options == null) {
                    options = buildFilterOptions();
                }
                content.onItemsLoaded(options, -1, anchor);
                break;
            default:
                break;
        }
	}

	/**
	 * Only anchor 1 can be retried. The anchor 2 options are built locally, so there is nothing to
	 * fetch again.
	 */
	@Override
	public void retry(FilterBar.ItemsCallback content, int anchor) {
        switch (anchor) {
        case 1:
            if (filterController != null) filterController.retry(content, anchor);
            break;
        default:
            break;
        }
	}

	@Override
	public void cancelLoadItems(FilterBar.ItemsCallback content, int anchor) {
	    if (filterController != null) filterController.cancelLoadItems(content, anchor);
	}

	/**
	 * Sort choice on anchor 2. It updates the title and sort type, sets the day window for "not
	 * followed" options, switches the adapter's distance mode and reloads.
	 */
	@Override
	public void onSingleSelected(int titleIndex, int anchor) {
        if (anchor == 2) {
        	updateSortTitle(titleIndex, anchor);
            sortType = getSortType(titleIndex);
            // The && binds first, so this is a changed non-null sort type OR a changed index. The
            // index test lets a switch from 7 to 14 days reload even though both map to the same
            // type.
            if (sortType != null && !sortType.equals(lastSortType) || titleIndex != lastFilterIndex) {
                lastFilterIndex = titleIndex;
                if (sortType != null) {
                	if (!sortType.equals(CustomerSortType.LAST_FOLLOW_TIME)) {
                        sortTime = null;
                    } else {
                        // For index 3, 4 or 5 this picks followDayMillis[0], [1] or [2]. Index 5,
                        // for example, gives 2,592,000,000 ms.
                        sortTime = followDayMillis[titleIndex - 3];
                    }
                }

                adapter.setDistanceMode(sortType == CustomerSortType.NEAR_BY);
                resetFilterAndReload();
            }
        }
	}

    /**
     * A column's choice changed: the reloaded list is shown from its top.
     */
    @Override
    public void onFilterItemChanged(FilterBar.FilterItem filterItem, int filterItemIndex) {
        listView.setSelection(0);
    }

    /**
     * Copies the chosen labels into selectedLabels. The list reloads only when they differ from
     * the last successfully applied labels.
     */
    @Override
    public void onLabelDocReady(CustomerLabelDoc doc) {
        selectedLabels.labelRecords.clear();
        selectedLabels.labelRecords.addAll(doc.labelRecords);

        if (!CustomerLabelFilterLoader.areLabelRecordsEqual(selectedLabels.labelRecords, lastLabels.labelRecords)) {
            resetFilterAndReload();
        }
    }

    /**
     * Clears the list and the empty states, re-enables pull-up and shows the spinner. The nearby
     * sort waits for a location before loading; every other sort loads the first page at once.
     */
    protected void resetFilterAndReload() {
        Log.i("CustomerListActivity", "filter clear.");
        customerVos.clear();
        adapter.notifyDataSetChanged();
        noDataView.setVisibility(View.GONE);
        pullListView.setPullLoadEnabled(true);
        showLoading("");

        pendingReload = true;

        // In the nearby branch, dataLoaded is set before the load so that pulls during locating
        // already use filtered mode. pendingLocate lets updatePosition trigger onLocateFinish.
        if (sortType == CustomerSortType.NEAR_BY) {
            dataLoaded = true;
            pendingLocate = true;
            startLocating();
        } else {
			loadPage(-1, 20, false);
            // The label state goes back to NORMAL only here, so onStart stops resetting the sort
            // once a non-nearby reload has run.
            filterController.setLabelState(CustomerPermissions.LabelState.NORMAL);
        }
    }

    /**
     * Cancels any running lookup and starts a new one for the customer permission type. A loading
     * dialog shows while the permission syncs over the network.
     */
    protected void requestPermissionList(final int requestType) {
        if (permissionTask != null && !permissionTask.isCancelled()) {
            permissionTask.cancel(true);
            permissionTask = null;
        }
        permissionTask = CustomerService.loadPermission(new CustomerService.PermissionCallback() {

            @Override
            public void startSyncNetPermissionCallback() {
                showLoadingDialog();
            }

            @Override
            public void endSyncNetPermissionCallback() {
                dismissLoadingDialog();
            }

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    return;
                }

                CustomerService.PermissionInfo permissionInfo = (CustomerService.PermissionInfo) result.data;
                // An error, or a result without an admin contact, ends the lookup without opening
                // anything.
                if (permissionInfo.admin == null) {
                    return;
                }

                // Type 1 comes from the scan header and checks the customer permission. Type 2
                // comes from the map button and opens the map with the permission level.
                switch (requestType) {
                case 1:
                    checkCustomerPermission(permissionInfo.level, permissionInfo.admin);
                    break;
                case 2:
                    openCustomerGroup(permissionInfo.level);
                    break;
                default:
                    break;
                }
            }

        }, LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
    }

    protected boolean isCustomerMapEnabled() {
        return true;
    }

    /**
     * Queries the customer-map configuration only when isCustomerMapEnabled is true. An enabled
     * result adds the map button on the UI thread, and a failure does nothing.
     */
    protected void loadMapModelConfig() {
    	// 默认是开启地图模式的
        if (isCustomerMapEnabled()) {
            StoreService.queryConfigure(ConfigureModule.CUSTOMER_MAP, new ResultCallback2<ConfigureItem>() {

                @Override
                public void onSuccess(ConfigureItem result, List<ConfigureItem> resultItems) {
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                    if (result != null && result.enabled) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showMapModelButton();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int resultCode) {
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * Creates the floating map button and pins it to the bottom-right corner of the content frame,
     * inset by the two dimension resources.
     */
    private void showMapModelButton() {
        int mapButtonBottom = getResources().getDimensionPixelOffset(R.dimen.custm_map_model_margin_bottom);
        int mapButtonRight = getResources().getDimensionPixelOffset(R.dimen.custm_map_model_margin_right);
        BottomFloatView floatView = new BottomFloatView(this);
        floatView.setIcon(R.drawable.v2__custom__map_model);
        floatView.setIconBackground(R.drawable.shape_circle_map_green);
        floatView.setText(R.string.map_model_title);
        floatView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	openMapView();
			}
		});
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.setMargins(0, 0, mapButtonRight, mapButtonBottom);
        FrameLayout container = (FrameLayout) findViewById(R.id.fl_content);
        container.addView(floatView, lp);
    }

	/**
	 * The map opens only after requestPermissionList(2) returns a permission level.
	 */
	protected void openMapView() {
		requestPermissionList(2);
	}

	/**
	 * Calls the CustomerNavigator in the customer package, not the imported one. A privilege level
	 * of 0 passes false, and any other level passes true.
	 */
	protected void openCustomerGroup(int privilege) {
		com.garsadex.pocket.customer.CustomerNavigator.openMapModel(this, 0, privilege != 0);
	}

}
