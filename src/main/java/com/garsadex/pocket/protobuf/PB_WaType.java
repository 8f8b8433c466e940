/*
 * Wire protobuf enum of begin-work (0) and end-work (1) kinds.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaType {
	@ProtoEnum(0) WA_BEGIN_WORK,
	@ProtoEnum(1) WA_END_WORK
}
