/*
 * Group chat message shared by the post, notify, roam and sync messages: sender and target ids
 * (pid, gid, did), a client-side id, an arrival time, and repeated content and attachment parts.
 * The Builder keeps one lazily created instance, and build() returns it as is, so a Builder reused
 * after build() keeps editing the message already handed out.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImGroupMessage extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long msg_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long from_pid;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String from_name;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long to_gid;

	/**
	 * An INT64 kept separate from msg_id; PB_ImPostGroupMsgRsp returns a msg_id of its own.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long client_msg_id;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long arrivetime;

	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Content> contents;

	@ProtoField(tag = 8, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> atts;

	/**
	 * Tags 9 and 10 come after the repeated fields; a reader that knows only tags 1 to 8 skips
	 * them as unknown fields.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.INT64)
	public Long from_did;

	@ProtoField(tag = 10, type = Message.Datatype.INT64)
	public Long to_did;

	public PB_ImGroupMessage() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ImGroupMessage> {
		private PB_ImGroupMessage m;

		private PB_ImGroupMessage m() {
			if (m == null) m = new PB_ImGroupMessage();
			return m;
		}

		public Builder msg_id(Long v) { m().msg_id = v; return this; }
		public Builder from_pid(Long v) { m().from_pid = v; return this; }
		public Builder from_name(String v) { m().from_name = v; return this; }
		public Builder to_gid(Long v) { m().to_gid = v; return this; }
		public Builder client_msg_id(Long v) { m().client_msg_id = v; return this; }
		public Builder arrivetime(Long v) { m().arrivetime = v; return this; }
		public Builder contents(List<PB_Content> v) { m().contents = v; return this; }
		public Builder atts(List<PB_Attachment> v) { m().atts = v; return this; }
		public Builder from_did(Long v) { m().from_did = v; return this; }
		public Builder to_did(Long v) { m().to_did = v; return this; }

		@Override
		public PB_ImGroupMessage build() {
			return m();
		}
	}
}
