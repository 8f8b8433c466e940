/*
 * Wire protobuf enum of user kinds: NORMAL_USER (0) and CREATE_USER (1).
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaUserType {
	@ProtoEnum(0) NORMAL_USER,
	@ProtoEnum(1) CREATE_USER
}
