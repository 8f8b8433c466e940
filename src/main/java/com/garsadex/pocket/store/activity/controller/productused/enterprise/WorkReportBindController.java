/*
 * Fills the second row of a work-report item. With ProductFeatureSwitch.isEnabled() true, the
 * second row is shown with its title and opens WorkReportBindSettingActivity on a tap, and the
 * first row's bottom divider is indented to sit above it. Otherwise the second row is hidden and
 * the divider is not indented.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.activity.setting.WorkReportBindSettingActivity;
import com.garsadex.pocket.store.entity.ServerItemInfo;

public class WorkReportBindController extends BaseItemController {

    public WorkReportBindController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }
    
    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder viewHolder, ServerItemInfo info) {
        super.bindItem(viewHolder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            // Each branch sets both the divider indent and the visibility, so the result does not
            // depend on what an earlier bind left on the same holder.
            viewHolder.firstItem.setBottomDividerIndent(true);
            viewHolder.secondItem.setVisibility(View.VISIBLE);
            viewHolder.secondItem.setName(R.string.workreport_binddata_setbindtile);
            viewHolder.secondItem.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Started without a request code, so no result comes back and the row is not
                    // refreshed when that screen closes.
                    Intent intent = new Intent(activity, WorkReportBindSettingActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else {
            viewHolder.firstItem.setBottomDividerIndent(false);
            viewHolder.secondItem.setVisibility(View.GONE);
        }
    }
}
