/*
 * Runs a ProtoRequest for ActionCodes.AGENT_REQUEST. buildRequest copies the AgentRequest type and
 * items into a PB_AgentReq. parseResponse decodes a PB_AgentRsp with Wire and feeds it to the
 * AgentResponseCallback: a nonzero result goes to onError and stops there, otherwise each item is
 * converted and passed to onItem, followed by onFinish. Transport failures reach onError through
 * the ResultCallback given to send.
 */
package com.garsadex.pocket.agent.net;

import com.garsadex.pocket.agent.callback.AgentResponseCallback;
import com.garsadex.pocket.agent.model.AgentRequest;
import com.garsadex.pocket.agent.model.AgentResponse;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_AgentItem;
import com.garsadex.pocket.protobuf.PB_AgentReq;
import com.garsadex.pocket.protobuf.PB_AgentRsp;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发送合并请求 (AGENT_REQUEST): 子请求的请求体原样装进一个包, 应答中每项交给回调的 onItem.
 * 在调用线程上阻塞执行.
 */
public class AgentNet {

    public static void request(final AgentRequest request, final AgentResponseCallback callback) throws IOException {
        new ProtoRequest() {
            @Override
            public Message buildRequest() {
                PB_AgentReq req = new PB_AgentReq();
                req.type = request.type;
                List<PB_AgentItem> items = new ArrayList<PB_AgentItem>();
                // A null items list sends an empty list.
                if (request.items != null) {
                    for (AgentRequest.AgentRequestItem item : request.items) {
                        PB_AgentItem p = new PB_AgentItem();
                        p.sid = item.sid;
                        p.action = item.actionCode;
                        // Null data becomes an empty byte string, so every item carries a data
                        // field.
                        p.data = ByteString.of(item.data == null ? new byte[0] : item.data);
                        items.add(p);
                    }
                }
                req.items = items;
                return req;
            }

            @Override
            public void parseResponse(ByteArrayInputStream in, ResultCallback resultCallback) throws IOException {
                PB_AgentRsp rsp = new Wire().parseFrom(in, PB_AgentRsp.class);
                // result is boxed: a missing value counts as success, and only a nonzero value is
                // an error.
                if (rsp.result != null && rsp.result != 0) {
                    callback.onError(rsp.result);
                    return;
                }
                if (rsp.items != null) {
                    for (PB_AgentItem p : rsp.items) {
                        AgentResponse.AgentResponseItem item = new AgentResponse.AgentResponseItem();
                        // A missing sid or action becomes 0, and missing data becomes an empty
                        // array, so onItem never receives null data.
                        item.sid = p.sid == null ? 0 : p.sid;
                        item.actionCode = p.action == null ? 0 : p.action;
                        item.data = p.data == null ? new byte[0] : p.data.toByteArray();
                        callback.onItem(item);
                    }
                }
                callback.onFinish();
            }
        }.send((short) 28, ActionCodes.AGENT_REQUEST, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // 只有传输或解析失败才经过这里; 成功的应答已在 parseResponse 中交出
                if (result.isError) {
                    callback.onError(result.errorCode);
                }
            }
        });
    }
}
