/*
 * Batch request wrapping a list of PB_RstDeptOp entries under repeated tag 1.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 一次提交的部门修改, 按顺序执行; 应答为 PB_RstResultRsp
 */
public final class PB_RstSaveDeptsReq extends Message {

	/**
	 * Repeated fields keep their order on the wire, so ops arrive in list order. The same
	 * PB_RstDept id may appear in several ops, and nothing here rejects duplicates or an empty
	 * list.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_RstDeptOp> ops;

	public PB_RstSaveDeptsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstSaveDeptsReq> {
		private PB_RstSaveDeptsReq m;

		private PB_RstSaveDeptsReq m() {
			if (m == null) m = new PB_RstSaveDeptsReq();
			return m;
		}

		public Builder ops(List<PB_RstDeptOp> v) { m().ops = v; return this; }

		@Override
		public PB_RstSaveDeptsReq build() {
			return m();
		}
	}
}
