/*
 * Message with an int64 attrtype, a name and three int32 values, disabled, off_on and user_def,
 * filled through a Builder that lazily creates one instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CustmAttrs extends Message {

	/**
	 * attrtype is declared INT64, not as the PB_CustmAttrType enum, so this class accepts any long
	 * value with no check against that enum.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long attrtype;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	/**
	 * disabled, off_on and user_def are int32 rather than BOOL, so this class does not exclude
	 * values other than 0 and 1.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer disabled;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer off_on;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer user_def;

	public PB_CustmAttrs() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CustmAttrs> {
		private PB_CustmAttrs m;

		private PB_CustmAttrs m() {
			if (m == null) m = new PB_CustmAttrs();
			return m;
		}

		public Builder attrtype(Long v) { m().attrtype = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder disabled(Integer v) { m().disabled = v; return this; }
		public Builder off_on(Integer v) { m().off_on = v; return this; }
		public Builder user_def(Integer v) { m().user_def = v; return this; }

		@Override
		public PB_CustmAttrs build() {
			return m();
		}
	}
}
