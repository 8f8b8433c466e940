/*
 * Binds the web-app row. With the feature switch on, the second sub-row is shown with the
 * add-web-app label and opens the web-app management setting on tap, and the first sub-row's
 * divider is indented above it. With the switch off, the indent is reset and the second sub-row is
 * hidden, so a holder bound earlier keeps nothing from the enabled layout.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

public class WebAppController extends BaseItemController {

    public WebAppController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);

        if (ProductFeatureSwitch.isEnabled()) {
            holder.firstItem.setBottomDividerIndent(true);

            holder.secondItem.setVisibility(View.VISIBLE);

            holder.secondItem.setName(R.string.add_web_app);
            // A new listener is created on every bind. It captures only the activity, so every
            // instance behaves the same.
            holder.secondItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    IntentLauncher.StoreNavigator.openWebAppManageSetting(activity);
                }
            });
        } else {

            holder.firstItem.setBottomDividerIndent(false);

            holder.secondItem.setVisibility(View.GONE);
        }
    }
}
