/*
 * Wire enum with four values, numbered 0 to 3 in declaration order.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaGroupStatus {
    @ProtoEnum(0) WA_UN_MARK,
    @ProtoEnum(1) WA_SELF_MARK,
    @ProtoEnum(2) WA_SUB_GROUP_MARK,
    @ProtoEnum(3) WA_OTHER_MARK
}
