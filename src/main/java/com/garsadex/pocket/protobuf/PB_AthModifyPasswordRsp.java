package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthModifyPasswordRsp extends Message {

	/**	
	 * 返回结果
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;
}
