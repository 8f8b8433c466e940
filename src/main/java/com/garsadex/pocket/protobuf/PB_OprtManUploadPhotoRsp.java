/*
 * Upload reply with an overall INT32 result and a repeated list of PB_OprtManDocResult entries,
 * built through a Builder that returns its single lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManUploadPhotoRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Each entry carries its own result, separate from the top-level result field.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_OprtManDocResult> docs_result;

	public PB_OprtManUploadPhotoRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManUploadPhotoRsp> {
		private PB_OprtManUploadPhotoRsp m;

		private PB_OprtManUploadPhotoRsp m() {
			if (m == null) m = new PB_OprtManUploadPhotoRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		/**
		 * Stores the given list reference without copying it.
		 */
		public Builder docs_result(List<PB_OprtManDocResult> v) { m().docs_result = v; return this; }

		@Override
		public PB_OprtManUploadPhotoRsp build() {
			return m();
		}
	}
}
