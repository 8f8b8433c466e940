/*
 * Wire request for a cloud-disk search: company and user ids, a keyword for fuzzy matching, a
 * result count, and prev_time for paging. It is built through a lazy Builder whose setters fill
 * one message that build() returns.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 
 * 工作圈搜索云盘
 * 
 */
public final class PB_CDSearchReq extends Message {	
	
	/**
	 * （当前）公司编号
	 */
	@ProtoField(tag = 1, type = Datatype.INT64)
	public Long did;
	
	/**
	 * （当前）用户编号
	 */
	@ProtoField(tag = 2, type = Datatype.INT64)
	public Long pid;
	
	/**
	 * 模糊搜索的词语
	 */
	@ProtoField(tag = 3, type = Datatype.STRING)
	public String keyword;
	
	/**
	 * 搜索结果数
	 */
	@ProtoField(tag = 4, type = Datatype.INT32)
	public Integer count;
	
	/**
	 * 页增量
	 * 
	 * 这个字段在第一次查询时可以为null；若不为null，其值为前一次查询返回结果的st字段的值
	 */
	@ProtoField(tag = 5, type = Datatype.INT64)
	public Long prev_time;

	public PB_CDSearchReq() {
		super(new Builder());
	}

	/**
	 * All setters write into the one instance from m(), so reusing a Builder for a second page
	 * changes the first request too.
	 */
	public static final class Builder extends Message.Builder<PB_CDSearchReq> {
		private PB_CDSearchReq m;

		private PB_CDSearchReq m() {
			if (m == null) m = new PB_CDSearchReq();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder keyword(String v) { m().keyword = v; return this; }
		/**
		 * count is INT32; a null Integer leaves it off the message.
		 */
		public Builder count(Integer v) { m().count = v; return this; }
		/**
		 * prev_time is an INT64 held as a Long, so null and 0 are different inputs.
		 */
		public Builder prev_time(Long v) { m().prev_time = v; return this; }

		@Override
		public PB_CDSearchReq build() {
			return m();
		}
	}
}
