/*
 * Builds the detail-page view of one field visit from a LegWork. The creator contact is looked up
 * from the parsed created-by id, and the sign-in time, wrapped text and position are copied.
 * attitude starts empty and updated starts false, and fromLegWork sets neither.
 */
package com.garsadex.pocket.legwork.vo;

import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.List;

/**
 * 外勤详情页上的一条外勤
 */
public class LegWrkVo {

    /** 外勤的文字内容 */
    public static class Content {
        /**
         * Set once in the constructor; it is null when the source content is null.
         */
        private final String text;

        public Content(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public long serverId;
    /** 外勤人 */
    public Contact creator;
    public long customerId;
    /** 签到时间 */
    public long createdTime;
    public Content content;
    public MapPosition position;
    /** 点赞的人 */
    public List<Long> attitude = new ArrayList<Long>();
    /** 已被修改, 需要重新显示 */
    public boolean updated;

    public static LegWrkVo fromLegWork(LegWork lw) {
        LegWrkVo vo = new LegWrkVo();
        vo.serverId = lw.serverId;
        vo.creator = ContactService.getContact(LegWorkService.parseId(lw.createdBy));
        vo.customerId = lw.customerId;
        vo.createdTime = lw.lwtime;
        vo.content = new Content(lw.content);
        vo.position = lw.mapPosition;
        return vo;
    }
}
