/*
 * Reply to the follow-up query, with an INT32 result, two repeated lists of nested messages and an
 * INT64 readpoint_time. Like every message here, it is filled through a Builder whose m() creates
 * the instance on first use and whose build() returns that instance without copying.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_GetFollowupsOfOthersRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Both lists stay null when unset, so readers must check them before iterating.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Legwork> legworks;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CusTalk> talks;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long readpoint_time;

	public PB_GetFollowupsOfOthersRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_GetFollowupsOfOthersRsp> {
		private PB_GetFollowupsOfOthersRsp m;

		private PB_GetFollowupsOfOthersRsp m() {
			if (m == null) m = new PB_GetFollowupsOfOthersRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder legworks(List<PB_Legwork> v) { m().legworks = v; return this; }
		public Builder talks(List<PB_CusTalk> v) { m().talks = v; return this; }
		public Builder readpoint_time(Long v) { m().readpoint_time = v; return this; }

		@Override
		public PB_GetFollowupsOfOthersRsp build() {
			return m();
		}
	}
}
