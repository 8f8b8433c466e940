/*
 * Wire enum of Android push providers, numbered 1 to 3 with no zero value.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_AndroidPushType {
    @ProtoEnum(1) ANDROID_PUSH_TYPE_BAIDU,
    @ProtoEnum(2) ANDROID_PUSH_TYPE_XIAOMI,
    @ProtoEnum(3) ANDROID_PUSH_TYPE_HUAWEI
}
