/*
 * AgentNet.request calls onItem for each reply item in order and then onFinish. An IOException
 * thrown by onItem leaves parseResponse before onFinish is called.
 */
package com.garsadex.pocket.agent.callback;

import com.garsadex.pocket.agent.model.AgentResponse;

import java.io.IOException;

/**
 * 合并请求的回调: 成功时逐项调用 onItem, 再调用一次 onFinish; 整个请求失败时只调用 onError
 */
public abstract class AgentResponseCallback {

    public abstract void onItem(AgentResponse.AgentResponseItem item) throws IOException;

    public abstract void onFinish();

    public abstract void onError(int errCode);
}
