/*
 * Binds the bulk-SMS row, which shows two figures held on the MASS_TEXT item: the remaining SMS
 * count in info.value (a Long) and the number of staff allowed to send in info.count. Each figure
 * is fetched by loadCustomerCount or loadStaffSendCount on the first bind that finds it missing.
 * Their callbacks write into the item on the UI thread and call notifyDataChanged, so the next
 * bind renders the numbers. With the feature switch on, the first sub-row opens the send record
 * and the second opens the send-privilege screen with request code 10300; an OK return queries the
 * staff count again. With the switch off, only the remaining count is shown, without clicks.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.acl.service.AclChecker;
import com.garsadex.pocket.acl.net.AclResponse;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseSmsItemController;
import com.garsadex.pocket.store.activity.setting.SmsGSendPrivilegeActivity;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.filter.ItemFilter;

public class SmsRemainderController extends BaseSmsItemController {
    /**
     * Each listener is created once, on first need, and reused for every later bind.
     */
    private View.OnClickListener sendRecordListener;
    private View.OnClickListener staffListener;

    /**
     * Each flag is set before its request is sent, so bindItem requests each figure at most once,
     * even after a failure. The staff count can still be refreshed through onActivityResult.
     */
    private boolean sendCountLoaded;
    private boolean staffCountLoaded;

    public SmsRemainderController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            // 打开发信记录
            holder.firstItem.setEnabled(true);
            holder.firstItem.setVisibility(View.VISIBLE);
            holder.firstItem.setArrowVisible(true);
            holder.secondItem.setVisibility(View.VISIBLE);
            if (sendRecordListener == null) {
                sendRecordListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentLauncher.startSmsGroupSendsRecord(activity);
                    }
                };
            }
            holder.firstItem.setOnClickListener(sendRecordListener);


            // 打开分配账号
            if (staffListener == null) {
                staffListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, SmsGSendPrivilegeActivity.class);
                        activity.startActivityForResult(intent, 10300);
                    }
                };
            }
            holder.secondItem.setOnClickListener(staffListener);
            if (info.value != null) {
                // info.value must be a Long here, as loadCustomerCount writes it; any other type
                // fails the cast.
                Long value = (Long) info.value;
                // The count fills the placeholder of the label string; for example, a value of 120
                // yields the label with 120 in it.
                holder.firstItem.setName(activity.getString(R.string.store_sms_remainder_sms_to_send, value));
                holder.firstItem.setValue(R.string.store_sms_send_record);
                holder.firstItem.setVisibility(View.VISIBLE);
            } else {
                // The row stays hidden until the count arrives, rather than showing an empty
                // figure.
                holder.firstItem.setVisibility(View.GONE);
                if (!sendCountLoaded) {
                    sendCountLoaded = true;
                    loadCustomerCount();
                }
            }
            if (info.count != null) {
                holder.secondItem.setName(R.string.store_sms_the_staff_can_send);
                // info.count fills the placeholder in the second sub-row's value text.
                holder.secondItem.setValue(activity.getString(R.string.store_sms_count_of__staff_can_send, info.count));
                holder.secondItem.setVisibility(View.VISIBLE);
            } else {
                holder.secondItem.setVisibility(View.GONE);
                if (!staffCountLoaded) {
                    staffCountLoaded = true;
                    loadStaffSendCount();
                }
            }
        } else {
            // Disabled layout: the first sub-row shows only the remaining count, with no arrow,
            // value text or click target, and the staff sub-row is hidden.
            holder.firstItem.setEnabled(false);
            holder.firstItem.setArrowVisible(false);
            holder.firstItem.setValue("");
            holder.firstItem.setOnClickListener(null);
            holder.secondItem.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, keeps the divider's space in the layout.
            holder.bottomDivider.setVisibility(View.INVISIBLE);
            if (info.value != null) {
                Long value = (Long) info.value;
                holder.firstItem.setName(activity.getString(R.string.store_sms_remainder_sms_to_send, value));
            } else {
                holder.firstItem.setVisibility(View.GONE);
                if (!sendCountLoaded) {
                    sendCountLoaded = true;
                    loadCustomerCount();
                }
            }
        }
    }

    private void loadCustomerCount() {
        CustomerService2.getRemainingSmsCount(new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // All handling, including the lifecycle check, runs on the UI thread before the
                // list is touched.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() || activity.isActivityDestroyed()) {
                            return;
                        }
                        final ServerItemInfo info = activity.findItem(new ItemFilter<ServerItemInfo>() {

                            @Override
                            public boolean accept(ServerItemInfo item) {
                                return item.product != null && item.product.getType() == ProductType.MASS_TEXT;
                            }
                        });
                        // An error is shown as 0 remaining, so the row appears instead of staying
                        // hidden.
                        if (result.isError) {
                            if (info != null) {
                                info.value = 0L;
                                activity.notifyDataChanged();
                            }
                        } else {
                            // A successful result that is not a Long is ignored, which leaves the
                            // row hidden.
                            if (result.data instanceof Long) {
                                if (info != null) {
                                    info.value = result.data;
                                    activity.notifyDataChanged();
                                }
                            }
                        }
                    }
                });

            }
        }, true);
    }

    private void loadStaffSendCount() {
        AclChecker checker = new AclChecker();
        // Queries ACL type 27. The response is used only when its first item carries that same
        // aclType.
        checker.queryAcl(27, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() || activity.isActivityDestroyed()) {
                            return;
                        }
                        // On error nothing is written, so the second sub-row stays hidden.
                        if (result.isError) {
                            return;
                        }
                        AclResponse response = (AclResponse) result.data;

                        final ServerItemInfo info = activity.findItem(new ItemFilter<ServerItemInfo>() {

                            @Override
                            public boolean accept(ServerItemInfo item) {
                                return item.product != null && item.product.getType() == ProductType.MASS_TEXT;
                            }
                        });
                        if (info != null) {
                            // A missing response or item list counts as zero staff.
                            if (response == null || response.items == null) {
                                info.count = 0;
                                activity.notifyDataChanged();
                                return;
                            } else if (response.items.size() > 0) {
                                // Only the first item is checked. An empty list, or a first item
                                // of another type, leaves info.count unchanged and triggers no
                                // refresh. For example, a first item with aclType 27 and three
                                // memberIds gives a count of 3.
                                if (response.items.get(0).aclType == 27) {
                                    if (CollectionUtils.isNotEmpty(response.items.get(0).memberIds)) {
                                        info.count = response.items.get(0).memberIds.size();
                                    } else {
                                        info.count = 0;
                                    }
                                    activity.notifyDataChanged();
                                    return;
                                }
                            }
                        }
                    }
                });

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            switch (requestCode) {
                case 10300:
                    // After the privilege screen returns OK, the staff count is fetched again so
                    // the row reflects changes made there.
                    loadStaffSendCount();
                    break;
                default:
                    break;
            }
        }
    }


}
