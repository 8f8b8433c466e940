/*
 * Filled from one server reply by a category parser; version stays -1 when the reply carries none.
 */
package com.garsadex.pocket.moment.net;

import com.garsadex.pocket.moment.pojo.MomentCategory;

import java.util.List;

/**
 * 同事圈分类的应答: 普通分类(带版本号, 小于 0 表示沿用本地版本)和活动分类
 */
public class CategoryResult {
	public int version = -1;
	public List<MomentCategory> categories;
	public List<MomentCategory> activityCategories;
}
