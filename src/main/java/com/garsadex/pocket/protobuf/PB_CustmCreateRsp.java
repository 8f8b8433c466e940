package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_CustmCreateRsp extends Message {

	/**
	 * 
	 * @see com.garsadex.pocket.protobuf.PB_SpvReactCode
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long custmid;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long create_time;
	
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long version;

	@ProtoField( tag = 6)
	public PB_Customer custm;

	@ProtoField( tag = 7, label=Label.REPEATED)
	public List<PB_CustmSimilar> similars;
	
	@ProtoField( tag = 5, label=Label.REPEATED)
	public List<PB_Customer> conflict_custms;
}
