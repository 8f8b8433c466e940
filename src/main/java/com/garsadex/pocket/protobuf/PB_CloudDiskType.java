package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

/**
 * Wire enum of cloud-disk item kinds: all is 0, directory is 1 and file is 2.
 */
public enum PB_CloudDiskType {
    @ProtoEnum(0) CD_ALL,
    @ProtoEnum(1) CD_DIR,
    @ProtoEnum(2) CD_FILE
}
