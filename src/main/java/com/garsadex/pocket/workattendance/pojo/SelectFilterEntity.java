package com.garsadex.pocket.workattendance.pojo;

/**
 * 筛选项：名字、类型与人数
 */
public class SelectFilterEntity {
	public String name;
	public int type;
	public int count;
}
