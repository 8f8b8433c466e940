/*
 * Range message combining two int64 bounds, stime and etime, with repeated int64 lists gids and
 * pids, built through one lazily created shared instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CdaRange extends Message {

	/**
	 * Nothing here requires stime to come before etime or requires either to be set; both may be
	 * null.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long stime;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long etime;

	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> gids;

	@ProtoField(tag = 4, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	public PB_CdaRange() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CdaRange> {
		private PB_CdaRange m;

		private PB_CdaRange m() {
			if (m == null) m = new PB_CdaRange();
			return m;
		}

		public Builder stime(Long v) { m().stime = v; return this; }
		public Builder etime(Long v) { m().etime = v; return this; }
		/**
		 * gids and pids take the caller's List<Long> directly, so mutating that list after the
		 * call also changes this message.
		 */
		public Builder gids(List<Long> v) { m().gids = v; return this; }
		public Builder pids(List<Long> v) { m().pids = v; return this; }

		@Override
		public PB_CdaRange build() {
			return m();
		}
	}
}
