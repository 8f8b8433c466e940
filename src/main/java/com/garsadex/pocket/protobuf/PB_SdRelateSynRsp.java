/*
 * Has the same four fields, types and tag numbers as PB_SdGetListRsp: an int32 result, int64
 * delete_sids and two PB_SdInfo lists. Its Builder lazily creates one message and build() returns
 * it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdRelateSynRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Because the layouts match field for field, bytes encoded as either of these two responses
	 * decode into the other with the same values.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> delete_sids;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdInfo> valid_sd_infos;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdInfo> invalid_sd_infos;

	public PB_SdRelateSynRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdRelateSynRsp> {
		private PB_SdRelateSynRsp m;

		private PB_SdRelateSynRsp m() {
			if (m == null) m = new PB_SdRelateSynRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder delete_sids(List<Long> v) { m().delete_sids = v; return this; }
		public Builder valid_sd_infos(List<PB_SdInfo> v) { m().valid_sd_infos = v; return this; }
		public Builder invalid_sd_infos(List<PB_SdInfo> v) { m().invalid_sd_infos = v; return this; }

		@Override
		public PB_SdRelateSynRsp build() {
			return m();
		}
	}
}
