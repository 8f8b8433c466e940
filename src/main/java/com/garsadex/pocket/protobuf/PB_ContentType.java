/*
 * Lists eleven constants with explicit protobuf numbers 0 through 10; those numbers, not the
 * names, go on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_ContentType {
	@ProtoEnum(0) TXT,
	@ProtoEnum(1) PICTURE,
	@ProtoEnum(2) VOICE,
	@ProtoEnum(3) VIDEO,
	@ProtoEnum(4) LOCATION,
	@ProtoEnum(5) SYSTEM,
	@ProtoEnum(6) CT_BB,
	@ProtoEnum(7) CT_USER_4,
	@ProtoEnum(8) CT_USER_6,
	@ProtoEnum(9) CT_USER_SIGNIN,
	@ProtoEnum(10) CT_USER_NOTICE
}
