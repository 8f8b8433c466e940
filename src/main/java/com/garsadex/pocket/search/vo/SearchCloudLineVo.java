/*
 * One cloud-drive hit as a row; ofClouds fills fileId with the same server id as serverId.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.FileIcons;

/**
 * 云盘搜索结果的一行
 */
public class SearchCloudLineVo {
	public long serverId;
	/** 打开文件详情用的云盘 id */
	public long fileId;
	public String content;
	public AnnexViewItemVo attachment;
	public FileIcons.ContentKind fileType;
}
