/*
 * Binds the startup-page row. With the feature switch on, a second sub-row labelled for setting
 * the startup page is shown and calls openScaleTranslucent on tap, and the first sub-row's divider
 * is indented to sit above it. With the switch off, the indent is reset and the second sub-row is
 * hidden.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

public class StartupPageController extends BaseItemController {

    public StartupPageController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            holder.secondItem.setName(R.string.set_startup_page);
            holder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentLauncher.StoreNavigator.openScaleTranslucent(activity);
                }
            });
            holder.firstItem.setBottomDividerIndent(true);

            holder.secondItem.setVisibility(View.VISIBLE);
        } else {

            // Reset explicitly so a holder bound earlier in the enabled layout does not keep the
            // indent.
            holder.firstItem.setBottomDividerIndent(false);
            holder.secondItem.setVisibility(View.GONE);

        }
    }
}
