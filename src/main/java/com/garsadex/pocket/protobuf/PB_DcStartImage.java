/*
 * Message with an int32 version and a repeated list of PB_Attachment images, set through a Builder
 * that lazily creates one instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 启动屏配置: 版本与图片
 */
public final class PB_DcStartImage extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	/**
	 * Each image is a full PB_Attachment carrying its own bytes in value, so the number and size
	 * of images drive the encoded size.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> images;

	public PB_DcStartImage() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_DcStartImage> {
		private PB_DcStartImage m;

		private PB_DcStartImage m() {
			if (m == null) m = new PB_DcStartImage();
			return m;
		}

		public Builder version(Integer v) { m().version = v; return this; }
		public Builder images(List<PB_Attachment> v) { m().images = v; return this; }

		@Override
		public PB_DcStartImage build() {
			return m();
		}
	}
}
