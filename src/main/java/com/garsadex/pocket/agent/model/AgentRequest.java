package com.garsadex.pocket.agent.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并请求: 一个包里带多个子请求, 每个子请求以 sid 标识, 应答按 sid 对应回来
 */
public class AgentRequest {

    /** 请求方类型 (统计订阅号为 20) */
    public int type;

    public List<AgentRequestItem> items = new ArrayList<AgentRequestItem>();

    /**
     * 一个子请求: 动作码和它的请求体
     */
    public static class AgentRequestItem {
        public int sid;
        public int actionCode;
        public byte[] data;
    }
}
