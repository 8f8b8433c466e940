/*
 * Holds two event payload classes and two static helpers that decide whether a record has a
 * sign-out message and open that record's detail.
 */
package com.garsadex.pocket.legwork;

import android.app.Activity;
import com.garsadex.pocket.IntentLauncher;

import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;

/**
 * 外勤的公共处理: 签退(拜访)消息的显示与打开, 以及外勤变化的事件
 */
public class LegworkUtils {

    /** 外勤被标记(已读/已点评) */
    public static class ChangeEvent {
        public long serverId;
        public boolean marked;
    }

    /** 外勤被修改 */
    public static class UpdateEvent {
        public long legWrkId;
        public boolean success;
    }

    /**
     * 已提交的外勤在开启签退时有签退消息(签退时间或签退位置)
     */
    public static boolean hasVisitMessage(ComRecordLineVo record, boolean signOutEnabled) {
        // All must hold: sign-out enabled, a non-null record of type LEGWORK, and either a
        // sign-out time above 0 or a non-null sign-out position.
        return signOutEnabled && record != null && record.type == ComRecordService.LegworkRecordType.LEGWORK
                && (record.signOutTime > 0 || record.signOutPosition != null);
    }

    /**
     * 打开签退消息所在的外勤详情
     */
    public static void openVisitMessage(Activity activity, Object from, ComRecordLineVo record) {
        // Records without a server id above 0 are ignored; a missing contact is passed as id 0.
        if (record != null && record.serverId > 0) {
            IntentLauncher.LegworkNavigator.openLegworkDetail(activity, record.serverId,
                    record.contact != null ? record.contact.serverId : 0);
        }
    }
}
