package com.garsadex.pocket.store.event;

/**
 * 产品的购买状态变了（支付成功）：打开着的产品详情据此重新加载产品与服务信息。经 EventBus 发出。
 */
public class ProductEvent {

	/** 买下的产品，不知道时为 null */
	public final String productId;

	public ProductEvent(String productId) {
		this.productId = productId;
	}
}
