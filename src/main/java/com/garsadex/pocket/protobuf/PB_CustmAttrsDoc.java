/*
 * Message grouping three repeated lists: attrs and user_attrs of PB_CustmAttrs, and properties of
 * PB_CustmProperty. The Builder stores each list, as passed, into one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CustmAttrsDoc extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CustmAttrs> attrs;

	/**
	 * user_attrs shares the PB_CustmAttrs type with attrs; only the tag, 2 against 1, tells them
	 * apart on the wire.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CustmAttrs> user_attrs;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_CustmProperty> properties;

	public PB_CustmAttrsDoc() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CustmAttrsDoc> {
		private PB_CustmAttrsDoc m;

		private PB_CustmAttrsDoc m() {
			if (m == null) m = new PB_CustmAttrsDoc();
			return m;
		}

		public Builder attrs(List<PB_CustmAttrs> v) { m().attrs = v; return this; }
		public Builder user_attrs(List<PB_CustmAttrs> v) { m().user_attrs = v; return this; }
		public Builder properties(List<PB_CustmProperty> v) { m().properties = v; return this; }

		@Override
		public PB_CustmAttrsDoc build() {
			return m();
		}
	}
}
