/*
 * Describes one department node across 14 wire tags: its id, a parent_id link and a sub_ids list
 * for the tree, counts, member_ids, owner, version and flags. The same message is nested in
 * PB_RstGetGroupsRsp, PB_RstGetOrganRsp, PB_RstDeptOp and both PB_RstSaveGroup messages, so
 * changing a tag or type here affects every one of those exchanges. The Builder writes straight
 * into one lazily made instance and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstDept extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String name;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long parent_id;

	/**
	 * member_count and sub_count are separate from member_ids and sub_ids, and nothing in this
	 * class keeps a count equal to its list's size. For example, member_count can read 3 while
	 * member_ids holds 2 entries.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer member_count;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer sub_count;

	/**
	 * Repeated fields hold the List reference the setter was given. A caller's later changes to
	 * that list therefore show up in the message.
	 */
	@ProtoField(tag = 6, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> sub_ids;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 8, type = Message.Datatype.INT64)
	public Long owner_id;

	@ProtoField(tag = 9, type = Message.Datatype.STRING)
	public String thumb_label;

	@ProtoField(tag = 10, type = Message.Datatype.INT32)
	public Integer version;

	@ProtoField(tag = 11, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> member_ids;

	@ProtoField(tag = 12, type = Message.Datatype.BOOL)
	public Boolean deleted;

	@ProtoField(tag = 13, type = Message.Datatype.STRING)
	public String related_info;

	/** 当前用户是否接收该群组的新消息提醒 */
	@ProtoField(tag = 14, type = Message.Datatype.BOOL)
	public Boolean push_enabled;

	public PB_RstDept() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstDept> {
		private PB_RstDept m;

		private PB_RstDept m() {
			if (m == null) m = new PB_RstDept();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder parent_id(Long v) { m().parent_id = v; return this; }
		public Builder member_count(Integer v) { m().member_count = v; return this; }
		public Builder sub_count(Integer v) { m().sub_count = v; return this; }
		public Builder sub_ids(List<Long> v) { m().sub_ids = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }
		public Builder owner_id(Long v) { m().owner_id = v; return this; }
		public Builder thumb_label(String v) { m().thumb_label = v; return this; }
		public Builder version(Integer v) { m().version = v; return this; }
		public Builder member_ids(List<Long> v) { m().member_ids = v; return this; }
		public Builder deleted(Boolean v) { m().deleted = v; return this; }
		public Builder related_info(String v) { m().related_info = v; return this; }
		public Builder push_enabled(Boolean v) { m().push_enabled = v; return this; }

		@Override
		public PB_RstDept build() {
			return m();
		}
	}
}
