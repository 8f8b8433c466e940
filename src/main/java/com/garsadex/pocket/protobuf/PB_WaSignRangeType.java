/*
 * In or out range marker held in PB_WaSignRecord.range_type.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaSignRangeType {
	@ProtoEnum(0) WA_RANGE_TYPE_IN,
	@ProtoEnum(1) WA_RANGE_TYPE_OUT
}
