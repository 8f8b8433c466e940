/*
 * Holds the approval-instance result returned by the server, including form ids, state, applicant,
 * history records, attachments, steps and next-task data. bindContacts fills the Contact fields of
 * the applicant, the apply record and each eligible history record from their uid strings through
 * loadContact. loadContact reads the local contact store first and falls back to an asynchronous
 * fetch. When that fetch delivers a contact, ContactCallback notifies any listener set in
 * callback.
 */
package com.garsadex.pocket.workflow.entity;

import java.sql.SQLException;
import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批流程实例接口返回的结果
 * 
 */
public class ProcessDetail {

    /** 审批大类标识 ，申请人自定义 */
    @SerializedName(value = "uid")
    public String uid = "";

    /** 审批实例Id */
    @SerializedName(value = "formId")
    public String formId = "";


    /** 流程申请人 */
    public Contact applicant;

    /** 申请人自定义信息 */
    public ArrayList<ApplyMsgEntity> applyMsgs;

    /** 流程名称 */
    @SerializedName(value = "processName")
    public String processName = "";


    /** -1：审批不通过，0：审批中，1：审批通过、2:撤销 */
    @SerializedName(value = "state")
    public int state = 0;

    /**
     * 是否待审批，在审批查询中，申请人自定义服务器需要返回是否待我审批，方便处理pending状态
     */
    public boolean pending = false;

    /**
     * 流程备注信息
     */
    public String note = "";

    /**
     * 待审批处理的信息
     */
    @SerializedName(value = "approveMsg")
    public String approveMsg = "";

    /**
     * 当前表单的历史数据信息，JSON格式存到服务器中
     */
    @SerializedName(value = "hisMsg")
    public String hisMsg = "";

    /**
     * 审批管理:申请数据源(0:form表单数据，1:自定义数据,2:自定义会改为form使用),由于服务器字段存值为字符串形式，故修改为字符串类型
     */
    @SerializedName(value = "useCustm")
    public String useCustom = "";

    /**
     * 审批流程列表，申请人自定义会操作
     */
    public List<ApprovalRecordEntity> records;

    /** 申请记录 */
    public ApprovalRecordEntity applyRecord;

    /**
     * 审批管理:审批流编号，审批管理（标准审批）会对所有的审批信息归类，根据workNumber做区分，而由于申请人自定义会直接使用这个标识，故而统一做下处理
     */
    @SerializedName(value = "flowWorkNumber")
    public String flowWorkNumber = "";

    /**
     * 申请实例
     */
    public LabelValue labelValue;

    /**
     * 附件信息
     */
    public List<AttachmentEntity> attachments;

    /** 额外信息 */
    public ProcessExtraInfo extraInfo;

    /** 审批的流程节点信息,申请人自定义 */
    public ArrayList<ApprovalStepEntity> steps;

    /** 是否是内置流程 */
    @SerializedName(value = "isInnerProcess")
    public boolean innerProcess = false;

    /** 是否需要验证数据乱码 */
    @SerializedName(value = "signatureValid")
    public boolean signatureValid = false;

    /** 审批流流程下节点的编号--申请人自定义无 */
    public NextTaskInfo nextTask;

    /** 审批管理数据Json自标 */
    @SerializedName(value = "processTypeId")
    public String processTypeId;
    /** 审批管理流程实例id */
    @SerializedName(value = "processInstId")
    public String processInstId;
    /** 审批管理流程id */
    @SerializedName(value = "processId")
    public String processId;
    /** 审批管理备注 */
    @SerializedName(value = "remark")
    public String remark;
    /** 审批管理出发来源 */
    @SerializedName(value = "defineOrgin")
    public String defineOrgin;
    /** 审批管理流程状态 */
    @SerializedName(value = "processState")
    public int processState;


    /** 异步注入的联系人回调 */
    public ContactLoadListener callback = null;

    /**
     * Call this after the fields are populated, because it reads uid, applyRecord and records.
     * Each contact is resolved in turn, and any that resolves to null (a bad id, a store error, or
     * a fetch not yet answered) is simply left null.
     */
    public void bindContacts() {
        applicant = loadContact(uid);
        if (this.applyRecord != null){
            applyRecord.submitContact = loadContact(applyRecord.uid);
        }
        if (this.records != null) {
            for (ApprovalRecordEntity record : records) {
                // Jump and sys_rej records are skipped and keep whatever submitContact they
                // already had.
                if (record != null && !ApprovalRecordEntity.OPT_JUMP.equals(record.opt)
                        && !ApprovalRecordEntity.OPT_SYS_REJ.equals(record.opt)) {
                    record.submitContact = loadContact(record.uid);
                }
            }
        }
    }

    /**
     * Returns null when uid is not a number, including the default "", or when the store read
     * throws SQLException.
     */
    private Contact loadContact(String uid) {
        long uids;
        Contact con = null;
        try {
            uids = Long.valueOf(uid);
            con = ContactService.getContact(uids);
            if (con == null) {
                ContactCallback cb = new ContactCallback();
                ContactService service = new ContactService();
                // cb.contact is read straight after this call returns. A contact delivered later
                // is therefore not returned here, and its arrival is signalled only by onLoaded.
                service.getContactAsync(uids, cb, false);
                con = cb.contact;
            }
        } catch (NumberFormatException | SQLException e) {
            e.printStackTrace();
        }
        return con;
    }

    /**
     * As an inner class it reads the enclosing detail's callback field when the result arrives,
     * not when the request was made.
     */
    class ContactCallback implements ResultCallback {

        Contact contact;


        @Override
        public <T> void onResult(com.garsadex.pocket.common.callback.ResultCallback.CallbackResult<T> result) {
            if (result != null) {
                // The data is cast to Contact. A null result or null data leaves contact unset and
                // does not notify the listener.
                Contact t = (Contact) result.data;
                if (t != null) {
                    this.contact = t;
                    if (callback != null) {
                        callback.onLoaded();
                    }
                }
            }
        }
    }

    /**
     * Set on callback before bindContacts to hear about contacts fetched asynchronously. onLoaded
     * carries no data and fires once for each delivered contact.
     */
    public interface ContactLoadListener {
        public void onLoaded();
    }
}
