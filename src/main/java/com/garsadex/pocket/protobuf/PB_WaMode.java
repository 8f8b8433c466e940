/*
 * Wire enum with two values, WA_NORMAL as 0 and WA_EXTRA as 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaMode {
	@ProtoEnum(0) WA_NORMAL,
	@ProtoEnum(1) WA_EXTRA
}
