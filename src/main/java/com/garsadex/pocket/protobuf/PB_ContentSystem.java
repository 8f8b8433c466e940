/*
 * Message pairing a SystemMsgType enum with a repeated list of PB_SysUserInfo entries, assembled
 * through a Builder that lazily creates one instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentSystem extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public SystemMsgType type;

	/**
	 * The list is stored as the caller's own object, and an unset field stays null rather than
	 * becoming an empty list.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_SysUserInfo> infos;

	public PB_ContentSystem() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentSystem> {
		private PB_ContentSystem m;

		private PB_ContentSystem m() {
			if (m == null) m = new PB_ContentSystem();
			return m;
		}

		public Builder type(SystemMsgType v) { m().type = v; return this; }
		public Builder infos(List<PB_SysUserInfo> v) { m().infos = v; return this; }

		@Override
		public PB_ContentSystem build() {
			return m();
		}
	}
}
