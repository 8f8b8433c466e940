/*
 * Wire protobuf enum of group system messages: owner change, member removal, member addition and
 * group destruction, tagged 0 to 3.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum SystemMsgType {
	@ProtoEnum(0) CHANGE_GROUP_OWNER,
	@ProtoEnum(1) DEL_GROUP_MEMBERS,
	@ProtoEnum(2) ADD_GROUP_MEMBERS,
	@ProtoEnum(3) DESTROY_GROUP
}
