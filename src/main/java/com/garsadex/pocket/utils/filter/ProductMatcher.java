/*
 * Compares productId with TextUtils.equals, which treats two nulls as equal, so before
 * setProductId is called only products without an id are accepted.
 */
package com.garsadex.pocket.utils.filter;

import android.text.TextUtils;

import com.garsadex.pocket.store.entity.Product;

/**
 * 按商品 id 选商品；同一个实例可以改 id 后再用。
 */
public class ProductMatcher implements ItemFilter<Product> {

	private String productId;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	@Override
	public boolean accept(Product item) {
		return item != null && TextUtils.equals(item.productId, productId);
	}
}
