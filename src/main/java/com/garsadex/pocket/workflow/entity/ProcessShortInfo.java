/*
 * Holds a compact summary of one process instance that can be passed between Android components as
 * a Parcelable. fillFromDetail copies name, state, ids, initiator, a last-update time and the
 * first approver's id from a ProcessDetail. Most malformed numbers are printed and skipped,
 * leaving earlier values in place. The Parcel constructor and writeToParcel must handle the fields
 * in the same order.
 */
package com.garsadex.pocket.workflow.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.LinkedList;

public class ProcessShortInfo implements Parcelable {

    /** 审批流程的id */
    @SerializedName(value = "pid")
    public long processId;

    /** 审批流程名称 */
    @SerializedName(value = "name")
    public String workflowName;

    /** 审批创建者 */
    public Contact initiator;

    /** 流程实例id */
    @SerializedName(value = "processInstId")
    public long processInstId;

    /** 流程状态 */
    @SerializedName(value = "processState")
    public int processState;

    /** 流程名称,类似 费用报销:不管报多少都要审批! */
    @SerializedName(value = "processName")
    public String processName;

    /** 最后更新时间 */
    @SerializedName(value = "processLastUpdateDate")
    public String lastUpdateDate;

    /** 第一个审批人 */
    public Contact approver;

    /** 第一个审批人的id */
    @SerializedName(value = "firstApprovalId")
    public long firstApprovalId;

    /**
     * A null detail changes nothing, and workflowName and approver are never touched. detail.uid
     * is parsed without a guard, so a non-numeric uid throws NumberFormatException after
     * processName and processState have already been set.
     */
    public void fillFromDetail(ProcessDetail detail) {


        if (detail != null) {

            this.processName = detail.processName;
            this.processState = detail.state;
            this.processId = Long.parseLong(detail.uid);
            this.initiator = detail.applicant;
            try{
                // lastUpdateDate first takes the creation time, shifted by the fixed offset and
                // stored as text. A failed parse keeps the earlier value.
                if((detail.extraInfo != null)){
                    // 28800000L 为东八区的毫秒偏移
                    this.lastUpdateDate = Long.parseLong(detail.extraInfo.createTime) + 28800000L + "";// 此时更新时间是创建时间
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //如果该流程有审批步骤，那么更新最后更新时间和第一个审批人id
            try{
                // With no records, firstApprovalId keeps its previous value instead of being reset
                // to -1.
                if(detail.records != null && detail.records.size() > 0){
                    this.firstApprovalId = -1;
                    boolean hasUpdateApproveTime = false;
                    LinkedList<ApprovalRecordEntity> records = new LinkedList<ApprovalRecordEntity>();
                    for(int i = 0; i < detail.records.size(); i ++){
                        ApprovalRecordEntity record = detail.records.get(i);
                        // Only the first record in list order with a parsable dealTime replaces
                        // the creation time; later dealTimes are ignored.
                        if(!TextUtils.isEmpty(record.dealTime) && !hasUpdateApproveTime){
                            try{
                                this.lastUpdateDate = Long.parseLong(record.dealTime) + 28800000L + "";
                                hasUpdateApproveTime = true;
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        int no;
                        try {
                            // A missing or non-numeric seqNo becomes -1, and such a record is
                            // never collected.
                            no = Integer.parseInt(record.seqNo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            no = -1;
                        }
                        //排除拒绝的或被跳过的
                        if(!("reject".equals(record.opinion) || ApprovalRecordEntity.OPT_JUMP.equals(record.opt))
                           && !records.contains(record) && no != -1){
                            // Collected records exclude reject opinions, jumps, and any record
                            // equal to one already collected, which means a repeat of the same
                            // seqNo.
                            records.addLast(record);
                        }
                        // The loop stops at the record whose seqNo is "1", after deciding whether
                        // to collect it, so records after it are never read.
                        if("1".equals(record.seqNo)){

                           //发起人在第一条
                            break;//跳出循环
                        }
                    }
                    //计算出第一个审批人
                    if(records != null && records.size() >= 2){
                        // The second-to-last collected record is taken as the first approver. For
                        // example, records with seqNo 3, 2 and 1, all passed, collect [3, 2, 1]
                        // and pick the uid of step 2; if step 2 was rejected, [3, 1] gives step
                        // 3's uid. Fewer than two collected records, or a non-numeric uid, leave
                        // -1.
                        this.firstApprovalId = Long.parseLong(records.get(records.size() - 2).uid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // A non-numeric or null processInstId is printed, and the earlier value is kept.
                this.processInstId = Long.parseLong(detail.processInstId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ProcessShortInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other misreads every later field.
     */
    protected ProcessShortInfo(Parcel in) {
        this.processId = in.readLong();
        this.workflowName = in.readString();
        // Contact's class loader is passed so the nested Parcelable can be rebuilt.
        this.initiator = in.readParcelable(Contact.class.getClassLoader());
        this.processInstId = in.readLong();
        this.processState = in.readInt();
        this.processName = in.readString();
        this.lastUpdateDate = in.readString();
        this.firstApprovalId = in.readLong();
        this.approver = in.readParcelable(Contact.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.processId);
        dest.writeString(this.workflowName);
        dest.writeParcelable(this.initiator, flags);
        dest.writeLong(this.processInstId);
        dest.writeInt(this.processState);
        dest.writeString(this.processName);
        dest.writeString(this.lastUpdateDate);
        dest.writeLong(this.firstApprovalId);
        dest.writeParcelable(this.approver, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays when unparcelling.
     */
    public static final Parcelable.Creator<ProcessShortInfo> CREATOR = new Parcelable.Creator<ProcessShortInfo>() {
        @Override
        public ProcessShortInfo createFromParcel(Parcel source) {
            return new ProcessShortInfo(source);
        }

        @Override
        public ProcessShortInfo[] newArray(int size) {
            return new ProcessShortInfo[size];
        }
    };
}
