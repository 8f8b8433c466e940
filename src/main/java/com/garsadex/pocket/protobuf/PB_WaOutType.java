/*
 * Wire enum with three values, numbered 0 to 2 in declaration order.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaOutType {
	@ProtoEnum(0) WA_OUT_FIELD_PERSONNEL,
	@ProtoEnum(1) WA_OUT_BUSINESS_TRAVEL,
	@ProtoEnum(2) WA_OUT_OTHER
}
