/*
 * Drives the customer detail screen. Each load method starts an asynchronous query through a
 * service and passes the result to CustomerInfoView, mostly by posting to the Handler so that view
 * calls run on the thread that built the presenter. loadCustomerInfo chains into
 * loadCustomerLabels once details arrive, and the count loaders cache successful counts through
 * PersonalConfigureService keyed by customer id. Shared state links the calls: hasPermission from
 * checkPermission is read by loadCustomerInfo, and draftCount from the first local page of records
 * is added in loadComRecordCount. customerId starts at 0, so setCustomerId should come before any
 * load.
 */
package com.garsadex.pocket.customer;

import android.os.Handler;
import android.util.Log;

import com.garsadex.pocket.common.LoadStatus;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.service.AttachmentService;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.customer.wedget.CustomerInfoView;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.protobuf.PB_SdRelateCntRsp;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.schedule.service.ScheduleService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomerInfoPresenter {
    private CustomerInfoView view;
    private long customerId;
    /**
     * Starts true, so details shown before checkPermission answers are shown as permitted.
     */
    private boolean hasPermission = true;
    private boolean locked = false;
    /**
     * Number of draft records in the latest local first page; it is added to the server's record
     * count.
     */
    private int draftCount;
    private CustomerDetailVo customerDetail;
    private Handler handler;

    public CustomerInfoPresenter(CustomerInfoView view) {
        this.view = view;
        // Handler() binds to the Looper of the constructing thread, so the presenter must be built
        // on a thread that has a Looper.
        handler = new Handler();
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public CustomerDetailVo getCustomerDetail() {
        return customerDetail;
    }

    public void loadCustomerInfo(boolean backgroundLoad) {
        Log.i("CustomerInfoPresenter", "load data:" + backgroundLoad);
        CustomerService.getCustomerDetail(customerId, new DataCallback() {
            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                // An error is reported to the view; a success with null data is ignored entirely.
                if (result.isError) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showLoadError(result);
                        }
                    });
                } else if (result.data != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CustomerDetailVo detailVo = (CustomerDetailVo) result.data;
                            // Stored before the view is told, so getCustomerDetail reflects the
                            // newest load; labels are requested only after a successful detail
                            // load.
                            customerDetail = detailVo;
                            if (detailVo != null) {
                                view.showCustomerInfo(result.source, hasPermission, detailVo);
                                view.bindCustomer(customerId, detailVo, result.source);
                                loadCustomerLabels();
                            }
                        }
                    });

                }
            }
        }, backgroundLoad);
    }

    /**
     * 检验是否有客户权限
     */
    public void checkPermission() {
        Log.i("CustomerInfoPresenter", "checkPermission");
        CustomerService.checkPermission(customerId, new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(ResultCallback.CallbackResult<?> result) {
                // A null answer counts as no permission, and an error keeps the previous value.
                // The view is called directly on the callback's thread, not through the handler.
                if (!result.isError) {
                    Boolean per = (Boolean) result.data;
                    if (per == null) {
                        per = false;
                    }
                    hasPermission = per;
                    view.showPermission(hasPermission);
                }
            }
        });
    }

    /**
     * 加载关联动态
     */
    public void loadComRecords(final long sid, final int count, final boolean refresh) {
        ComRecordService.queryComRecords(customerId, sid, count, new DataCallback() {
            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A sid of 0 asks for the first page and goes through the full result
                        // handling; any other sid loads a further page after that record.
                        if (sid == 0) {
                            handleComRecordResult(result, refresh);
                        } else {
                            handleComRecordPage(sid, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * 加载机会数量
     */
    public void loadSalesOppNumber() {
        SalesOppCounter.queryCount(customerId, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // The count is cached before the UI update. A failed save is only printed, and the
                // view still gets the count, with null shown as 0.
                if (!result.isError) {
                    Long count = (Long) result.data;
                    try {
                        PersonalConfigureService.save(ConfigureModule.CUSTOMER_SALES_NUMBER, "" + count, "" + customerId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isError) {
                            Long count = (Long) result.data;
                            view.setSalesOppCount(count == null ? 0 : count);
                        }
                    }
                });
            }
        });
    }

    public void loadScheduleCount() {
        // Only the first element of cnts is cached and shown; an empty list changes nothing.
        new ScheduleService().getRelateCount(4, customerId, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                if (!result.isError) {
                    PB_SdRelateCntRsp data = (PB_SdRelateCntRsp) result.data;
                    try {
                        ArrayList<Integer> cnts = (ArrayList<Integer>) data.cnts;
                        if (CollectionUtils.isNotEmpty(cnts)) {
                            PersonalConfigureService.save(ConfigureModule.CUSTOMER_SCHEDULE_NUMBER, "" + cnts.get(0), "" + customerId);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isError) {
                            AppLogger.log("CustomerInfoPresenter", "获取提醒数量失败:" + result.errorCode);
                        } else {
                            ArrayList<Integer> cnts = (ArrayList<Integer>) ((PB_SdRelateCntRsp) result.data).cnts;
                            if (CollectionUtils.isNotEmpty(cnts)) {
                                view.setScheduleCount(cnts.get(0));
                            }
                        }
                    }
                });
            }
        }, true);
    }

    public void handleComRecordResult(final DataCallback.DataResult<?> result, boolean refresh) {
        // Local results come from the cache and set draftCount; remote results only set the load
        // status and the list.
        if (result.source == DataCallback.ResultSource.LOCALE) {
            if (result.isError) {
                view.setLoadStatus(LoadStatus.NO_DATA);
            } else {
                List<?> data = result.list;
                // Reset for each local result. Example: 3 local records with 2 drafts give
                // draftCount 2.
                draftCount = 0;
                if (data != null) {
                    for (ComRecordLineVo vo : (List<ComRecordLineVo>) data) {
                        if (vo.type == ComRecordService.LegworkRecordType.LEGWORK_DRAFT) {
                            draftCount++;
                        }
                    }
                }
                // On a non-refresh load, an empty local cache shows LOADING_DATA rather than
                // NO_DATA, because the remote answer is still to come.
                if (!refresh) {
                    if (!CollectionUtils.isNotEmpty(data)) {
                        view.setLoadStatus(LoadStatus.LOADING_DATA);
                    } else {
                        view.setLoadStatus(LoadStatus.NORMAL);
                    }
                }
                view.showComRecords(0, (List<ComRecordLineVo>) data);
            }
        } else {
            if (result.isError) {
                // A failed remote load retries the first page of 5 after 2 seconds while the view
                // is open, and each further failure schedules another retry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!view.isFinishing()) {
                            Log.e("CustomerInfoPresenter", "loadComRecord error:" + result.errorCode + "  resend");
                            loadComRecords(0, 5, false);
                        }
                    }
                }, 2000);
            } else {
                List<?> data = result.list;
                if (!CollectionUtils.isNotEmpty(data)) {
                    view.setLoadStatus(LoadStatus.NO_DATA);
                } else {
                    view.setLoadStatus(LoadStatus.NORMAL);
                }
                view.showComRecords(0, (List<ComRecordLineVo>) data);
            }
        }
    }

    public void handleComRecordPage(long sid, DataCallback.DataResult<?> result) {
        List<?> data = result.list;
        // The page is shown even when the result is an error, and the error is reported
        // afterwards.
        view.setLoadStatus(LoadStatus.NORMAL);
        view.showComRecords(sid, (List<ComRecordLineVo>) data);
        if (result.isError) {
            view.showLoadError(result);
        }
    }

    public void loadComRecordCount() {
        ComRecordService.queryComRecordCount(customerId, new DataCallback() {
            @Override
            public <T> void onResult(final DataCallback.DataResult<T> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isError) {
                            Integer count = (Integer) result.data;
                            count = count == null ? 0 : count;
                            // Example: a server count of 10 plus a draftCount of 2 shows 12. If
                            // the local first page has not loaded yet, draftCount is still 0 or
                            // left from an older load.
                            count += draftCount;
                            view.setComRecordCount(count);
                        }
                    }
                });
            }
        });
    }

    public void loadNearCount() {
        // A null count becomes 0 before it is cached and shown; a failed cache save does not stop
        // the view update.
        CustomerService.queryNearCount(5000, customerId, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                if (!result.isError) {
                    Integer count;
                    try {
                        count = (Integer) result.data;
                        count = count == null ? 0 : count;
                        PersonalConfigureService.save(ConfigureModule.CUSTOMER_NEAR_NUMBER, "" + count, "" + customerId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isError) {
                            Integer count = (Integer) result.data;
                            count = count == null ? 0 : count;
                            view.setNearCount(count);
                        }
                    }
                });

            }
        });
    }

    public void loadRelatedCount() {
        // The attachment count is queried in doInBackground and delivered through onPostExecute to
        // onCountLoaded.
        new BackgroundTask() {

            @Override
            protected void onPostExecute(Object param) {
                BooleanResult result = (BooleanResult) param;
                onCountLoaded(result);
            }

            @Override
            protected Object doInBackground(Object[] p) {
                return loadCount(p);
            }

            protected BooleanResult<Integer> loadCount(Object... p) {
                BooleanResult<Integer> result = AttachmentService.queryCount(0, customerId);
                if (result == null) {
                    return null;
                }
                return result;
            }

            protected void onCountLoaded(BooleanResult<Integer> result) {
                // 界面已关闭时不再更新
                if (view == null || view.isFinishing() || view.isDestroyed())
                    return;
                // A failed result or a null count leaves the view's attachment count unchanged.
                if (result != null && !result.failed) {
                    Integer count = result.data;
                    if (count != null)
                        view.setAttachmentCount(count);
                }
                // Reached only while the view is still alive, because closed views return earlier.
                super.onPostExecute(result);
            }
        }.start();
    }

    /**
     * 获取客户标签列表
     */
    public void loadCustomerLabels() {
        Log.i("CustomerInfoPresenter", "loadCustomerLabel");
        CustomerService.loadCustomerAttrs(new LoadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                if (!result.isError) {
                    // Only labels whose onOff is not 0 become records, each wrapping the attribute
                    // type as id together with its name. Null labelAttrs yields an empty document,
                    // so the view is still updated. As in checkPermission, the view is called
                    // directly from the callback.
                    CustomerAttrVo attrVo = (CustomerAttrVo) result.data;
                    CustomerLabelDoc labelDoc = new CustomerLabelDoc();
                    List<CustomerLabelDoc.CustomerLabelRecord> labelList = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
                    if (attrVo.labelAttrs == null) {
                        attrVo.labelAttrs = new ArrayList<CustomerAttr>();
                    }
                    for (CustomerAttr attr : attrVo.labelAttrs) {
                        // 只保留已开启的标签
                        if (attr.onOff != 0) {
                            CustomerLabelDoc.CustomerLabelRecord labelRecord = new CustomerLabelDoc.CustomerLabelRecord();
                            labelRecord.customerLabel = new CustomerLabelDoc.CustomerLabel(attr.attrType, attr.name);
                            labelList.add(labelRecord);
                        }
                    }
                    labelDoc.labelRecords = labelList;
                    view.showLabels(labelDoc);
                }
            }
        });
    }
}
