/*
 * Holds one item of an approval form's applicant-supplied messages as read by Gson: the item's
 * xtype, label, value, flags, attachments, contacts and expense or process summaries. The XTYPE
 * constants name the values that xtype can take. fillContact turns a list of id strings into
 * Contact objects by syncing the ids and then reading them through ContactService.
 */
package com.garsadex.pocket.workflow.entity;

import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.expenses.vo.ExpenseShortInfo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most fields are public and filled straight from JSON. Fields without SerializedName, such as
 * fieldValue and fieldArrayValue, are matched by their own names.
 */
public class ApplyMsgEntity {

    /** reimList item type */
    public static final String XTYPE_TIMEFIELD = "timefield";
    public static final String XTYPE_TEXTFIELD = "textfield";
    /** 附件item type */
    public static final String XTYPE_PHOTOFIELD = "photofield";
    public static final String XTYPE_FILES_LISTITEM = "fileslistItem";
    public static final String XTYPE_OFFIC_ARTICLE_LISTITEM = "officArticlelistItem";
    /** reimList 除了时间的item type */
    public static final String XTYPE_AMOUNTFIELD = "amountfield";
    public static final String XTYPE_COMPENSATETYPE = "compensateType";
    public static final String XTYPE_DEL_REIM = "delReim";
    public static final String XTYPE_DEL_PROCESS = "delprocess";
    /** 个人申请处理的申请类别 */
    public static final String XTYPE_LEAVETYPE = "leavetype";
    /** 申请人自定义字段 -- 小时天数填写方式控件 */
    public static final String XTYPE_TIMEHOURARRAY = "timehourarray";
    /** 补签 */
    public static final String XTYPE_ATTENDANCE_LIST = "attendance-list";
    /** 出差 */
    public static final String XTYPE_TRAVEL = "travel";
    /**  外出 */
    public static final String XTYPE_LEGWORK_LIST = "legwork-list";

    /**
     * 审批处理人ID
     */
    public List<Contact> approvalPersons;

    /**
     * 出纳ID
     */
    public Contact cashier;


    /**
     * 报销人ID
     */
    public Contact reimPerson;

    /**
     * 图片信息
     */
    public ArrayList<ImageInfoEntity> fieldImageArray = null;

    public ExpenseShortInfo expenseShortInfo;

    // 审批流程信息
    public ProcessShortInfo processShortInfo;

    @SerializedName(value = "label")
    public String label;

    // label的值,实际值
    public String fieldValue;

    @SerializedName(value = "allowBlank")
    public boolean allowBlank;

    @SerializedName(value = "leaf")
    public boolean leaf;

    @SerializedName(value = "id")
    public String id;

    @SerializedName(value = "xtype")
    public String xtype;

    @SerializedName(value = "deleteAble")
    public boolean deleteAble;

    @SerializedName(value = "itemId")
    public String itemId;

    //申请人自定义字段，时间段的值
    public ArrayList<String> fieldArrayValue;

    //申请人自定义字段--乘车人的值
    public ArrayList<Map<String, String>> fieldMapValue;

    /**
     * 审批流程中会返回的一些信息
     */
    @SerializedName(value = "atts")
    public HashMap<String, Object> atts;


    /**
     * Returns null for a null list. Each string is parsed as a long, and ones that fail are
     * printed and skipped. Duplicates collapse in the set, so ["12", "x", "12"] loads only contact
     * 12, and the input order is not kept in the ids passed on.
     */
    public List<Contact> fillContact(List<String> uidList){
        List<Contact> contacts;
        if(uidList == null){
            contacts = null;
        }else{
            // 转换id并过滤出uid合法的人员
            Set<Long>uids = new HashSet<Long>();
            for(String uid : uidList){
                try{
                    long id = Long.parseLong(uid);
                    uids.add(id);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }
            // toLoad holds the same ids as uids but is a separate set, so the read below does not
            // share the set object handed to syncContacts.
            Set<Long> toLoad = new HashSet<Long>();
            toLoad.addAll(uids);
            // The ids are synced before the read, and the list returned by getContacts becomes the
            // result.
            ContactService.syncContacts(uids);
            contacts = ContactService.getContacts(toLoad);
        }
        return contacts;
    }

}
