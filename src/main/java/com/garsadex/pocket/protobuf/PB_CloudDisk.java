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

	@ProtoField(tag = 4, type = Datatype.INT32)
	public Integer cloud_disk_type;

	@ProtoField(tag = 5, type = Datatype.STRING)
	public String name;

	@ProtoField(tag = 6)
	public PB_Attachment attr;

	@ProtoField(tag = 7, type = Datatype.INT64)
	public Long parent_id;

	@ProtoField(tag = 21, type = Datatype.INT64)
	public Long create_pid;

	@ProtoField(tag = 22, type = Datatype.STRING)
	public String create_name;

	@ProtoField(tag = 23, type = Datatype.INT64)
	public Long create_time;

	@ProtoField(tag = 24, type = Datatype.INT64)
	public Long modify_pid;

	@ProtoField(tag = 25, type = Datatype.INT64)
	public Long modify_time;
}
