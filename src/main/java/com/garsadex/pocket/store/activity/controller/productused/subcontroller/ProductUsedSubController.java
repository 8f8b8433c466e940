/*
 * Base for helpers that fill parts of a product-in-use row; it only keeps the owning list activity
 * for subclasses to use.
 */
package com.garsadex.pocket.store.activity.controller.productused.subcontroller;

import com.garsadex.pocket.store.activity.ProductInUseListActivity;

public abstract class ProductUsedSubController {

    protected ProductInUseListActivity activity;

    public ProductUsedSubController(ProductInUseListActivity activity) {
        this.activity = activity;
    }
}
