/*
 * Singleton map from merged-request sid to action code, with every method synchronized on the
 * instance. allocateSid builds a candidate from a rolling counter plus the action code and skips
 * sids that are already registered. Callers register the pair with put and drop it with remove.
 */
package com.garsadex.pocket.agent.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 合并请求中子请求 sid 与动作码的对应表. 分配的 sid 形如 0x08nnn0xx (nnn 为序号, 从 3 起,
 * 1 和 2 留给调用方固定使用), 低 12 位取动作码的子命令
 */
public class AgentCache {

    private static final AgentCache INSTANCE = new AgentCache();

    private final Map<Integer, Integer> actionCodes = new HashMap<Integer, Integer>();

    private int next = 3;

    public static AgentCache getInstance() {
        return INSTANCE;
    }

    public synchronized int allocateSid(int actionCode) {
        int sid;
        do {
            // For example, next 3 and action code 0x1234 give 0x08000000 | 0x3000 | 0x234 =
            // 0x08003234.
            sid = 0x08000000 | ((next & 0xFFFF) << 12) | (actionCode & 0xFFF);
            // Wraps from 0x7FFF back to 3, so counters 1 and 2 are never produced.
            next = next >= 0x7FFF ? 3 : next + 1;
        } while (actionCodes.containsKey(sid));
        return sid;
    }

    public synchronized void put(int sid, int actionCode) {
        actionCodes.put(sid, actionCode);
    }

    /**
     * 没有登记的 sid 返回 0
     */
    public synchronized int getActionCode(int sid) {
        Integer code = actionCodes.get(sid);
        return code == null ? 0 : code;
    }

    public synchronized void remove(int sid) {
        actionCodes.remove(sid);
    }
}
