/*
 * Encryption choices; PBALGO_NONE is 0 and PBALGO_AES is 1 on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_AthAlgorithm {
	@ProtoEnum(0) PBALGO_NONE,
	@ProtoEnum(1) PBALGO_AES
}
