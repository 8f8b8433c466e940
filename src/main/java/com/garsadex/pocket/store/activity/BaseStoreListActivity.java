/*
 * Shared product list screen. onCreate finds the views, then calls the subclass hooks parseIntent,
 * initFields and setupAdapter in that order. If hasLocalCache allows it, the cached product list
 * is shown first, and a network fetch always starts afterwards. Both the cached list and the
 * fetched one go through onProductsLoaded, so subclasses filter or decorate products in one place.
 * The cache is a static field shared by every instance of every subclass, and each successful
 * fetch replaces it.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.store.adapter.StoreProductAdapter;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.widget.ServiceRecommendView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 商店产品列表的基础界面：向服务端取在售产品，取到后交给 onProductsLoaded（默认全部列出），
 * 点击产品打开详情。hasLocalCache 时先列出上次取到的产品。
 */
public abstract class BaseStoreListActivity extends BaseImageCacheActivity implements ServiceRecommendView.OnServiceClickListener {

	/** 上次取到的产品 */
	private static List<Product> cachedProducts;

	private ListView listView;
	private TextView emptyView;
	private StoreProductAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_list);
		listView = (ListView) findViewById(R.id.store_list);
		emptyView = (TextView) findViewById(R.id.store_list_empty);
		((TextView) findViewById(R.id.store_list_title)).setText(getTitleText());
		parseIntent(getIntent());
		// initFields runs before setupAdapter because subclasses add list headers there, and
		// ListView on older Android throws if addHeaderView comes after setAdapter.
		initFields();
		setupAdapter();
		if (hasLocalCache() && cachedProducts != null) {
			// A copy is passed so a subclass that changes the list cannot alter the static cache;
			// the fetch below still runs and replaces these rows when it returns.
			onProductsLoaded(new ArrayList<Product>(cachedProducts), null);
		}
		loadProducts();
	}

	protected String getTitleText() {
		return getString(R.string.store_main_title);
	}

	protected Intent parseIntent(Intent intent) {
		return intent;
	}

	protected boolean hasLocalCache() {
		return true;
	}

	protected void initFields() {
	}

	protected void setupAdapter() {
		listAdapter = new StoreProductAdapter(this, this);
		listView.setAdapter(listAdapter);
	}

	protected void setListBackground(int resId) {
		listView.setBackgroundResource(resId);
	}

	protected void setItems(List<Product> products) {
		listAdapter.setItems(products);
		// Null or an empty list shows the no-product text instead of rows; the text is set again
		// on each call.
		boolean empty = products == null || products.isEmpty();
		emptyView.setText(R.string.store_no_product);
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	protected View inflateView(int layoutId, ViewGroup parent, boolean attach) {
		return LayoutInflater.from(this).inflate(layoutId, parent, attach);
	}

	/**
	 * Subclasses pass this as the inflate parent, so headers get ListView layout params without
	 * being attached.
	 */
	protected ViewGroup getHeaderContainer() {
		return listView;
	}

	protected void addHeaderView(View header) {
		listView.addHeaderView(header);
	}

	/**
	 * 产品取到后调用（在主线程）；stats 为各产品的统计，没有时为 null
	 */
	protected void onProductsLoaded(List<Product> products, LinkedHashMap<String, String> stats) {
		setItems(products);
	}

	private void loadProducts() {
		// The loading dialog shows even when cached rows are already visible. Both callbacks move
		// to the UI thread and drop the result once the activity is destroyed or finishing, so no
		// view of a dead screen is touched.
		showLoading(R.string.store_loading);
		StoreService.getProducts(new StoreCallback<List<Product>>() {
			@Override
			public void onSuccess(final List<Product> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// Null data becomes an empty list, so subclasses never get null; the cache
						// keeps its own copy, apart from the list handed on to the adapter.
						cachedProducts = data == null ? new ArrayList<Product>() : new ArrayList<Product>(data);
						onProductsLoaded(data == null ? new ArrayList<Product>() : data, null);
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// On failure the list keeps whatever was shown before, cached rows
						// included.
						new ErrorHandler().showError(BaseStoreListActivity.this, errorCode);
					}
				});
			}
		});
	}

	@Override
	public void onServiceClick(Product product) {
		IntentLauncher.StoreNavigator.openProductDetail(this, product, null);
	}
}
