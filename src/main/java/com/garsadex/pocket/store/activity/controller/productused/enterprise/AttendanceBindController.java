/*
 * Binds the attendance phone-binding row of the in-use product list. When the feature switch is
 * on, the second sub-row shows an on/off label derived from the item's Integer value, and tapping
 * it opens the bind-phone setting screen. The first such bind sends a one-time server query for
 * the bind status; its callback writes the Integer into the WRKATT_BIND_PHONE item and asks the
 * activity to re-render, so the next bindItem shows the fetched state. Returning from the setting
 * screen with RESULT_OK under request code 10301 writes the returned status into the same item and
 * refreshes again.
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
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.utils.filter.ItemFilter;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

public class AttendanceBindController extends BaseItemController {
    /**
     * Makes sure the status request is sent at most once per controller, however often the row is
     * rebound. It is set before the request goes out, so a failed request is not retried.
     */
    private boolean statusLoaded = false;

    public AttendanceBindController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            holder.secondItem.setName(R.string.bind_phone_wrkatt);
            // This is the default label; it is overwritten below when the item already holds an
            // Integer status.
            holder.secondItem.setValue(R.string.close);
            holder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (info.value != null && info.value instanceof Integer) {
                            Integer status = (Integer) info.value;
                            // Passes the current status and request code 10301, which
                            // onActivityResult matches to read the screen's result. While the
                            // value is still null or not an Integer (before the status has
                            // loaded), a tap opens nothing.
                            IntentLauncher.StoreNavigator.openBindPhoneSetting(activity, status.intValue(), 10301);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            if (info.value != null && info.value instanceof Integer) {
                try {
                    Integer status = (Integer) info.value;
                    // Only 1 counts as on; 0 or any other number shows the closed label.
                    if (status.intValue() == 1) {
                        holder.secondItem.setValue(R.string.kaiqi);
                    } else {
                        holder.secondItem.setValue(R.string.close);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!statusLoaded) {
                statusLoaded = true;
                loadBindStatus();
            }

        } else {

            // With the switch off, the sub-row is hidden and no status request is made.
            holder.secondItem.setVisibility(View.GONE);

        }
    }

    private void loadBindStatus() {
        AttendanceRecordUtils.getBindPhoneStatus(new StoreCallback<Integer>() {
            @Override
            public void onSuccess(final Integer value) {
                // Skips the update when the screen is finishing or destroyed, so nothing is
                // written into a list that is no longer shown.
                if (activity.isActivityDestroyed() || activity.isFinishing()) {
                    return;
                }
                // The item lookup and the list refresh are posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null status leaves the item untouched, so the row keeps the closed
                        // default.
                        if (value != null) {
                            ServerItemInfo info = activity.findItemByFunctionType(ProductType.WRKATT_BIND_PHONE);
                            if (info != null) {
                                info.value = value;
                                activity.notifyDataChanged();
                            }
                        }
                    }
                });
            }

            // Errors are ignored, and statusLoaded is already true, so the row stays on the
            // default label.
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are passed to the base class unchanged; only successful
        // returns are handled here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            switch (requestCode) {
                case 10301:
                    if (intent == null) {
                        return;
                    }
                    // A missing extra defaults to 0, which bindItem renders as closed.
                    final int settingStatus = intent.getIntExtra("setting_status", 0);
                    final String functionName = intent.getStringExtra("setting_function_name");

                    ServerItemInfo info = activity.findItem(new ItemFilter<ServerItemInfo>() {
                        @Override
                        public boolean accept(ServerItemInfo item) {
                            // The filter matches only when the returned function name is
                            // "attendanceBinding" and the item's product is WRKATT_BIND_PHONE.
                            // With any other name, nothing matches and the result is dropped.
                            return "attendanceBinding".equals(functionName) &&
                                item.product != null && item.product.getType() == ProductType.WRKATT_BIND_PHONE;
                        }
                    });
                    if (info == null) {
                        return;
                    }
                    if (info != null) {
                        info.value = settingStatus;
                        activity.notifyDataChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
