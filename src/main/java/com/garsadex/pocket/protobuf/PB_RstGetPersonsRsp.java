/*
 * Response with an INT32 result and a list of full PB_RstPerson records. The organization response
 * and the update request use the same record type.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetPersonsRsp extends Message {

	/**
	 * result is a boxed Integer. Comparing it with == against an int literal unboxes it, which
	 * throws NullPointerException when it was never set.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstPerson> persons;

	public PB_RstGetPersonsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetPersonsRsp> {
		private PB_RstGetPersonsRsp m;

		private PB_RstGetPersonsRsp m() {
			if (m == null) m = new PB_RstGetPersonsRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder persons(List<PB_RstPerson> v) { m().persons = v; return this; }

		@Override
		public PB_RstGetPersonsRsp build() {
			return m();
		}
	}
}
