/*
 * Lists twenty-one constants with explicit protobuf numbers 0 through 20, and those numbers are
 * what gets encoded. Any added constant needs a new, unused number so that existing encoded values
 * keep their meaning.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_CustmAttrType {
	@ProtoEnum(0) CM_CUSTM_NAME,
	@ProtoEnum(1) CM_CUSTM_ADDR,
	@ProtoEnum(2) CM_CUSTM_TYPE,
	@ProtoEnum(3) CM_CUSTM_PHONE,
	@ProtoEnum(4) CM_CONTACT_NAME,
	@ProtoEnum(5) CM_CONTACT_MOBILE,
	@ProtoEnum(6) CM_CONTACT_PHONE,
	@ProtoEnum(7) CM_CONTACT_TITLE,
	@ProtoEnum(8) CM_CONTACT_MAIL,
	@ProtoEnum(9) CM_CONTACT_IM,
	@ProtoEnum(10) CM_CONTACT_FAX,
	@ProtoEnum(11) CM_CONTACT_NOTE,
	@ProtoEnum(12) CM_CUSTM_NO,
	@ProtoEnum(13) CM_CUSTM_WEBSITE,
	@ProtoEnum(14) CM_CUSTM_INTRODUCTION,
	@ProtoEnum(15) CM_CONTACT_WECHAT,
	@ProtoEnum(16) CM_CONTACT_WEIBO,
	@ProtoEnum(17) CM_CONTACT_GENDER,
	@ProtoEnum(18) CM_CONTACT_BIRTHDAY,
	@ProtoEnum(19) CM_CONTACT_HOBBY,
	@ProtoEnum(20) CM_CONTACT_ADDRESS
}
