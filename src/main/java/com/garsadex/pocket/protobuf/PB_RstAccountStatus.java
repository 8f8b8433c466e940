/*
 * Four states with wire numbers 0 to 3 in declaration order.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

/**
 * 帐号(手机号)的状态: 未加入公司、已加入本公司未激活、已加入本公司已激活、已加入其他公司
 */
public enum PB_RstAccountStatus {
	@ProtoEnum(0) NONE_DOMAIN,
	@ProtoEnum(1) SAME_NO_AUTH_DOMAIN,
	@ProtoEnum(2) SAME_AUTH_DOMAIN,
	@ProtoEnum(3) OTHER_DOMAIN
}
