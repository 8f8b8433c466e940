/*
 * Drives the signature-approval row of the product-in-use list when
 * ProductFeatureSwitch.isEnabled() is true, and hides the second row otherwise. bindItem shows on
 * or off from the item's numeric value, and a tap opens the approval setting screen with request
 * code 10302. The first bind also fetches the "signatureForApproval" product config. Both the
 * fetched config and the setting screen's result write a new status into the item's value and call
 * notifyDataChanged, which rebinds the row so it shows the new value.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.ProductConfig;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.utils.filter.ItemFilter;

import java.util.List;

public class SignApprovalController extends BaseItemController {

    /**
     * Becomes true on the first bind with the switch on, so the config fetch runs once per
     * controller rather than on every rebind; nothing here sets it back to false.
     */
    private boolean approvalInitialized = false;
    
    public SignApprovalController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }
    
    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder viewHolder, final ServerItemInfo info) {
        super.bindItem(viewHolder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            viewHolder.secondItem.setName(R.string.workflow_sign_approval);
            // Default text, set before the status is read, so a null or non-numeric value shows as
            // closed.
            viewHolder.secondItem.setValue(R.string.close);
            viewHolder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only an Integer or Long value opens the setting screen; with null or any
                        // other type the tap does nothing.
                        if (info.value != null && (info.value instanceof Integer || info.value instanceof Long)) {
                            long status = info.value instanceof Integer ? (Integer) info.value : (Long) info.value;
                            // 10302 must match the case in onActivityResult. The status is
                            // narrowed to int.
                            IntentLauncher.StoreNavigator.openSignApprovalSetting(activity, (int) status, 10302);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (info.value != null && (info.value instanceof Integer || info.value instanceof Long)) {
                try {
                    long status = info.value instanceof Integer ? (Integer) info.value : (Long) info.value;
                    // Status 1 selects R.string.kaiqi and any other number selects R.string.close,
                    // e.g. a Long 0 or an Integer 2 both show close.
                    if (status == 1) {
                        viewHolder.secondItem.setValue(R.string.kaiqi);
                    } else {
                        viewHolder.secondItem.setValue(R.string.close);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!approvalInitialized) {
                approvalInitialized = true;
                loadSignatureConfig();
            }
        } else {
            viewHolder.secondItem.setVisibility(View.GONE);
        }
    }
    
    /**
     * The callback writes the first config's value, cast to int, into the item whose product type
     * is WORKFLOW_SIGN_APPROVE. The update and refresh go through runOnUiThread so they happen on
     * the UI thread whichever thread delivers onSuccess. A destroyed or finishing activity, a null
     * or empty list, or no matching item all leave the row unchanged.
     */
    private void loadSignatureConfig() {
        StoreService.fetchProductConfigs("signatureForApproval", new StoreCallback<List<ProductConfig>>() {
            
            @Override
            public void onSuccess(final List<ProductConfig> configs) {
                if (activity.isActivityDestroyed() || activity.isFinishing() || configs == null)
                    return;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (configs != null && configs.size() > 0) {
                            ProductConfig productConfig = configs.get(0);
                            ServerItemInfo item = activity.findItemByFunctionType(ProductType.WORKFLOW_SIGN_APPROVE);
                            if (item != null) {
                                // The rebind after notifyDataChanged reaches bindItem again, but
                                // approvalInitialized keeps it from fetching a second time.
                                item.value = (int)productConfig.value;
                                activity.notifyDataChanged();
                            }
                        }
                    }
                });
            }
            
            // Errors are ignored; the row keeps whatever value it had.
            @Override
            public void onError(int code, String reason) {
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK goes to the base class; OK results are handled here and
        // are not passed on.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 10302:
                if (data == null) {
                    break;
                }
                // A missing setting_status extra reads as 0, which the row then shows as closed;
                // e.g. a returned 1 becomes the item's value and shows R.string.kaiqi after the
                // refresh.
                final int settingStatus = data.getIntExtra("setting_status", 0);
                final String functionName = data.getStringExtra("setting_function_name");
                ServerItemInfo toBeUpdateItem = activity.findItem(new ItemFilter<ServerItemInfo>() {
                    @Override
                    public boolean accept(ServerItemInfo item) {
                        // If the returned function name is not "signatureForApproval", the filter
                        // rejects every item, so nothing is updated.
                        return "signatureForApproval".equals(functionName) && item.product != null && item.product.getType() == ProductType.WORKFLOW_SIGN_APPROVE;
                    }
                });
                if (toBeUpdateItem != null) {
                    toBeUpdateItem.value = settingStatus;
                    activity.notifyDataChanged();
                }
                break;
            default:
                break;
        }
    }
}
