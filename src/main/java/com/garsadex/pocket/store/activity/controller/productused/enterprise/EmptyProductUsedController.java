/*
 * Binds a row through BaseItemController alone: the bindItem override only forwards to the base
 * class and adds no second row, click action or state of its own.
 */
package com.garsadex.pocket.store.activity.controller.productused.enterprise;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.controller.productused.ProductInUseController;
import com.garsadex.pocket.store.activity.controller.productused.base.BaseItemController;
import com.garsadex.pocket.store.entity.ServerItemInfo;

/**
 * 无产品应用的item
 *
 */
public class EmptyProductUsedController extends BaseItemController {

    /**
     * Passes the list activity and parent controller to the base class unchanged.
     */
    public EmptyProductUsedController(ProductInUseListActivity activity, ProductInUseController controller) {
        super(activity, controller);
    }
    
    @Override
    public void bindItem(ProductInUseListActivity.ViewHolder viewHolder, ServerItemInfo info) {
        super.bindItem(viewHolder, info);
    }
}
