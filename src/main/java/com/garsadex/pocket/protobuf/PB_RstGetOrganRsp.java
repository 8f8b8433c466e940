/*
 * Response bundling a result code, a version and two lists: PB_RstDept entries under tag 3 and
 * PB_RstPerson entries under tag 4. One message can thus carry both departments and people. The
 * Builder stores each list reference as given, and build() returns the instance it filled.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetOrganRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstDept> depts;

	/**
	 * depts and persons are independent, and nothing here links a person's dept_id to an entry in
	 * depts.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstPerson> persons;

	public PB_RstGetOrganRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetOrganRsp> {
		private PB_RstGetOrganRsp m;

		private PB_RstGetOrganRsp m() {
			if (m == null) m = new PB_RstGetOrganRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder depts(List<PB_RstDept> v) { m().depts = v; return this; }
		public Builder persons(List<PB_RstPerson> v) { m().persons = v; return this; }

		@Override
		public PB_RstGetOrganRsp build() {
			return m();
		}
	}
}
