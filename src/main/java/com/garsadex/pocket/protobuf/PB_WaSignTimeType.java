/*
 * On time, late or early marker held in PB_WaSignRecord.time_type.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaSignTimeType {
	@ProtoEnum(0) WA_TIME_ON,
	@ProtoEnum(1) WA_TIME_LATE,
	@ProtoEnum(2) WA_TIME_EARLY
}
