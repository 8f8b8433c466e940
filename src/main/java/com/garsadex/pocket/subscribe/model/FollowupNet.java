/*
 * Fetches other users' follow-ups of a given type from the server and hands them to a
 * ResultCallback as a FollowupData. loadFollowupsOfOthers builds an anonymous ProtoRequest. Its
 * buildRequest fills the request message from the captured arguments. Its parseResponse decodes
 * the reply, converts legwork and talk entries to LegWork and ComRecord, and reports success or
 * the server's error code. send starts the exchange with the action code and the caller's
 * callback.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.legwork.converter.ComRecordConverter;
import com.garsadex.pocket.legwork.converter.LegWorkConverter;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersReq;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersRsp;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.garsadex.pocket.subscribe.model.data.FollowupData;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FollowupNet {

    /**
     * 
     * 获取他人的业务跟进
     * 
     * @param type 跟进类型
     * @param etime 大于0时作为截止时间
     * @param count 不小于0时作为返回数量
     * @throws IOException
     */
    public static void loadFollowupsOfOthers(final int type, final long etime, final int count, ResultCallback callback) throws IOException {
        // buildRequest and parseResponse read the final parameters captured from the enclosing
        // method, and the callback passed to send is the one parseResponse reports to.
        new ProtoRequest() {
            @Override
            public Message buildRequest() {
                PB_GetFollowupsOfOthersReq rpb = new PB_GetFollowupsOfOthersReq();
                rpb.type = SubscribeProtobufNet.toFollowUpType(type);
                // A non-positive etime and a negative count leave their fields unset, so the
                // request omits them; for example etime 0 with count -1 sends only the type.
                if (etime > 0)
                    rpb.etime = etime;
                if (count >= 0)
                    rpb.count = count;
                return rpb;
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
                Wire wire = new Wire();
                PB_GetFollowupsOfOthersRsp rsp = wire.parseFrom(in, PB_GetFollowupsOfOthersRsp.class);
                Integer result = rsp.result;
                // A missing result is treated like 0, so only a present non-zero code takes the
                // error path.
                if (result != null && result != 0) {
                    CallbackUtils.errorCallback(callback, result);
                } else {

                    FollowupData data = new FollowupData();

                    // 业务跟进
                    List<LegWork> legworks = new ArrayList<LegWork>();
                    // Absent lists become empty lists, so data.legworks and data.records are never
                    // null when the callback gets them.
                    if (rsp.legworks != null) {
                        for (PB_Legwork pLegWork : rsp.legworks) {
                            LegWork legwork = LegWorkConverter.fromProto(pLegWork);
                            legworks.add(legwork);
                        }
                    }
                    data.legworks = legworks;

                    // 跟进
                    List<ComRecord> records = new ArrayList<ComRecord>();
                    if (rsp.talks != null) {
                        for (PB_CusTalk p_record : rsp.talks) {
                            ComRecord record = ComRecordConverter.fromProto(p_record);
                            records.add(record);
                        }
                    }
                    data.records = records;

                    // 阅读标志点
                    if (rsp.readpoint_time != null) {
                        // Without readpoint_time in the reply, readPointTime keeps whatever value
                        // FollowupData gives it.
                        data.readPointTime = rsp.readpoint_time;
                    }

                    CallbackUtils.successCallback(callback, data);
                }

            }

        }.send((short) 55, ActionCodes.GET_FOLLOWUPS_OF_OTHERS, callback);
    }

}
