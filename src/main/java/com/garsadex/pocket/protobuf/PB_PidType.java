/*
 * Four pid kinds, numbered 0 to 3 on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_PidType {
	@ProtoEnum(0) PID_PERSONAL,
	@ProtoEnum(1) PID_PUBLIC,
	@ProtoEnum(2) PID_ADMIN,
	@ProtoEnum(3) PID_SUBSCRIPTION
}
