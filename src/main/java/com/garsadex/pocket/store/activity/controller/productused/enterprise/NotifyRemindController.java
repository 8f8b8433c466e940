/*
 * Binds the notification-reminder row. Its second sub-row shows the current reminder interval
 * label and, on tap, opens a single-choice selector over the interval labels with request code
 * 257. The label is stored in the NOTIFY_REMIND item's value. Until a label is set, the row shows
 * the default interval and asks NotifyService for the stored one. That query and a successful
 * selector result both go through applyInterval, which writes the label into the item and
 * refreshes the list so the next bind shows it.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.NotifyRemindStoreController;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.filter.ItemFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotifyRemindController extends BaseItemController {
    /**
     * Interval values and display labels are parallel lists: label i describes value i, which is
     * how loadRemindInterval turns a value into a label. Both are replaced in the constructor.
     */
    private ArrayList<Long> intervalValues = new ArrayList<>();
    private ArrayList<Serializable> intervalLabels = new ArrayList<>();
    /**
     * Set only when the query succeeds, so every bind before that which finds no label sends
     * another query.
     */
    private boolean intervalLoaded = false;

    public NotifyRemindController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
        intervalValues = NotifyRemindStoreController.getIntervalValues();
        intervalLabels = NotifyRemindStoreController.getIntervalLabels(activity);
    }

    @Override
    public void bindItem(final ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            holder.firstItem.setBottomDividerIndent(true);

            holder.secondItem.setVisibility(View.VISIBLE);
            holder.secondItem.setName(R.string.notify_remind_store_time_set_label);
            holder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label currently shown is passed as the preselected entry of the
                    // selector.
                    String previousValue = holder.secondItem.getValue();
                    IntentLauncher.SelectorNavigator.startSingleSelectForm(activity, activity.getString(R.string.notify_remind_store_setting_title),
                            intervalLabels, 1, previousValue,
                            new NotifyRemindStoreController.IntervalPicker(), null, IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn,
                            false, null, 0, null, 25, TextUtils.TruncateAt.END, false, false,
                            257);

                }
            });


            // A String value is a label that was already chosen or loaded. Anything else,
            // including null, falls back to the formatted default interval.
            if (info.value != null && info.value instanceof String) {
                String label = (String) info.value;
                holder.secondItem.setValue(label);
            } else {
                holder.secondItem.setValue(DateUtils.formatInterval(NotifyRemindStoreController.defaultInterval));
                if (!intervalLoaded) {
                    loadRemindInterval();
                }
            }

        } else {
            // Resets the indent and hides the sub-row so a holder bound earlier in the enabled
            // layout does not keep it.
            holder.firstItem.setBottomDividerIndent(false);

            holder.secondItem.setVisibility(View.GONE);

        }
    }

    public void loadRemindInterval() {
        NotifyService.query(new ResultCallback2<Long>() {
            @Override
            public void onSuccess(Long value, List<Long> outOfDateIds) {
                intervalLoaded = true;
                if (value == null) {
                    // No stored interval means the default one, which is then looked up like any
                    // other value.
                    value = NotifyRemindStoreController.defaultInterval;
                }
                // indexOf compares with Long.equals. A value absent from intervalValues gives -1
                // and leaves the row on the default label. For example, a value equal to
                // intervalValues.get(2) applies the label at index 2.
                final int index = intervalValues.indexOf(value);
                if (index > -1) {
                    // applyInterval changes the list data and refreshes it, so it is posted to the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyInterval((String) intervalLabels.get(index));
                        }
                    });

                }

            }

            // Failures are silent. intervalLoaded stays false, so the next bind without a label
            // queries again.
            @Override
            public void onFailure(int errorCode) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            switch (requestCode) {
                case 257:
                    // The selector returns the chosen label under "selectedInterval", and it is
                    // stored directly as the item's value.
                    applyInterval(intent.getStringExtra("selectedInterval"));
                    break;
                default:
                    break;
            }
        }
    }

    private void applyInterval(String interval) {
        ServerItemInfo info = activity.findItem(new ItemFilter<ServerItemInfo>() {
            @Override
            public boolean accept(ServerItemInfo item) {
                // The item is found by product type at call time, so this works from the query
                // callback and from activity results, where no holder is at hand.
                return item.product != null && item.product.getType() == ProductType.NOTIFY_REMIND;
            }
        });
        if (info != null) {
            info.value = interval;
            activity.notifyDataChanged();
        }
    }
}
