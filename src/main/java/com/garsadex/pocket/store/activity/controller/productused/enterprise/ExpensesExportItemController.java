/*
 * Binds the expenses-export row by combining two helpers. A StaffSelectController fills in the
 * staff sub-row. An ExportController for ProductType.EXPENSES_EXPORT is started once, on the first
 * bind with the feature switch on. Incoming intents reach the export helper only when their
 * "request_code" extra is 1.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import android.content.Intent;
import android.view.View;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.ExportController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.activity.controller.productused.subcontroller.StaffSelectController;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ServerItemInfo;

public class ExpensesExportItemController extends BaseItemController {
    private StaffSelectController subController;
    private ExportController exportController;

    /**
     * Makes sure exportController.start() runs at most once per controller, even though bindItem
     * runs on every rebind.
     */
    private boolean exportStarted = false;

    public ExpensesExportItemController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
        exportController = new ExportController(activity, ProductType.EXPENSES_EXPORT, 2);
        subController = new StaffSelectController(activity, 1);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
        if (ProductFeatureSwitch.isEnabled()) {
            subController.bindStaffs(holder, info);
            if (!exportStarted) {
                exportStarted = true;
                exportController.start();
            }
        } else {
            // With the switch off, the staff sub-row is hidden and the export is never started.
            holder.secondItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // A missing extra yields 0, which matches no branch, so the export helper never sees the
        // intent. The base class still receives every intent first.
        int parentRequestCode = intent.getIntExtra("request_code", 0);
        if (parentRequestCode == 1) {
            exportController.handleIntent(intent);
        }
    }
}
