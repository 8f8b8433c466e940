/*
 * Search response carrying a repeated list of PB_CloudDisk entries and a boolean end flag, set
 * through a Builder that returns the single message it lazily created.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CDSearchRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CloudDisk> cds;

	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean end;

	public PB_CDSearchRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CDSearchRsp> {
		private PB_CDSearchRsp m;

		private PB_CDSearchRsp m() {
			if (m == null) m = new PB_CDSearchRsp();
			return m;
		}

		/**
		 * The list object is stored directly with no copy, so later changes the caller makes to it
		 * show up in the message.
		 */
		public Builder cds(List<PB_CloudDisk> v) { m().cds = v; return this; }
		public Builder end(Boolean v) { m().end = v; return this; }

		@Override
		public PB_CDSearchRsp build() {
			return m();
		}
	}
}
