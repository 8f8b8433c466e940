/*
 * Wraps a single department change as an integer operation code under tag 1, plus the PB_RstDept
 * it applies to under tag 2. PB_RstSaveDeptsReq carries a list of these.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 一项部门修改: operation 0 新增(id 为负的临时编号), 1 改名, 2 排序(sub_ids 为新顺序), 3 删除
 */
public final class PB_RstDeptOp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer operation;

	/**
	 * The whole PB_RstDept is nested, so one op can carry any of its fields, not only those its
	 * operation code uses.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_RstDept dept;

	public PB_RstDeptOp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstDeptOp> {
		private PB_RstDeptOp m;

		private PB_RstDeptOp m() {
			if (m == null) m = new PB_RstDeptOp();
			return m;
		}

		public Builder operation(Integer v) { m().operation = v; return this; }
		public Builder dept(PB_RstDept v) { m().dept = v; return this; }

		@Override
		public PB_RstDeptOp build() {
			return m();
		}
	}
}
