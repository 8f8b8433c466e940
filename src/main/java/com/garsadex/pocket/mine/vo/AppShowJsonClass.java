/*
 * Data holder pairing an app name with its pages; content starts as an empty list rather than
 * null.
 */
package com.garsadex.pocket.mine.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个应用的介绍：应用名和各页内容（assets/appShow/appShowData.json 的一项）
 */
public class AppShowJsonClass {
	public String app;
	public List<AppShowContentClass> content = new ArrayList<AppShowContentClass>();
}
