/*
 * Maps two client device constants to protobuf enum numbers 0 and 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_ClientDevType {
	@ProtoEnum(0) PBCDT_ANDROID,
	@ProtoEnum(1) PBCDT_ANDROID_ENTERPRISE
}
