/*
 * Change modes whose wire values 0 and 1 are the values PB_DomainSetContral.op carries.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

/**
 * 公司设置的修改方式: 全部或部分
 */
public enum PB_DomainSetContralType {
	@ProtoEnum(0) PDSCT_ALL,
	@ProtoEnum(1) PDSCT_PART
}
