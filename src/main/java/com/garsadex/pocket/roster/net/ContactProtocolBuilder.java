/*
 * Builds the person control for a profile edit with both the status and sex flags cleared, so a
 * caller switches on only the items it changes.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.protobuf.PB_PersonContral;

/**
 * 组装通讯录请求中的控制项
 */
public class ContactProtocolBuilder {

    /**
     * 修改成员资料时的控制项: PART 只改资料本身, 状态和性别由调用方按需标出(status/sex 置 true)
     */
    public PB_PersonContral buildPersonControl(PersonScope scope) {
        PB_PersonContral control = new PB_PersonContral();
        control.status = false;
        control.sex = false;
        return control;
    }
}
