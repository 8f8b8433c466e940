/*
 * Data holder for a merged reply: a result code plus one item per sub-request, with items
 * defaulting to an empty list.
 */
package com.garsadex.pocket.agent.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并请求的应答: 每个子请求一项, 以请求时的 sid 对应
 */
public class AgentResponse {

    public int result;

    public List<AgentResponseItem> items = new ArrayList<AgentResponseItem>();

    /**
     * 一个子请求的应答体 (子请求自己的应答消息)
     */
    public static class AgentResponseItem {
        public int sid;
        public int actionCode;
        public byte[] data;
    }
}
