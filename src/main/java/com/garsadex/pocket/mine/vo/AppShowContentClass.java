/*
 * Data holder for one introduction page, with separate Android and iOS image fields.
 */
package com.garsadex.pocket.mine.vo;

/**
 * 应用介绍的一页：名称、标题、说明和图片（assets/appShow/appShowData.json）
 */
public class AppShowContentClass {
	public String name;
	public String title;
	public String describe;
	public String androidimg;
	public String iosimg;
}
