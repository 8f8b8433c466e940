/*
 * Holds one attachment record as a Wire protobuf message with six optional fields, filled through
 * its nested Builder. The Builder creates the message lazily on the first setter call, and build()
 * hands back that same instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_Attachment extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 4, type = Message.Datatype.BYTES)
	public ByteString typeinfo;

	@ProtoField(tag = 5, type = Message.Datatype.BYTES)
	public ByteString value;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long size;

	/**
	 * Passing a fresh Builder does not recurse, because the Builder only constructs a
	 * PB_Attachment when one of its methods first calls m().
	 */
	public PB_Attachment() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_Attachment> {
		private PB_Attachment m;

		/**
		 * Every setter and build() share this one instance, so setting a field after build() also
		 * changes the message already returned.
		 */
		private PB_Attachment m() {
			if (m == null) m = new PB_Attachment();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }
		public Builder typeinfo(ByteString v) { m().typeinfo = v; return this; }
		public Builder value(ByteString v) { m().value = v; return this; }
		public Builder size(Long v) { m().size = v; return this; }

		@Override
		public PB_Attachment build() {
			return m();
		}
	}
}
