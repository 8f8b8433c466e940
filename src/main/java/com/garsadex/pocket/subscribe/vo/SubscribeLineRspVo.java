/*
 * Builds the main subscription list response by turning the subscribed and unsubscribed lists into
 * rows with SubscribeLineVo.fromSubscribe, keeping each list's order.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.subscribe.model.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号主列表: 已订阅(booted)与未订阅(unbooted)两组
 */
public class SubscribeLineRspVo {

    /**
     * Both lists start empty, so a null input list leaves its group empty rather than null.
     */
    public List<SubscribeLineVo> bootedList = new ArrayList<SubscribeLineVo>();

    public List<SubscribeLineVo> unbootedList = new ArrayList<SubscribeLineVo>();

    public static class Factory {
        public static SubscribeLineRspVo fromSubscribes(List<Subscribe> booted, List<Subscribe> unbooted) {
            SubscribeLineRspVo vo = new SubscribeLineRspVo();
            if (booted != null) {
                // A null element in either list fails inside fromSubscribe.
                for (Subscribe s : booted) {
                    vo.bootedList.add(SubscribeLineVo.fromSubscribe(s));
                }
            }
            if (unbooted != null) {
                for (Subscribe s : unbooted) {
                    vo.unbootedList.add(SubscribeLineVo.fromSubscribe(s));
                }
            }
            return vo;
        }
    }
}
