/*
 * Carries an int32 result, a list of PB_SdInfo records and a repeated int32 detail_result list,
 * all set through a Builder that creates its message on first use.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdGetRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SdInfo> sd_infos;

	/**
	 * Nothing here ties the length or order of detail_result to sd_infos; any pairing between the
	 * two lists is up to the code that fills and reads them.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> detail_result;

	public PB_SdGetRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdGetRsp> {
		private PB_SdGetRsp m;

		private PB_SdGetRsp m() {
			if (m == null) m = new PB_SdGetRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder sd_infos(List<PB_SdInfo> v) { m().sd_infos = v; return this; }
		public Builder detail_result(List<Integer> v) { m().detail_result = v; return this; }

		@Override
		public PB_SdGetRsp build() {
			return m();
		}
	}
}
