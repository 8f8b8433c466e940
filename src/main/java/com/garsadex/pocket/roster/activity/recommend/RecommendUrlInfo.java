/*
 * Turns the server's link entries into typed entries. The server's numeric way is used as an index
 * into RecommendWay, and entries outside the enum's range are skipped.
 */
package com.garsadex.pocket.roster.activity.recommend;

import com.garsadex.pocket.protobuf.PB_RecommendUrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一种推荐方式的链接: 面对面扫码、短信、QQ、微信好友、朋友圈、QQ空间、微博
 */
public class RecommendUrlInfo {

    /**
     * 推荐方式(服务端以序号表示)
     */
    public enum RecommendWay {
        /**
         * Order matters: the server's number is the position here, from FACE = 0 to BLOG = 6.
         * Reordering or inserting constants changes how every number is read.
         */
        FACE, SMS, QQ, FRIENDS, CIRCLE_FRIENDS, QZONE, BLOG
    }

    private RecommendWay way;
    private String url;
    /** 分享时的标题, 为空时用应用名 */
    public String title;

    public RecommendWay getWay() {
        return way;
    }

    public String getUrl() {
        return url;
    }

    /**
     * An entry whose way is unknown to this client is skipped.
     */
    public static List<RecommendUrlInfo> convertPbUrlInfoBatch(List<PB_RecommendUrlInfo> src) {
        List<RecommendUrlInfo> dest = new ArrayList<RecommendUrlInfo>();
        // A null source list gives an empty result.
        if (src != null) {
            for (PB_RecommendUrlInfo pb : src) {
                // A missing way becomes -1 and is skipped together with out-of-range values. For
                // example, 7 with seven constants is skipped, and 2 gives QQ.
                int w = pb.way == null ? -1 : pb.way;
                if (w < 0 || w >= RecommendWay.values().length) {
                    continue;
                }
                RecommendUrlInfo info = new RecommendUrlInfo();
                info.way = RecommendWay.values()[w];
                info.url = pb.url;
                info.title = pb.title;
                dest.add(info);
            }
        }
        return dest;
    }
}
