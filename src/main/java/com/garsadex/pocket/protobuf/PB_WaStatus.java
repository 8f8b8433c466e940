/*
 * Wire protobuf enum of an enabled (0) or disabled (1) status.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaStatus {
	@ProtoEnum(0) WA_ENABLE,
	@ProtoEnum(1) WA_DISABLE
}
