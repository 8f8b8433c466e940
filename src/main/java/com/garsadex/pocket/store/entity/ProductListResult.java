/*
 * Carries one page of in-use services; getProductsInUse caches each item by product id.
 */
package com.garsadex.pocket.store.entity;

import java.util.List;

/**
 * 在用服务的一页
 */
public class ProductListResult {

	public List<ServerItemInfo> items;
}
