/*
 * Holds the picked contacts and groups in pick order and reports each change in two steps: it
 * broadcasts BROADCAST_CHOOSE_COUNT_CHANGED through the given activity, then hands the changed
 * object to the callback from setCompleteCallback, if one is set. addContact and addGroup only
 * append an item that is non-null and not yet present. onContactChecked can also move a contact to
 * a given position.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人界面中已选的人和部门(按选中的先后), 供页面显示和[确定]。
 * 变化时广播 CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED, 让选人界面刷新[确定]上的数目,
 * 并交给 setCompleteCallback 给的回调, 让页面刷新勾选状态
 */
public class ChooserCallback {

    /**
     * 已选的变化了; param 为变化的联系人或部门
     */
    public interface ChooserCompleteCallback {
        void onComplete(Object param);
    }

    private final Activity activity;
    private final List<Contact> contacts = new ArrayList<Contact>();
    private final List<Group> groups = new ArrayList<Group>();
    private ImageLoader imageLoader;
    private boolean allowEmpty;
    private boolean enableSearch;
    private ChooserCompleteCallback completeCallback;
    private OnChooseCompleteListener completeListener;

    public ChooserCallback(Activity activity) {
        this.activity = activity;
    }

    /** 显示已选人员头像用的图片加载器 */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public void setEnableSearch(boolean enableSearch) {
        this.enableSearch = enableSearch;
    }

    public void setCompleteCallback(ChooserCompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    /**
     * [确定]的处理
     */
    public void setCompleteListener(OnChooseCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * 加入一个已选部门; notify 为 true 时通知变化
     */
    public void addGroup(Group group, boolean notify) {
        if (group != null && !groups.contains(group)) {
            groups.add(group);
        }
        // The notification runs whenever notify is true, even when the group was null or already
        // present and nothing was added.
        if (notify) {
            changed(group);
        }
    }

    /**
     * 加入一个已选的人; notify 为 true 时通知变化
     */
    public void addContact(Contact contact, boolean notify) {
        if (contact != null && !contacts.contains(contact)) {
            contacts.add(contact);
        }
        // As with addGroup, notify alone decides whether a change is reported.
        if (notify) {
            changed(contact);
        }
    }

    /**
     * 勾选(放到 position 处)或取消一个人
     */
    public void onContactChecked(Contact contact, boolean checked, int position) {
        // Removing first makes the insert position count against the list without this contact,
        // and an uncheck simply leaves it removed. The index is clamped to 0..size: with [A, B],
        // checking C at 5 appends it at index 2, and at -1 puts it first.
        contacts.remove(contact);
        if (checked) {
            contacts.add(Math.max(0, Math.min(position, contacts.size())), contact);
        }
        changed(contact);
    }

    private void changed(Object param) {
        // The broadcast always goes out, before the callback and whether or not a callback is set.
        activity.sendBroadcast(new Intent(CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED));
        if (completeCallback != null) {
            completeCallback.onComplete(param);
        }
    }
}
