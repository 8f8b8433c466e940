/*
 * Upload request that carries a repeated list of PB_Attachment entries in docs.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManUploadPhotoReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> docs;

	public PB_OprtManUploadPhotoReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManUploadPhotoReq> {
		private PB_OprtManUploadPhotoReq m;

		private PB_OprtManUploadPhotoReq m() {
			if (m == null) m = new PB_OprtManUploadPhotoReq();
			return m;
		}

		/**
		 * Keeps the caller's list itself. A null list leaves docs unset, and an empty list puts no
		 * entries on the wire.
		 */
		public Builder docs(List<PB_Attachment> v) { m().docs = v; return this; }

		@Override
		public PB_OprtManUploadPhotoReq build() {
			return m();
		}
	}
}
