/*
 * Entry address kinds; only one, PBEIT_MASTER with wire value 0, is declared.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_EntryIpType {
	@ProtoEnum(0) PBEIT_MASTER
}
