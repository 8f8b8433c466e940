/*
 * Abstract contract between the product-detail page and the controller for one kind of product.
 * The page asks for the title and the header view, binds the product and the service info, and
 * hands over the picture adapter through setupUi. The views created in createHeaderView are kept
 * in protected fields, and the getters expose them to the page.
 */
package com.garsadex.pocket.store.activity.controller.base;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.widget.StoreDetailTextView;

/**
 * 产品详情页（CommonStoreDetailActivity）中随产品种类而变的部分：头部布局、价格写法、服务信息
 */
public abstract class StoreControllerBase {

	protected Product product;
	protected final BaseStoreDetailActivity page;

	protected StoreDetailTextView detailView;
	protected RecyclerView recyclerView;
	protected TextView subtitleView;
	protected StoreDetailAdapter adapter;

	public StoreControllerBase(Product product, BaseStoreDetailActivity page) {
		this.product = product;
		this.page = page;
	}

	public abstract int getTitleResId();

	public abstract View createHeaderView();

	public abstract void bindProduct(Product p, boolean showToast);

	/**
	 * fromIm 为从聊天打开：此时不显示服务信息
	 */
	public abstract void bindServiceInfo(ServerItemInfo info, boolean fromIm);

	/**
	 * recyclerView must already be set by createHeaderView, otherwise this call fails.
	 */
	public void setupUi(StoreDetailAdapter adapter) {
		this.adapter = adapter;
		recyclerView.setAdapter(adapter);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public StoreDetailTextView getDetailView() {
		return detailView;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public TextView getSubtitleView() {
		return subtitleView;
	}
}
