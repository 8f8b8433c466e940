/*
 * Maps two status constants to protobuf enum numbers 0 and 1 for Wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_AthWebStatus {
	@ProtoEnum(0) AWS_OFFLINE,
	@ProtoEnum(1) AWS_ONLINE
}
