/*
 * Names the two sync directions, sent on the wire as 0 and 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_ImSyncGroupType {
	@ProtoEnum(0) FORWARD,
	@ProtoEnum(1) BACKWARD
}
