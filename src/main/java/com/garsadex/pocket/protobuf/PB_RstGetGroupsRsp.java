/*
 * Response pairing an INT32 result code with a list of PB_RstDept entries, so each group arrives
 * in the same shape used for departments elsewhere.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetGroupsRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * groups stays null, not an empty list, when its setter is never called, and iterating a null
	 * list throws NullPointerException.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstDept> groups;

	public PB_RstGetGroupsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetGroupsRsp> {
		private PB_RstGetGroupsRsp m;

		private PB_RstGetGroupsRsp m() {
			if (m == null) m = new PB_RstGetGroupsRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder groups(List<PB_RstDept> v) { m().groups = v; return this; }

		@Override
		public PB_RstGetGroupsRsp build() {
			return m();
		}
	}
}
