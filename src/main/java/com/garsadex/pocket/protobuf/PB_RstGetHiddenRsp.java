/*
 * Response with an INT32 result and a repeated INT64 pids list. It is filled through the nested
 * Builder, whose build() returns the one instance its setters wrote.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetHiddenRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Holds only the ids, with no PB_RstPerson details attached to them.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	public PB_RstGetHiddenRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetHiddenRsp> {
		private PB_RstGetHiddenRsp m;

		private PB_RstGetHiddenRsp m() {
			if (m == null) m = new PB_RstGetHiddenRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder pids(List<Long> v) { m().pids = v; return this; }

		@Override
		public PB_RstGetHiddenRsp build() {
			return m();
		}
	}
}
