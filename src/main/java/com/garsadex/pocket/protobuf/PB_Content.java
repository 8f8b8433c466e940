/*
 * Message combining a PB_ContentType value, an int64 content_id and content_size, and seven
 * sub-message fields: txt, picture, voice, video, location, sys and user. Nothing in this class
 * ties the type value to which sub-message is filled, so any number of them can be set together or
 * left null. The Builder writes into one lazily created instance, and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_Content extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_ContentType type;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long content_id;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long content_size;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE)
	public PB_ContentTxt txt;

	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE)
	public PB_ContentPicture picture;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE)
	public PB_ContentVoice voice;

	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE)
	public PB_ContentVideo video;

	@ProtoField(tag = 8, type = Message.Datatype.MESSAGE)
	public PB_ContentLocation location;

	@ProtoField(tag = 9, type = Message.Datatype.MESSAGE)
	public PB_ContentSystem sys;

	/**
	 * user reuses the PB_ContentLocation type, so it carries only that message's data bytes.
	 */
	@ProtoField(tag = 10, type = Message.Datatype.MESSAGE)
	public PB_ContentLocation user;

	public PB_Content() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_Content> {
		private PB_Content m;

		private PB_Content m() {
			if (m == null) m = new PB_Content();
			return m;
		}

		public Builder type(PB_ContentType v) { m().type = v; return this; }
		public Builder content_id(Long v) { m().content_id = v; return this; }
		public Builder content_size(Long v) { m().content_size = v; return this; }
		public Builder txt(PB_ContentTxt v) { m().txt = v; return this; }
		public Builder picture(PB_ContentPicture v) { m().picture = v; return this; }
		public Builder voice(PB_ContentVoice v) { m().voice = v; return this; }
		public Builder video(PB_ContentVideo v) { m().video = v; return this; }
		public Builder location(PB_ContentLocation v) { m().location = v; return this; }
		public Builder sys(PB_ContentSystem v) { m().sys = v; return this; }
		public Builder user(PB_ContentLocation v) { m().user = v; return this; }

		@Override
		public PB_Content build() {
			return m();
		}
	}
}
