/*
 * Describes one step of an approval history and turns it into display text and an icon. The opt
 * field, one of the OPT constants, and the opinion string ("reject", "pass" or other) together
 * choose which label, name, icon and reason text the methods return, with strings taken from the
 * given Context. Two records count as equal when both carry the same non-null seqNo.
 */
package com.garsadex.pocket.workflow.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;

public class ApprovalRecordEntity {

    /** 系统操作--撤销申请 */
    public static final String OPT_SYS_REJ = "sys_rej";
    /**重新申请*/
    public static final String OPT_REAPPLY = "reApply";
    /**通过，不通过*/
    public static final String OPT_NORMAL = "normal";
    /**最开始申请*/
    public static final String OPT_FIRST_APPLY = "firstApply";
    /**当前待审核者*/
    public static final String OPT_CURRENT_PROCESSING = "currentProcessing";
    /**跳转*/
    public static final String OPT_JUMP = "jump";

    /**允许撤销*/
    public boolean canReject;
    /**
     * Compared as text with the current user's id in getProcessInfo, and parsed as a long by
     * ProcessDetail and ProcessShortInfo to look up or record the person.
     */
    public String uid;
    public String cid;

    /**
     * Step number as text. It alone decides equals, and ProcessShortInfo parses it as an int and
     * treats "1" as the applicant's step.
     */
    public String seqNo;

    public String realName = "";
    /** 审批处理时会直接返回人员信息 */
    public Contact submitContact;
    public String reason = "";
    /**reject任务要跳转到哪个节点*/
    public String rejectTo;
    public String department = "";
    public String title = "";
    public String img;
    public String opinion;
    /** 任务节点信息 */
    public String taskName ="";
    public String dealTime;
    /** 待我审批是，会有相关的标示 */
    public String opt;
    @SerializedName("signature")
    public String signature;

    /**
     * 获取任务节点名称
     *
     */
    public String getTaskName(Context cxt){
        // For the firstApply step the fixed start label replaces taskName; every other opt returns
        // taskName as stored.
        return OPT_FIRST_APPLY.equals(this.opt) ? cxt.getResources().getString(R.string.workflow_apply_start) : this.taskName;
    }

    /**
     * 获取审批人姓名
     *
     */
    public String getProcessInfo(Context cxt){
        String processInfo = "";
        // A pending step reads as the "me" label when its uid matches the current user's id, and
        // otherwise as the current-process label followed by the handler's name.
        if(OPT_CURRENT_PROCESSING.equals(opt)){
            if((MoaApplication.getInstance().getCurrentUserId() + "").equals(this.uid)){
                processInfo = cxt.getResources().getString(R.string.workflow_me_process);
            }else{
                String realName = this.realName;
                // The name comes from submitContact only when it is set and not deleted. In every
                // other case, and when the contact's name is empty, the workflow_wu string is
                // shown.
                if(submitContact != null && submitContact.isDelete == IsDelete.NO){
                    realName = this.submitContact.getName();
                }else{
                    realName = cxt.getString(R.string.workflow_wu);
                }
                if(TextUtils.isEmpty(realName)){
                    realName = cxt.getString(R.string.workflow_wu);
                }
                processInfo = cxt.getResources().getString(R.string.workflow_current_process) + ": " + realName;
            }
        }else if(OPT_SYS_REJ.equals(opt) && "reject".equals(opinion)){
            // A system revocation with a reject opinion shows the stored realName field as it is,
            // without looking at submitContact.
            processInfo = realName;
        }else{
            String realName = this.realName;
            if(submitContact != null && submitContact.isDelete == IsDelete.NO){
                realName = this.submitContact.getName();
            }else{
                realName = cxt.getString(R.string.workflow_wu);
            }
            if(TextUtils.isEmpty(realName)){
                realName = cxt.getString(R.string.workflow_wu);
            }
            processInfo = realName;
        }
        return processInfo;
    }

    /**
     * 获取审批步骤图标
     */
    public int getProcessIcon(){
        // The default is the agree icon. Only a pending step, or a reject opinion on a normal or
        // sys_rej step, changes it, so opt=normal with opinion=pass stays on agree.
        int icon = R.drawable.workflow_agree_icon;
        if(OPT_CURRENT_PROCESSING.equals(opt)){
            icon = R.drawable.workflow_current_icon;
        }else if(OPT_REAPPLY.equals(opt) && "pass".equals(opinion)){
            icon = R.drawable.workflow_agree_icon;
        }else if(OPT_NORMAL.equals(opt) && "reject".equals(opinion)){
            icon = R.drawable.workflow_refuse_icon;
        }else if(OPT_SYS_REJ.equals(opt) && "reject".equals(opinion)){
            icon = R.drawable.workflow_refuse_icon;
        }
        return icon;
    }

    /**
     * 获取拒绝理由/同意理由
     */
    public String getReason(Context cxt){
        String reason;
        // For normal and sys_rej steps, a reject gets the refuse prefix before reason even when
        // reason is empty. An agreement with an empty reason gives "", and any other agreement
        // gets the agree prefix. reApply always returns the update label and ignores reason, and
        // any other opt returns reason unchanged.
        if(OPT_SYS_REJ.equals(opt) || OPT_NORMAL.equals(opt)){
            if("reject".equals(opinion)){
                reason = cxt.getResources().getString(R.string.workflow_reason_refuse) + this.reason;
            }else{
                if(TextUtils.isEmpty(this.reason)){
                    reason = "";
                }else{
                    reason = cxt.getResources().getString(R.string.workflow_reason_agree) + this.reason;
                }
            }
        }else if(OPT_REAPPLY.equals(opt)){
            reason = cxt.getResources().getString(R.string.workflow_reason_update) ;
        }else{
            reason = this.reason;
        }
        return reason;
    }

    @Override
    public boolean equals(Object o){
        if(o != null && o instanceof ApprovalRecordEntity){
            ApprovalRecordEntity other = (ApprovalRecordEntity)o;
            // Only a matching non-null seqNo on both sides makes two records equal. Otherwise
            // Object identity decides, so two records with null seqNo are equal only when they are
            // the same object.
            if(this.seqNo != null && other.seqNo != null && this.seqNo.equals(other.seqNo)){
                return true;
            }
        }
        return super.equals(o);
    }

}
