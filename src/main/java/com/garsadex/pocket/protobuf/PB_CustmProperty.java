/*
 * Message with an int64 id, a name and four int32 codes: field_type, form_type, owner_type and
 * status. The Builder writes each into one lazily created instance, and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CustmProperty extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	/**
	 * The four codes are plain int32 values, not enums, so this class accepts any integer and
	 * leaves their meaning to the code that reads them.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer field_type;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer form_type;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer owner_type;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer status;

	public PB_CustmProperty() {
		super(new Builder());
	}

	/**
	 * Because build() returns the shared instance, use each Builder for one message only; a second
	 * build() yields the same object.
	 */
	public static final class Builder extends Message.Builder<PB_CustmProperty> {
		private PB_CustmProperty m;

		private PB_CustmProperty m() {
			if (m == null) m = new PB_CustmProperty();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder field_type(Integer v) { m().field_type = v; return this; }
		public Builder form_type(Integer v) { m().form_type = v; return this; }
		public Builder owner_type(Integer v) { m().owner_type = v; return this; }
		public Builder status(Integer v) { m().status = v; return this; }

		@Override
		public PB_CustmProperty build() {
			return m();
		}
	}
}
