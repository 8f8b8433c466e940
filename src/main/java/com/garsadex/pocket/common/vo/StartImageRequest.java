/*
 * A plain data holder with no logic; callers read and write its public fields directly.
 */
package com.garsadex.pocket.common.vo;

import com.garsadex.pocket.common.pojo.Attachment;

import java.util.List;

/**
 * 启动屏配置：版本号与启动图片附件（本地以 JSON 存在个人配置里，上传时整体提交）。
 */
public class StartImageRequest {

	public int version;

	public List<Attachment> attachments;
}
