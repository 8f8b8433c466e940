/*
 * Two-valued bound marker used by PB_WaSignRecord and PB_WaRecordDetailRsp.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaSignBoundType {
	@ProtoEnum(0) WA_BOUND_VALID,
	@ProtoEnum(1) WA_BOUND_INVALID
}
