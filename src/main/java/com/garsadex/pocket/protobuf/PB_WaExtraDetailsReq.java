/*
 * Wire request for PB_WaExtraDetail records. It names a server_id, a date and a repeated INT64
 * group_ids list, and carries two nested key messages and a BOOL twice flag. The nested keys are
 * PB_WaExtraStatSignKey and PB_WaExtraStatNotSignKey, and each pairs a count with an id.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaExtraDetailsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> group_ids;

	/**
	 * sign_key and not_sign_key are separate optional message fields; nothing in this class limits
	 * a request to one of them, so both can be set at once.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE)
	public PB_WaExtraStatSignKey sign_key;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE)
	public PB_WaExtraStatNotSignKey not_sign_key;

	@ProtoField(tag = 6, type = Message.Datatype.BOOL)
	public Boolean twice;

	public PB_WaExtraDetailsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaExtraDetailsReq> {
		private PB_WaExtraDetailsReq m;

		private PB_WaExtraDetailsReq m() {
			if (m == null) m = new PB_WaExtraDetailsReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder group_ids(List<Long> v) { m().group_ids = v; return this; }
		public Builder sign_key(PB_WaExtraStatSignKey v) { m().sign_key = v; return this; }
		public Builder not_sign_key(PB_WaExtraStatNotSignKey v) { m().not_sign_key = v; return this; }
		public Builder twice(Boolean v) { m().twice = v; return this; }

		@Override
		public PB_WaExtraDetailsReq build() {
			return m();
		}
	}
}
