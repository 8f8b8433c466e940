/*
 * Wire enum of cloud-disk permission scopes: person is 0 and domain is 1.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_CloudDiskPermitType {
    @ProtoEnum(0) CD_PERSON,
    @ProtoEnum(1) CD_DOMAIN
}
