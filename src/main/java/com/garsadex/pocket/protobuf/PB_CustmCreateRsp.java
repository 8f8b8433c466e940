/*
 * Wire response to creating a customer: a result code, the new customer id, create time and
 * version, the customer record itself, and repeated lists of similar and conflicting customers.
 * Tags 6 and 7 are declared before 5, and the tags alone decide the wire numbers.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_CustmCreateRsp extends Message {

	/**
	 * 
	 * @see com.garsadex.pocket.protobuf.PB_SpvReactCode
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long custmid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long create_time;
	
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long version;

	/**
	 * custm has no explicit type, so Wire reads it as a nested PB_Customer message.
	 */
	@ProtoField( tag = 6)
	public PB_Customer custm;

	/**
	 * similars and conflict_custms are repeated fields, and each setter stores the given list
	 * reference unchanged.
	 */
	@ProtoField( tag = 7, label=Label.REPEATED)
	public List<PB_CustmSimilar> similars;
	
	@ProtoField( tag = 5, label=Label.REPEATED)
	public List<PB_Customer> conflict_custms;

	public PB_CustmCreateRsp() {
		super(new Builder());
	}

	/**
	 * The Builder lazily creates one message, and build() returns that same instance.
	 */
	public static final class Builder extends Message.Builder<PB_CustmCreateRsp> {
		private PB_CustmCreateRsp m;

		private PB_CustmCreateRsp m() {
			if (m == null) m = new PB_CustmCreateRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder custmid(Long v) { m().custmid = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder version(Long v) { m().version = v; return this; }
		public Builder custm(PB_Customer v) { m().custm = v; return this; }
		public Builder similars(List<PB_CustmSimilar> v) { m().similars = v; return this; }
		public Builder conflict_custms(List<PB_Customer> v) { m().conflict_custms = v; return this; }

		@Override
		public PB_CustmCreateRsp build() {
			return m();
		}
	}
}
