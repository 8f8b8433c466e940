/*
 * Wire protobuf enum for an order direction: clockwise (0) or anti-clockwise (1).
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaStatOrderType {
	@ProtoEnum(0) WA_CLOCK_WISE,
	@ProtoEnum(1) WA_ANTI_CLOCK_WISE
}
