/*
 * Wire message with one repeated INT32 field, counts, whose positions carry the meaning given in
 * the field comment; the Builder sets it on a single lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaDayStatRsp extends Message {

	/** 按 sign_statue 的顺序（上班准时、迟到、上班外勤、上班未签到、下班…）的人数，末位为未用绑定手机的签到 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32, label = Message.Label.REPEATED)
	public List<Integer> counts;

	public PB_WaDayStatRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaDayStatRsp> {
		private PB_WaDayStatRsp m;

		private PB_WaDayStatRsp m() {
			if (m == null) m = new PB_WaDayStatRsp();
			return m;
		}

		/**
		 * Keeps the caller's list as it is, with no copy made here.
		 */
		public Builder counts(List<Integer> v) { m().counts = v; return this; }

		@Override
		public PB_WaDayStatRsp build() {
			return m();
		}
	}
}
