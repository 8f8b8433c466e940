/*
 * Product detail screen that hands every product-specific step to one controller chosen from
 * productKind and product. Each override other than readIntentExtras uses controller, so they all
 * rely on readIntentExtras having run first.
 */
package com.garsadex.pocket.store.activity;

import android.content.Intent;
import android.view.View;

import com.garsadex.pocket.store.activity.controller.base.StoreControllerBase;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.util.StoreOrderHelper;

/**
 * 产品详情：各种产品共用的详情页，随产品种类而变的部分交给 StoreOrderHelper.createController 选出的控制器
 */
public class CommonStoreDetailActivity extends BaseStoreDetailActivity {

	private StoreControllerBase controller;

	@Override
	public void readIntentExtras() {
		super.readIntentExtras();
		// Built after super.readIntentExtras(), so the controller sees the values productKind and
		// product hold at that point.
		controller = StoreOrderHelper.createController(productKind, product, this);
	}

	@Override
	public int getTitleResId() {
		return controller.getTitleResId();
	}

	@Override
	public View createHeaderView() {
		// The controller builds the header and owns the detail, recycler and subtitle views; they
		// are copied into the inherited fields so code that uses those fields reaches the
		// controller's views.
		View header = controller.createHeaderView();
		detailView = controller.getDetailView();
		recyclerView = controller.getRecyclerView();
		subtitleView = controller.getSubtitleView();
		return header;
	}

	@Override
	public void setupSubclassUi() {
		adapter = new StoreDetailAdapter(this);
		controller.setupUi(adapter);
	}

	@Override
	public void bindProduct(Product p, boolean showToast) {
		// A null product keeps the previous one in the field but is still forwarded, so the
		// controller decides how to show a missing product.
		if (p != null) {
			product = p;
		}
		controller.bindProduct(p, showToast);
	}

	@Override
	public void bindServiceInfo(ServerItemInfo info) {
		controller.bindServiceInfo(info, fromIm);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult(requestCode, resultCode, data);
	}
}
