/*
 * Serves both as a subscription list row and as a page of follow-up activity: fromSubscribe fills
 * only the row fields from a subscription, while the copy constructor fills only the page fields.
 */
package com.garsadex.pocket.subscribe.vo;

import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.subscribe.model.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号的一行. 调用方用它装两样东西: 订阅号列表的一行(订阅号ID、版本、状态、标题、图标...),
 * 以及沟通助手(同事跟进动态)的一页(lineVos、阅读节点、服务端已删除的ID).
 */
public class SubscribeLineVo {

    // ---- 订阅号列表的一行
    public long subscribeId;
    public long version;
    public int status;
    public long subscribeTime;
    public String title;
    public String content;
    /** 图标的文件标识 */
    public String iconUrl;
    /** 1 已订阅, 2/3 未订阅 */
    public int subscribeState;

    // ---- 跟进动态的一页
    public List<ComRecordLineVo> lineVos = new ArrayList<ComRecordLineVo>();
    public long readPointTime;
    public List<Long> deletedLegworkIds;
    public List<Long> deletedRecordIds;

    public SubscribeLineVo() {
    }

    /** 复制一页动态(列表本身复制, 行对象共用); null 时为空页 */
    public SubscribeLineVo(SubscribeLineVo other) {
        // Row fields such as subscribeId and title are not copied and keep their defaults.
        if (other != null) {
            // A null source list becomes a fresh empty list, so lineVos stays non-null; the two
            // deleted-id lists are shared with the source, not copied.
            lineVos = other.lineVos == null ? new ArrayList<ComRecordLineVo>() : new ArrayList<ComRecordLineVo>(other.lineVos);
            readPointTime = other.readPointTime;
            deletedLegworkIds = other.deletedLegworkIds;
            deletedRecordIds = other.deletedRecordIds;
        }
    }

    public static SubscribeLineVo fromSubscribe(Subscribe s) {
        SubscribeLineVo vo = new SubscribeLineVo();
        vo.subscribeId = s.subscribeId;
        vo.version = s.version;
        vo.status = s.status;
        vo.subscribeTime = s.subscribeTime;
        vo.title = s.name;
        vo.content = s.shortDesc;
        // The icon is null when there is no logo or no attachValue; otherwise a new String is
        // built from attachValue.
        vo.iconUrl = s.logo == null || s.logo.attachValue == null ? null : new String(s.logo.attachValue);
        // subscribeState reuses status, so both fields hold the same value.
        vo.subscribeState = s.status;
        return vo;
    }
}
