/*
 * Static helpers for the contact chooser, each working from a ChooserParamHolder. Two predicates
 * check the customize choose mode. launchChooser and finishChoose bring the chooser activity named
 * by the holder back to the front, passing the extension tag and request code. The group methods
 * change the holder's checked groups, then send an ACTION_CHOOSE broadcast carrying the group. A
 * group built with server id 1 stands for all members, and hasAllMemberGroup looks for that id in
 * the application's chosen groups.
 */
package com.garsadex.pocket.roster.activity.chooser.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.CoStructFragment;
import com.garsadex.pocket.roster.activity.chooser.ChooserActions;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.WorkStatus;

/**
 * 选人助手类
 */
public class ChooserHelper {

    /**
     * True only in customize mode, and then unless subGroupsOnly is set without forceCustomize.
     * Examples: forceCustomize=false with subGroupsOnly=true gives false. Both false gives true.
     * forceCustomize=true gives true whatever subGroupsOnly is.
     */
    public static boolean canChooseCustomize(ChooserParamHolder paramHolder) {
        if (paramHolder == null || paramHolder.getChooseMode() != ChooserType.TYPE_CHOOSE_CUSTOMIZE) {
            return false;
        }
        if (paramHolder.forceCustomize) {
            return true;
        }

        // 两个标志都未设置时同样允许
        if (!paramHolder.forceCustomize && !paramHolder.subGroupsOnly) {
            return true;
        }
        return false;
    }

    /**
     * 是否是定制类通讯录
     *
     * @return 是否是定制型通讯录
     */
    public static boolean isChooseCustomize(ChooserParamHolder paramHolder) {
        if (paramHolder == null || paramHolder.getChooseMode() != ChooserType.TYPE_CHOOSE_CUSTOMIZE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Any status other than INIT counts as having one. The contact must not be null.
     */
    public static boolean hasWorkStatus(Contact contact) {
        if (contact.getWorkStatus() != WorkStatus.INIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 启动选人控件
     *
     * @param context        上下文
     * @param hasChooseType  是否已选择类型
     */
    public static void launchChooser(Context context, boolean hasChooseType, ChooserParamHolder paramHolder) {
        Intent intent = new Intent();
        if (hasChooseType) {
            // The flag is stored as an int extra, 1 for true and -1 for false, not as a boolean.
            intent.putExtra("has_choose_type", 1);
        } else {
            intent.putExtra("has_choose_type", -1);
        }
        intent.putExtra("extension_tag", paramHolder.getExtensionTag());
        intent.putExtra("request_code", paramHolder.requestCode);
        // With CLEAR_TOP and SINGLE_TOP together, a running instance of the target activity is
        // reused and the activities above it are removed. The new extras then reach that instance
        // through onNewIntent instead of a fresh launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(new ComponentName(paramHolder.getActivityPackageName(), paramHolder.getActivityClassName()));
        context.startActivity(intent);
    }

    /**
     * 发送联系人广播
     */
    public static void broadcastContact(Activity activity, Contact contact) {
        Intent broadcast = new Intent(ChooserActions.ACTION_CHOOSE);
        broadcast.putExtra("choose_entity", contact);
        activity.sendBroadcast(broadcast);
    }

    /**
     * 选中部门
     */
    public static void chooseGroup(Context context, ChooserParamHolder paramHolder, Group group) {
        // The holder is updated before the broadcast is sent.
        paramHolder.toggleGroup(group);
        Intent broadcast = new Intent(ChooserActions.ACTION_CHOOSE);
        broadcast.putExtra("choose_entity", group);
        context.sendBroadcast(broadcast);
    }

    /**
     * 取消选中部门并广播
     */
    public static void removeGroup(Context context, ChooserParamHolder paramHolder, Group group) {
        // Removes the group directly from the list that getCheckedGroups returns. The broadcast is
        // identical to the one chooseGroup sends, so the intent alone does not say whether the
        // group was added or removed.
        paramHolder.getCheckedGroups().remove(group);
        Intent broadcast = new Intent(ChooserActions.ACTION_CHOOSE);
        broadcast.putExtra("choose_entity", group);
        context.sendBroadcast(broadcast);
    }

    /**
     * 选择结束: 回到发起选择的页面并关闭选人界面
     */
    public static void finishChoose(Activity activity, boolean hasChooseType, ChooserParamHolder paramHolder) {
        // Relaunches the chooser first and then finishes this activity, so the user returns to the
        // existing chooser, which carries the new extras.
        launchChooser(activity, hasChooseType, paramHolder);
        activity.finish();
    }

    public static void fillGroupItem(Group group, ChooserParamHolder paramHolder, CoStructFragment.GroupCallback groupcb) {
        // The callback is left untouched for groups already checked. When subGroupsOnly is set, it
        // is also left untouched for groups with zero or fewer subgroups.
        if (paramHolder.getCheckedGroups().contains(group) || (paramHolder.subGroupsOnly && group.subGroupCount <= 0)) {
            return;
        }
        groupcb.setName(group.getName());
        groupcb.setId(String.valueOf(group.getServerId()));
    }

    public static Group createAllMemberGroup(Context context) {
        Group group = new Group();
        // Server id 1 is the marker that hasAllMemberGroup searches for.
        group.serverId = 1;
        group.name = context.getResources().getString(R.string.all_member);
        return group;
    }

    public static boolean hasAllMemberGroup() {
        if (MoaApplication.getInstance().getChosenGroups() != null) {
            for (Group group : MoaApplication.getInstance().getChosenGroups()) {
                if (group.serverId == 1l) {
                    return true;
                }
            }
        }
        return false;
    }
}
