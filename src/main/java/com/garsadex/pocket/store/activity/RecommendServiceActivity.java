/*
 * Shows the store product list with a header of recommended products, chosen by ids passed in the
 * launching intent; tapping a recommendation opens its detail page. When the base list delivers
 * products, matchProducts looks up each requested id. showRecommendHeader then adds the header
 * only if at least one id matched, and the full list is set below it.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.store.adapter.StoreProductAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.widget.ServiceRecommendView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.filter.ProductMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 购买推荐功能
 */
public class RecommendServiceActivity extends BaseStoreListActivity implements ServiceRecommendView.OnServiceClickListener {

    private List<String> productIds;

    private StoreProductAdapter adapter;

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        ArrayList<String> productIds = intent.getStringArrayListExtra("extra_product_id");
        if (productIds != null) {
            // Copies the extra into a new list. Without the extra, productIds stays null and no
            // header is shown.
            this.productIds = new ArrayList(productIds);
        }
        return intent;
    }

    @Override
    protected boolean hasLocalCache() {
        return false;
    }

    @Override
    protected void initFields() {
        super.initFields();
        adapter = new StoreProductAdapter(this, this);
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        setListBackground(R.drawable.v2__store_recommend_bg);
    }

    @Override
    protected void onProductsLoaded(List<Product> products, LinkedHashMap<String, String> stats) {
        //找到推荐的商品放入头部显示
        List<Product> recommends = matchProducts(products, productIds);
        showRecommendHeader(recommends);
        setItems(products);
    }

    /**
     * Keeps the order of productIds, taking the first product that matches each id and skipping
     * ids with no match; for example, ids [B, X, A] against products A and B give [B, A]. Returns
     * null if either list is null, and a repeated id adds its product twice.
     */
    private List<Product> matchProducts(List<Product> products, List<String> productIds) {
        List<Product> recommends = null;
        if (products != null && productIds != null) {
            recommends = new ArrayList<>();
            ProductMatcher matcher = new ProductMatcher();
            for (String id : productIds) {
                Product product = null;
                matcher.setProductId(id);
                product = CollectionUtils.findFirst(products, matcher);
                if (product != null) {
                    recommends.add(product);
                }
            }
        }
        return recommends;
    }

    /**
     * 显示推荐服务header
     */
    private void showRecommendHeader(List<Product> recommends) {
        // A null or empty list adds no header.
        if (CollectionUtils.isNotEmpty(recommends)) {
            View header = inflateView(R.layout.header_recommend_service, getHeaderContainer(), false);
            ServiceRecommendView serviceView = (ServiceRecommendView) header.findViewById(R.id.crv_services);
            serviceView.setOnServiceClickListener(this);
            serviceView.setActivity(this);
            addHeaderView(header);
            // Products are set after the click listener and activity have been attached to the
            // view.
            serviceView.setProducts(recommends);
        }
    }

    @Override
    public void onServiceClick(Product product) {
        IntentLauncher.StoreNavigator.openProductDetail(this, product, null);
    }
}
