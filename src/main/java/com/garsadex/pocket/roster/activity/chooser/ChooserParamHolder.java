/*
 * Carries every option of one chooser launch through an Intent as a Parcelable; Builder fills it
 * and CREATOR rebuilds it on the receiving side. The selection itself is not parceled:
 * getChooseSession, getCheckedGroups and toggleGroup work on lists owned by the application
 * object, and recentGroups and callerActivity are static, so every holder in the process shares
 * them. resetAll clears that shared state, and build also changes it by setting the shared
 * session's choice mode. writeToParcel and the Parcel constructor must keep exactly the same field
 * order.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.uin.common.AttendanceEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 选人界面的参数: 由 Builder 生成, 以 "choose_param" 放进 Intent。
 * 已选的人员和部门放在应用级的 MoaApplication.getContactSelection()/getChosenGroups() 中
 */
public class ChooserParamHolder implements Parcelable {

    /** 打开选人界面的页面(选完后可由选人界面关闭它) */
    private static WeakReference<Activity> callerActivity;

    /** 本次选择临时选中的群组 */
    private static final List<Group> recentGroups = new ArrayList<Group>();

    /** 用途 */
    private ChooserType chooseMode = ChooserType.TYPE_CHOOSE_PERSON_NORMAL;
    /** 传入的人员如何显示 */
    private ChooseMode chooseType = ChooseMode.TYPE_NONE;
    /** 调用方的标识: [确定]按它处理(OnChooseCompleteListener), 随结果以 extension_tag 带回 */
    private int extensionTag;
    /** 最多可选人数, -1 为不限 */
    private int maxCount = -1;
    /** 调用方的请求码, 随结果以 request_code 带回 */
    public int requestCode;
    /** "全体成员"一行显示的文字 */
    private String allMemberLabel;
    /**
     * An empty or null title makes CommonChooseActivity fall back to its default title string.
     */
    private String titleName;
    /**
     * The caller's package and class name, filled by setActivity or withActivityInfo; unlike the
     * static callerActivity, they travel in the parcel.
     */
    private String activityPackageName;
    private String activityClassName;
    /**
     * When true, toggleGroup keeps at most one checked group, and build puts the shared
     * ChooseSession into single choice.
     */
    private boolean singleChoice;
    private boolean includeSelf = true;
    private boolean showHeader = true;
    /**
     * Lets CommonChooseActivity enable the confirm button with nothing chosen.
     */
    private boolean allowEmpty;
    private boolean showEmpty;
    private boolean searchEnabled = true;
    private boolean statusEnabled;
    private boolean allowSubgroup = true;
    private boolean forward;
    /** 关联的业务数据的时间戳(客户、外勤), 0 为新建 */
    private long timestamp;
    private Group currentGroup;
    /**
     * Never null when set through setContactList, which turns null into an empty list;
     * getSelectedContacts returns this same list.
     */
    private List<Contact> contactList = new ArrayList<Contact>();
    private List<Group> groupList = new ArrayList<Group>();

    public HeaderStyle headerStyle = HeaderStyle.TYPE_DEFAULT;
    /** 可选人员 */
    public boolean allowContactChooser;
    /** 可进入下级部门 */
    public boolean allowGroupEnter;
    /** 单级部门 */
    public boolean allowSingleGroup;
    /** 考勤部门标记 */
    public boolean flagD;
    /** 只显示传入的人员和群组 */
    public boolean showGivenOnly;
    /**
     * These public flags, apart from allowAllMember, have no Builder method and are set by direct
     * assignment. Each is parceled at a fixed slot of the shared boolean array.
     */
    public boolean onlyGroupChoosable;
    public boolean onlyContactChoosable;
    public boolean singleGroupChoosable;
    public boolean clearNonOrganChoice;
    public boolean groupOnly;
    public boolean contactOnly;
    public boolean subGroupsOnly;
    public boolean forceCustomize;
    public boolean showAll = true;
    public boolean showPersonOnly;
    public boolean showOrganGroupOnly;
    public boolean showImGroup;
    public boolean allowAllMember;
    public boolean notifyCaller;
    public boolean editMode;
    /** 外勤权限的类型(提交外勤权限人员时用) */
    public PermissionType permissionType;
    /** 扩展标记(定制选择器) */
    public boolean flagE;
    /** 直接进入选择列表, 不经过选择类型页 */
    public boolean skipPage;
    /** 最多可选部门数, -1 为不限 */
    public int maxGroupCount = -1;
    /** 选择范围提示条: 类型、文字颜色、背景色、文字 */
    public int rangeType;
    public int rangeTextColor;
    public int rangeBgColor;
    public String rangeTips;
    /** 考勤模式下的模板与各部门的考勤绑定状态 */
    private AttendanceEntity attendanceEntity;

    public ChooserParamHolder() {
    }

    /**
     * 清空应用级的已选人员和部门, 打开选人界面前调用
     */
    public static void resetAll() {
        // Clears the app-level contacts and groups, the all-member flag and the static recent
        // groups. The session's choice mode is left as it is until Builder.build sets it again.
        MoaApplication.getInstance().getContactSelection().clear();
        MoaApplication.getInstance().getChosenGroups().clear();
        MoaApplication.getInstance().setAllMemberChosen(false);
        recentGroups.clear();
    }

    public ChooseSession getChooseSession() {
        // Every holder in the process returns the same application-owned session, including one
        // rebuilt from a parcel.
        return MoaApplication.getInstance().getContactSelection();
    }

    /**
     * 调用方传入的人员(如群组的已有成员): 列表中显示为已选且不能取消, 添加成员时不再算作新加的人
     */
    public List<Contact> getSelectedContacts() {
        // This is the caller-supplied list, the same as getContactList, not the ChooseSession
        // selection.
        return contactList;
    }

    public List<Group> getCheckedGroups() {
        return MoaApplication.getInstance().getChosenGroups();
    }

    public List<Group> getRecentGroups() {
        return recentGroups;
    }

    /**
     * 已选的取消, 未选的选中; 单选时只留这一个
     */
    public void toggleGroup(Group group) {
        // A group that is present is removed (matched by equals). Otherwise, single choice empties
        // the list first: toggling B with [A] checked gives [B], and toggling B again gives [].
        List<Group> checked = getCheckedGroups();
        if (checked.contains(group)) {
            checked.remove(group);
        } else {
            if (singleChoice) {
                checked.clear();
            }
            checked.add(group);
            // 选了部门就不再是"全体成员"
            MoaApplication.getInstance().setAllMemberChosen(false);
        }
    }

    public AttendanceEntity getAttendanceEntity() {
        return attendanceEntity;
    }

    public ChooserType getChooseMode() {
        return chooseMode;
    }

    public void setChooseType(ChooseMode chooseType) {
        this.chooseType = chooseType;
    }

    public ChooseMode getChooseType() {
        return chooseType;
    }

    public int getExtensionTag() {
        return extensionTag;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public String getAllMemberLabel() {
        return allMemberLabel;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getActivityPackageName() {
        return activityPackageName;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivity(Activity activity) {
        // The reference is static, so the latest call on any holder wins; passing null clears it
        // but keeps the names recorded earlier.
        callerActivity = activity == null ? null : new WeakReference<Activity>(activity);
        if (activity != null) {
            activityPackageName = activity.getPackageName();
            activityClassName = activity.getClass().getName();
        }
    }

    /**
     * 关闭打开选人界面的页面
     */
    public void finishActivity() {
        // The weak reference may already be cleared, and a caller that is already finishing is
        // skipped. The reference is dropped in every case, so a second call does nothing.
        Activity activity = callerActivity == null ? null : callerActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        callerActivity = null;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isStatusEnabled() {
        return statusEnabled;
    }

    public void setStatusEnabled(boolean statusEnabled) {
        this.statusEnabled = statusEnabled;
    }

    public boolean isAllowSubgroup() {
        return allowSubgroup;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Group getCurrentGroup() {
        return currentGroup;
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    public void setContactList(List<Contact> contactList) {
        this.contactList = contactList == null ? new ArrayList<Contact>() : contactList;
    }

    public List<Group> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<Group> groupList) {
        this.groupList = groupList == null ? new ArrayList<Group>() : groupList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 写入顺序必须与 ChooserParamHolder(Parcel) 的读取顺序一致
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums are written by ordinal, with -1 for null, and read back with values()[v]. Decoding
        // by position needs the same constant order on both sides; null survives the round trip.
        dest.writeInt(chooseMode == null ? -1 : chooseMode.ordinal());
        dest.writeInt(chooseType == null ? -1 : chooseType.ordinal());
        dest.writeInt(headerStyle == null ? -1 : headerStyle.ordinal());
        dest.writeInt(extensionTag);
        dest.writeInt(maxCount);
        dest.writeInt(requestCode);
        dest.writeString(allMemberLabel);
        dest.writeString(titleName);
        dest.writeString(activityPackageName);
        dest.writeString(activityClassName);
        dest.writeLong(timestamp);
        dest.writeParcelable(currentGroup, flags);
        // Lists are written element by element and read back with Contact.CREATOR and
        // Group.CREATOR.
        dest.writeTypedList(contactList);
        dest.writeTypedList(groupList);
        // Holds 29 flags in a fixed order. The constructor reads exactly 29 into the same
        // positions, and Parcel.readBooleanArray rejects an array of another length, so adding a
        // flag means changing both this list and that size.
        boolean[] b = {singleChoice, includeSelf, showHeader, allowEmpty, showEmpty, searchEnabled, statusEnabled,
                allowSubgroup, forward, allowContactChooser, allowGroupEnter, allowSingleGroup, flagD, showGivenOnly, onlyGroupChoosable, onlyContactChoosable,
                singleGroupChoosable, clearNonOrganChoice, groupOnly, contactOnly, subGroupsOnly, forceCustomize,
                showAll, showPersonOnly, showOrganGroupOnly, showImGroup, allowAllMember, notifyCaller, editMode};
        dest.writeBooleanArray(b);
        // Written after the flag array, so it must also be read after it.
        dest.writeInt(permissionType == null ? -1 : permissionType.ordinal());
        // flagE and skipPage travel as their own two-element array, separate from the 29.
        dest.writeBooleanArray(new boolean[]{flagE, skipPage});
        dest.writeInt(maxGroupCount);
        dest.writeInt(rangeType);
        dest.writeInt(rangeTextColor);
        dest.writeInt(rangeBgColor);
        dest.writeString(rangeTips);
        dest.writeSerializable(attendanceEntity);
    }

    protected ChooserParamHolder(Parcel in) {
        // Each read below mirrors one write in writeToParcel, in the same order.
        int v = in.readInt();
        chooseMode = v < 0 ? null : ChooserType.values()[v];
        v = in.readInt();
        chooseType = v < 0 ? null : ChooseMode.values()[v];
        v = in.readInt();
        headerStyle = v < 0 ? null : HeaderStyle.values()[v];
        extensionTag = in.readInt();
        maxCount = in.readInt();
        requestCode = in.readInt();
        allMemberLabel = in.readString();
        titleName = in.readString();
        activityPackageName = in.readString();
        activityClassName = in.readString();
        timestamp = in.readLong();
        // Group's class loader is passed so the nested Parcelable class can be resolved.
        currentGroup = in.readParcelable(Group.class.getClassLoader());
        contactList = in.createTypedArrayList(Contact.CREATOR);
        groupList = in.createTypedArrayList(Group.CREATOR);
        boolean[] b = new boolean[29];
        in.readBooleanArray(b);
        int i = 0;
        singleChoice = b[i++];
        includeSelf = b[i++];
        showHeader = b[i++];
        allowEmpty = b[i++];
        showEmpty = b[i++];
        searchEnabled = b[i++];
        statusEnabled = b[i++];
        allowSubgroup = b[i++];
        forward = b[i++];
        allowContactChooser = b[i++];
        allowGroupEnter = b[i++];
        allowSingleGroup = b[i++];
        flagD = b[i++];
        showGivenOnly = b[i++];
        onlyGroupChoosable = b[i++];
        onlyContactChoosable = b[i++];
        singleGroupChoosable = b[i++];
        clearNonOrganChoice = b[i++];
        groupOnly = b[i++];
        contactOnly = b[i++];
        subGroupsOnly = b[i++];
        forceCustomize = b[i++];
        showAll = b[i++];
        showPersonOnly = b[i++];
        showOrganGroupOnly = b[i++];
        showImGroup = b[i++];
        allowAllMember = b[i++];
        notifyCaller = b[i++];
        // Index 28, the last of the 29 slots, so i is not advanced.
        editMode = b[i];
        v = in.readInt();
        permissionType = v < 0 ? null : PermissionType.values()[v];
        boolean[] e = new boolean[2];
        in.readBooleanArray(e);
        flagE = e[0];
        skipPage = e[1];
        maxGroupCount = in.readInt();
        rangeType = in.readInt();
        rangeTextColor = in.readInt();
        rangeBgColor = in.readInt();
        rangeTips = in.readString();
        attendanceEntity = (AttendanceEntity) in.readSerializable();
    }

    /**
     * Used by getParcelableExtra in CommonChooseActivity to rebuild the holder from the Intent.
     */
    public static final Parcelable.Creator<ChooserParamHolder> CREATOR = new Parcelable.Creator<ChooserParamHolder>() {
        public ChooserParamHolder createFromParcel(Parcel source) {
            return new ChooserParamHolder(source);
        }

        public ChooserParamHolder[] newArray(int size) {
            return new ChooserParamHolder[size];
        }
    };

    /**
     * 逐项设置参数, build() 得到参数
     */
    public static class Builder {

        /**
         * Every with-call writes straight into this single holder, so build returns this same
         * instance, and with-calls made afterwards still change it.
         */
        private final ChooserParamHolder h = new ChooserParamHolder();

        public Builder withChooseMode(ChooserType mode) {
            h.chooseMode = mode;
            return this;
        }

        public Builder withChooseType(ChooseMode type) {
            h.chooseType = type;
            return this;
        }

        public Builder withActivity(Activity activity) {
            h.setActivity(activity);
            return this;
        }

        public Builder withExtensionTag(int extensionTag) {
            h.extensionTag = extensionTag;
            return this;
        }

        public Builder withMaxCount(int maxCount) {
            h.maxCount = maxCount;
            return this;
        }

        public Builder withRequestCode(Integer requestCode) {
            // A null boxed request code becomes 0 instead of failing on unboxing.
            h.requestCode = requestCode == null ? 0 : requestCode;
            return this;
        }

        public Builder withTitleName(String titleName) {
            h.titleName = titleName;
            return this;
        }

        public Builder withAllMemberLabel(String allMemberLabel) {
            h.allMemberLabel = allMemberLabel;
            return this;
        }

        public Builder withSingleChoice(boolean singleChoice) {
            h.singleChoice = singleChoice;
            return this;
        }

        public Builder withIncludeSelf(boolean includeSelf) {
            h.includeSelf = includeSelf;
            return this;
        }

        public Builder withShowHeader(boolean showHeader) {
            h.showHeader = showHeader;
            return this;
        }

        public Builder withAllowEmpty(boolean allowEmpty) {
            h.allowEmpty = allowEmpty;
            return this;
        }

        public Builder withShowEmpty(boolean showEmpty) {
            h.showEmpty = showEmpty;
            return this;
        }

        public Builder withSearchEnabled(boolean searchEnabled) {
            h.searchEnabled = searchEnabled;
            return this;
        }

        public Builder withContactList(List<Contact> contacts) {
            // Goes through setContactList, so null becomes an empty list.
            h.setContactList(contacts);
            return this;
        }

        /**
         * 可以进入部门(定制选择器中显示搜索入口和部门)
         */
        public Builder withGroupEnabled(boolean groupEnabled) {
            h.allowGroupEnter = groupEnabled;
            return this;
        }

        /**
         * 列表头部的样式
         */
        public Builder withHeaderStyle(HeaderStyle headerStyle) {
            h.headerStyle = headerStyle;
            return this;
        }

        public Builder withCurrentGroup(Group group) {
            h.currentGroup = group;
            return this;
        }

        public Builder withPermissionType(PermissionType permissionType) {
            h.permissionType = permissionType;
            return this;
        }

        public Builder withMaxGroupCount(int maxGroupCount) {
            h.maxGroupCount = maxGroupCount;
            return this;
        }

        /**
         * 选择范围提示条
         */
        public Builder withRange(int rangeType, int textColor, int bgColor, String tips) {
            h.rangeType = rangeType;
            h.rangeTextColor = textColor;
            h.rangeBgColor = bgColor;
            h.rangeTips = tips;
            return this;
        }

        public Builder withAttendanceEntity(AttendanceEntity entity) {
            h.attendanceEntity = entity;
            return this;
        }

        public Builder withAllowContactChooser(boolean allowContactChooser) {
            h.allowContactChooser = allowContactChooser;
            return this;
        }

        public Builder withFlagE(boolean flagE) {
            h.flagE = flagE;
            return this;
        }

        /**
         * 选完后返回的页面(不经 withActivity 时)
         */
        public Builder withActivityInfo(String className, String packageName) {
            // Overwrites the names withActivity recorded but does not set callerActivity, so
            // finishActivity still acts on whatever activity was last given to setActivity.
            h.activityClassName = className;
            h.activityPackageName = packageName;
            return this;
        }

        /**
         * 显示"全体成员"一行
         */
        public Builder withAllMemberEnabled(boolean allMemberEnabled) {
            h.allowAllMember = allMemberEnabled;
            return this;
        }

        public Builder withSkipPage(boolean skipPage) {
            h.skipPage = skipPage;
            return this;
        }

        public Builder withGroupList(List<Group> groups) {
            h.setGroupList(groups);
            return this;
        }

        /**
         * 单选时应用级的已选人员也改为单选
         */
        public ChooserParamHolder build() {
            // This changes shared state: a single-choice build trims the app-level selection to
            // its first contact, through ChooseSession.setChoiceMode.
            h.getChooseSession().setChoiceMode(h.singleChoice
                    ? com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode.SINGLE_CHOICE
                    : com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode.MUTI_CHOICE);
            return h;
        }
    }
}
