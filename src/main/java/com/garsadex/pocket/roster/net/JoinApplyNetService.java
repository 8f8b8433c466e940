/*
 * Handles join-company applies. syncApplies and setJoinApply call NetworkSender directly with the
 * request bytes, parse the reply with Wire, and fold the transport code and the reply's result
 * code into one ret. applyJoin goes through ContactNetService.send instead. All three run on the
 * calling thread and end by passing their CallbackResult to the callback. read turns the reply
 * stream into bytes, and toApply maps each server apply onto the local Apply model.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_RstApplyJoinReq;
import com.garsadex.pocket.protobuf.PB_RstJoinApply;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.protobuf.PB_RstSyncJoinApplyReq;
import com.garsadex.pocket.protobuf.PB_RstSyncJoinApplyRsp;
import com.garsadex.pocket.protobuf.PB_SetJoinApplyReq;
import com.garsadex.pocket.roster.pojo.Apply;
import com.garsadex.pocket.roster.pojo.ApplyStatus;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入公司申请的服务端请求(在调用线程上发出, 完成后回调)
 */
public class JoinApplyNetService {

    private static final String TAG = "JoinApplyNetService";

    /** 同步申请列表(PB_RstSyncJoinApplyReq/Rsp) */
    public static final int ROSTER_SYNC_JOIN_APPLY = ActionCodes.build(ContactNetService.MODULE_ROSTER, 13);

    /** 同意或拒绝申请(PB_SetJoinApplyReq/PB_RstResultRsp) */
    public static final int ROSTER_SET_JOIN_APPLY = ActionCodes.build(ContactNetService.MODULE_ROSTER, 14);

    /** 申请加入公司(PB_RstApplyJoinReq/PB_RstResultRsp) */
    public static final int ROSTER_APPLY_JOIN = ActionCodes.build(ContactNetService.MODULE_ROSTER, 23);

    /**
     * 结果的 data 为 JoinApplySyncResult; 服务端版本与 version 相同时其中没有申请
     */
    public static void syncApplies(long version, ResultCallback callback) {
        ResultCallback.CallbackResult<JoinApplySyncResult> result = new ResultCallback.CallbackResult<JoinApplySyncResult>();
        PB_RstSyncJoinApplyReq req = new PB_RstSyncJoinApplyReq();
        req.version = version;
        MoaResult moaResult = new MoaResult();
        // A nonzero transport code skips parsing and becomes the error code as it is.
        int ret = NetworkSender.send(ContactNetService.MODULE_ROSTER, ROSTER_SYNC_JOIN_APPLY, req.toByteArray(), moaResult);
        try {
            if (ret == 0) {
                PB_RstSyncJoinApplyRsp rsp = new Wire().parseFrom(read(moaResult), PB_RstSyncJoinApplyRsp.class);
                // The reply's result replaces the transport code; a missing one counts as success.
                ret = rsp.result == null ? 0 : rsp.result;
                if (ret == 0) {
                    JoinApplySyncResult sync = new JoinApplySyncResult();
                    sync.version = rsp.version == null ? 0 : rsp.version;
                    // On success this list is never null; it is empty when the server sends no
                    // applies.
                    sync.applies = new ArrayList<Apply>();
                    if (rsp.applies != null) {
                        for (PB_RstJoinApply a : rsp.applies) {
                            sync.applies.add(toApply(a));
                        }
                    }
                    result.data = sync;
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            // Any parse or conversion failure is logged and reported as error code -1, and data
            // stays unset.
            ret = -1;
        }
        // isError and errorCode come from the final ret, so 0 means both the transport and the
        // server succeeded.
        result.isError = ret != 0;
        result.errorCode = ret;
        callback.onResult(result);
    }

    public static void setJoinApply(List<Long> applyIds, PB_SetJoinApplyReq.PB_Action action, ResultCallback callback) {
        ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
        PB_SetJoinApplyReq req = new PB_SetJoinApplyReq();
        req.apply_ids = applyIds;
        req.action = action;
        MoaResult moaResult = new MoaResult();
        int ret = NetworkSender.send(ContactNetService.MODULE_ROSTER, ROSTER_SET_JOIN_APPLY, req.toByteArray(), moaResult);
        try {
            if (ret == 0) {
                PB_RstResultRsp rsp = new Wire().parseFrom(read(moaResult), PB_RstResultRsp.class);
                ret = rsp.result == null ? 0 : rsp.result;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            ret = -1;
        }
        result.isError = ret != 0;
        result.errorCode = ret;
        // data holds how many applies were sent, and it is set even when the request failed;
        // applyIds must not be null.
        result.data = applyIds.size();
        callback.onResult(result);
    }

    /**
     * 在调用线程上向公司 did 提交加入申请, 等待管理员审核
     */
    public static void applyJoin(long did, String username, String phone, ResultCallback callback) {
        ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
        PB_RstApplyJoinReq req = new PB_RstApplyJoinReq();
        req.did = did;
        req.username = username;
        req.phone = phone;
        PB_RstResultRsp rsp = ContactNetService.send(ROSTER_APPLY_JOIN, req, PB_RstResultRsp.class, result);
        if (rsp != null) {
            // data 0 marks success; it stays null when no response was decoded.
            result.data = 0;
        }
        callback.onResult(result);
    }

    private static byte[] read(MoaResult moaResult) {
        // With no reply stream this returns an empty array, which parses as a message with no
        // fields set, so the result code then reads as success.
        if (moaResult.objectBytes == null) {
            return new byte[0];
        }
        // The array is sized by available(), so it holds only as many bytes as the stream reports
        // ready.
        byte[] bytes = new byte[moaResult.objectBytes.available()];
        moaResult.objectBytes.read(bytes, 0, bytes.length);
        return bytes;
    }

    static Apply toApply(PB_RstJoinApply a) {
        Apply apply = new Apply();
        // Missing numeric fields become 0.
        apply.applyId = a.apply_id == null ? 0 : a.apply_id;
        apply.username = a.username;
        apply.phone = a.phone;
        int status = a.status == null ? 0 : a.status;
        // Status 1 maps to ACCEPT and 2 maps to REJECT; 0, a missing value or any other number
        // maps to WAITING.
        apply.applyStatus = status == 1 ? ApplyStatus.ACCEPT : status == 2 ? ApplyStatus.REJECT : ApplyStatus.WAITING;
        apply.applyTime = a.apply_time == null ? 0 : a.apply_time;
        return apply;
    }
}
