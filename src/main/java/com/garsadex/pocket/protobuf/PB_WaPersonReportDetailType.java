/*
 * Lists the detail kinds of a person report that PB_WaReportDetailReq.type selects; each ProtoEnum
 * number is the value sent on the wire.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_WaPersonReportDetailType {
	@ProtoEnum(0) WA_REPORT_NORMAL,
	@ProtoEnum(1) WA_REPORT_LATE,
	@ProtoEnum(2) WA_REPORT_EARLY,
	@ProtoEnum(3) WA_REPORT_BEGIN_NOT_SIGN,
	@ProtoEnum(4) WA_REPORT_END_NOT_SIGN,
	@ProtoEnum(5) WA_REPORT_OUT,
	@ProtoEnum(6) WA_REPORT_EXTRA,
	@ProtoEnum(7) WA_REPORT_BOUND_INVALID
}
