/*
 * Wire message carrying an INT64 pid (tag 1) and a STRING name (tag 2), built through a Builder
 * whose setters write straight into one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SysUserInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	public PB_SysUserInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SysUserInfo> {
		private PB_SysUserInfo m;

		private PB_SysUserInfo m() {
			// The instance is created on the first setter or build() call, so a builder that was
			// never used still builds a message with every field null.
			if (m == null) m = new PB_SysUserInfo();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder name(String v) { m().name = v; return this; }

		@Override
		public PB_SysUserInfo build() {
			return m();
		}
	}
}
