/*
 * Holds the recommend-a-friend configuration. It comes from one of two builders: the built-in
 * default, which uses string resources, version 0 and no links, or a conversion from the server's
 * protobuf message. The two list getters create an empty list when the field was never set. An
 * instance filled without lists therefore still reports empty lists, and toString relies on this.
 */
package com.garsadex.pocket.roster.activity.recommend;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_RecommendInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐给好友的配置(缓存为 JSON, 在个人配置 RECOMMEND_CACHE 中): 奖励说明 bried_all, 其中突出显示的
 * brief, 各推荐方式的链接和奖励问答。版本更高的服务端配置替换本地配置。
 */
public class RecommendInfo {

    private int version;
    private String brief;
    /**
     * Public, unlike the other fields; it receives the protobuf's brief_all in the conversion and
     * a string resource in the default.
     */
    public String bried_all;
    private List<RecommendUrlInfo> urlInfo;
    private List<RecommendExplainInfo> explainInfo;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getBrief() {
        return brief;
    }

    /**
     * Never null: a config without links gives an empty list.
     */
    public List<RecommendUrlInfo> getUrlInfo() {
        if (urlInfo == null) {
            urlInfo = new ArrayList<RecommendUrlInfo>();
        }
        return urlInfo;
    }

    /**
     * Like getUrlInfo, this never returns null; a missing list becomes an empty one that is kept.
     */
    public List<RecommendExplainInfo> getExplainInfo() {
        if (explainInfo == null) {
            explainInfo = new ArrayList<RecommendExplainInfo>();
        }
        return explainInfo;
    }

    /**
     * 没有缓存时的内置配置: 版本 0(服务端的任何配置都会替换它), 内置的说明和问答, 没有链接
     */
    public static RecommendInfo buildDefaultRecommendInfo() {
        RecommendInfo info = new RecommendInfo();
        info.version = 0;
        info.brief = MoaApplication.getInstance().getString(R.string.recommend_brief);
        info.bried_all = MoaApplication.getInstance().getString(R.string.recommend_brief_all);
        info.urlInfo = new ArrayList<RecommendUrlInfo>();
        info.explainInfo = RecommendExplainInfo.buildDefaultExplain();
        return info;
    }

    public static RecommendInfo convertPbRecommendInfo(PB_RecommendInfo pb) {
        RecommendInfo info = new RecommendInfo();
        // A missing version reads as 0, the same version the built-in default carries.
        info.version = pb.version == null ? 0 : pb.version;
        info.brief = pb.brief;
        info.bried_all = pb.brief_all;
        // Entries with an unknown way are dropped there, so this list can be shorter than
        // pb.url_infos.
        info.urlInfo = RecommendUrlInfo.convertPbUrlInfoBatch(pb.url_infos);
        info.explainInfo = RecommendExplainInfo.convertPbExplainInfoBatch(pb.explain_infos);
        return info;
    }

    @Override
    public String toString() {
        // Goes through getUrlInfo, so logging an instance without links prints 0 instead of
        // failing.
        return "RecommendInfo{version=" + version + ", urls=" + getUrlInfo().size() + "}";
    }
}
