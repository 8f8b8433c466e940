/*
 * Follow-up kinds with wire value 0 for customers and 1 for sales chances.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ProtoEnum;

public enum PB_FollowUpType {
	@ProtoEnum(0) CUSTOMER_FOLLOWUP,
	@ProtoEnum(1) SALESCHANCE_FOLLOWUP
}
