/*
 * Serializable pair of an attachment kind string and an ImJsonParser.ImPictureOrFile.
 * getImageSource returns that file, and returns null when given a null attachment.
 */
package com.garsadex.pocket.common.pojo;

import com.garsadex.pocket.IM.activity.ImJsonParser;

import java.io.Serializable;

/**
 * 商店商品的附件（图标、介绍图片）：type 为附件种类（如 "picture"），file 为图片文件。
 */
public class StoreAttachment implements Serializable {

	public String type;

	public ImJsonParser.ImPictureOrFile file;

	/** 用来加载图片的文件，没有时为 null */
	public static ImJsonParser.ImPictureOrFile getImageSource(StoreAttachment attachment) {
		return attachment == null ? null : attachment.file;
	}
}
