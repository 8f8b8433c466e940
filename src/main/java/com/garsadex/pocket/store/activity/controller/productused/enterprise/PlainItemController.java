package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

/**
 * Adds no behaviour of its own. bindItem only delegates, so the row shows exactly what
 * BaseItemController binds.
 */
public class PlainItemController extends BaseItemController {

    public PlainItemController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }

    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder holder, ServerItemInfo info) {
        super.bindItem(holder, info);
    }
}
