/*
 * Wire message for one cloud-disk entry: id, version, type numbers, name, attachment and parent
 * id, plus creator and modifier ids, name and times. Tags 1 to 7 describe the item itself and tags
 * 21 to 25 describe who created and modified it, leaving tags 8 to 20 unused in this class. It is
 * built through the usual lazy Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CloudDisk extends Message {
	@ProtoField(tag = 1, type = Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Datatype.INT64)
	public Long version;

	@ProtoField(tag = 3, type = Datatype.INT32)
	public Integer type;

	/**
	 * cloud_disk_type is a plain INT32 rather than an enum type, so it carries the raw number.
	 */
	@ProtoField(tag = 4, type = Datatype.INT32)
	public Integer cloud_disk_type;

	@ProtoField(tag = 5, type = Datatype.STRING)
	public String name;

	/**
	 * attr uses the default field type, so Wire treats it as a nested PB_Attachment message.
	 */
	@ProtoField(tag = 6)
	public PB_Attachment attr;

	@ProtoField(tag = 7, type = Datatype.INT64)
	public Long parent_id;

	@ProtoField(tag = 21, type = Datatype.INT64)
	public Long create_pid;

	@ProtoField(tag = 22, type = Datatype.STRING)
	public String create_name;

	/**
	 * create_time and modify_time are INT64 Longs; this class does not state their unit.
	 */
	@ProtoField(tag = 23, type = Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 24, type = Datatype.INT64)
	public Long modify_pid;

	@ProtoField(tag = 25, type = Datatype.INT64)
	public Long modify_time;

	public PB_CloudDisk() {
		super(new Builder());
	}

	/**
	 * Setters fill one lazily created instance, and build() returns it without copying.
	 */
	public static final class Builder extends Message.Builder<PB_CloudDisk> {
		private PB_CloudDisk m;

		private PB_CloudDisk m() {
			if (m == null) m = new PB_CloudDisk();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder version(Long v) { m().version = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }
		public Builder cloud_disk_type(Integer v) { m().cloud_disk_type = v; return this; }
		public Builder name(String v) { m().name = v; return this; }
		public Builder attr(PB_Attachment v) { m().attr = v; return this; }
		public Builder parent_id(Long v) { m().parent_id = v; return this; }
		public Builder create_pid(Long v) { m().create_pid = v; return this; }
		public Builder create_name(String v) { m().create_name = v; return this; }
		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder modify_pid(Long v) { m().modify_pid = v; return this; }
		public Builder modify_time(Long v) { m().modify_time = v; return this; }

		@Override
		public PB_CloudDisk build() {
			return m();
		}
	}
}
