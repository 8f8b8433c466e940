/*
 * Holds one named configuration value of a product, returned as a list by fetchProductConfigs.
 */
package com.garsadex.pocket.store.entity;

/**
 * 一个产品的配置项（如签章审批的开关）：name 为配置名，value 为配置值
 */
public class ProductConfig {

	public String name;
	public long value;
}
