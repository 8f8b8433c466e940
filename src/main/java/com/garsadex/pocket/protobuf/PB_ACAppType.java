/*
 * App kinds; the ProtoEnum numbers 0, 1 and 2 are what travel on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_ACAppType {
	@ProtoEnum(0) BUILTIN,
	@ProtoEnum(1) WEBAPP,
	@ProtoEnum(2) THIRD
}
