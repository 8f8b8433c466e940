/*
 * Holds a reimbursement detail as parsed from the server, with its purchase lines and approval
 * steps as nested types. LineConverter turns one detail line into a PurchaseLineVo and keeps only
 * each picture's file key.
 */
package com.garsadex.pocket.expenses.vo;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销单详情：标题、备注、补助、消费明细、各步审批人与出纳
 */
public class ExpenseDetailVo {

    /** 报销单里的一条消费明细 */
    public static class PurchaseItem {
        /** 消费记录的服务端id */
        public long serverId;
        public PurchaseTypeVo type;
        /** 消费日期（毫秒） */
        public long date;
        /** 金额（元） */
        public double money;
        public String description;
        public List<ImJsonParser.ImPictureOrFile> pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
    }

    /** 一个审批步骤 */
    public static class ActExt {
        public Contact approver;
    }

    /**
     * Copies fields one by one; images gets the file keys in picture order, and a null pictures
     * list adds nothing.
     */
    public static class LineConverter {
        public static PurchaseLineVo convert(PurchaseItem it) {
            PurchaseLineVo vo = new PurchaseLineVo();
            vo.serverId = it.serverId;
            vo.type = it.type;
            vo.date = it.date;
            vo.money = it.money;
            vo.description = it.description;
            if (it.pictures != null) {
                for (ImJsonParser.ImPictureOrFile p : it.pictures) {
                    vo.images.add(p.fileKey);
                }
            }
            return vo;
        }
    }

    /**
     * Server id of the reimbursement; 0 when the response had no id.
     */
    public long serverId;
    /** 报销人id */
    public String createdBy;
    public String title;
    public String remark;
    /** 补助（元） */
    public double assistance;
    /**
     * Total as sent by the server; the allowance is kept apart in assistance.
     */
    public double totalAmount;
    public List<PurchaseItem> lines;
    public List<ActExt> actExts;
    public Contact cashier;
    /** 审批状态：0 审批中，1 已通过，2 已退回 */
    public int state;
    /** 当前步骤的审批人（或出纳）id */
    public String currentApprover;
}
