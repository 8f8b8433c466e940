/*
 * Describes one PB_Subscription record as a fifteen-field Wire message: int64 ids and times, an
 * int32 status, strings, two PB_Attachment lists and a nested PB_SubPushInfo.
 * PB_SubGetRecordListReq, PB_SubGetRecordListRsp, PB_SubGetRecordsReq and PB_SubGetRecordsRsp
 * carry it in lists. Its Builder creates one instance lazily and each setter writes a field on it.
 * build() returns that same object, so setters used after build() still change it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_Subscription extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	/**
	 * version is int64 here, unlike the int32 version of PB_SdInfo and PB_SdVsInfo.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long version;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer status;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long sort_id;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> logos;

	@ProtoField(tag = 7, type = Message.Datatype.STRING)
	public String short_des;

	@ProtoField(tag = 8, type = Message.Datatype.STRING)
	public String long_des;

	/**
	 * A single nested PB_SubPushInfo, null until push_info() is called; the object is stored by
	 * reference.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.MESSAGE)
	public PB_SubPushInfo push_info;

	@ProtoField(tag = 10, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> pictures;

	@ProtoField(tag = 11, type = Message.Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 12, type = Message.Datatype.INT64)
	public Long modify_time;

	@ProtoField(tag = 13, type = Message.Datatype.INT64)
	public Long sub_time;

	@ProtoField(tag = 14, type = Message.Datatype.STRING)
	public String unsub_des;

	@ProtoField(tag = 15, type = Message.Datatype.INT64)
	public Long im_pid;

	public PB_Subscription() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_Subscription> {
		private PB_Subscription m;

		private PB_Subscription m() {
			if (m == null) m = new PB_Subscription();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder version(Long v) { m().version = v; return this; }
		public Builder status(Integer v) { m().status = v; return this; }
		public Builder sort_id(Long v) { m().sort_id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder logos(List<PB_Attachment> v) { m().logos = v; return this; }
		public Builder short_des(String v) { m().short_des = v; return this; }
		public Builder long_des(String v) { m().long_des = v; return this; }
		public Builder push_info(PB_SubPushInfo v) { m().push_info = v; return this; }
		public Builder pictures(List<PB_Attachment> v) { m().pictures = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder modify_time(Long v) { m().modify_time = v; return this; }
		public Builder sub_time(Long v) { m().sub_time = v; return this; }
		public Builder unsub_des(String v) { m().unsub_des = v; return this; }
		/**
		 * im_pid uses the last tag, 15. Tags 1 to 15 take a one-byte key in protobuf encoding, so
		 * any field added from tag 16 on costs a two-byte key.
		 */
		public Builder im_pid(Long v) { m().im_pid = v; return this; }

		@Override
		public PB_Subscription build() {
			return m();
		}
	}
}
