/*
 * Search-range enum; ACAFR_ALL is sent on the wire as 0.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

/**
 * 查找应用的范围
 */
public enum PB_ACAppFindRange {
	@ProtoEnum(0) ACAFR_ALL
}
