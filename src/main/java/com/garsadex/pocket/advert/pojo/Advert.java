/*
 * ORMLite entity for the t_advert table, caching the server's advert for one slot. Attachments are
 * stored as JSON text in json_attachments. The attachments list is not a column; AdvertService
 * rebuilds it from that text on read and serializes it back on save.
 */
package com.garsadex.pocket.advert.pojo;

import com.garsadex.pocket.common.pojo.Attachment;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 广告位的一条广告（服务端下发，本地缓存）：所属广告位、图片附件、点击地址、推广的产品、
 * 失效时间（服务器时间）以及用户是否已关闭。
 */
@DatabaseTable(tableName = "t_advert")
public class Advert {

	/** 服务端的广告 id */
	@DatabaseField(id = true, columnName = "id")
	public long id;

	/** 广告位（见 AdvertBanner.AdvertTypes） */
	@DatabaseField(columnName = "app_id", index = true)
	public long appID;

	@DatabaseField(columnName = "url")
	public String url;

	@DatabaseField(columnName = "product_name")
	public String productName;

	/** 失效时间 */
	@DatabaseField(columnName = "last_time")
	public long lastTime;

	/** 0 未关闭，1 用户已关闭 */
	@DatabaseField(columnName = "is_closed")
	public int is_closed;

	@DatabaseField(columnName = "json_attachments")
	public String jsonAttachments;

	public List<Attachment> attachments;
}
