/*
 * Wraps a subscription for a detail view, keeping the object itself and copying its id, version,
 * status and subscribe time into top-level fields.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.subscribe.model.Subscribe;

/**
 * 订阅号详情
 */
public class SubscribeDetailVo {

    public long subscribeId;
    public long version;
    public int status;
    public long subscribeTime;
    public Subscribe subscribe;

    public static class Factory {
        /**
         * s must not be null; the copied primitives are a snapshot and do not follow later changes
         * to s.
         */
        public static SubscribeDetailVo fromSubscribe(Subscribe s) {
            SubscribeDetailVo vo = new SubscribeDetailVo();
            vo.subscribe = s;
            vo.subscribeId = s.subscribeId;
            vo.version = s.version;
            vo.status = s.status;
            vo.subscribeTime = s.subscribeTime;
            return vo;
        }
    }
}
