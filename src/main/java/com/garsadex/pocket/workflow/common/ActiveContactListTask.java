/*
 * Loads active colleagues off the main thread and lists their names. doInBackground reads every
 * local contact and filters them. onPostExecute refills the caller's contacts list in the same
 * order as the adapter, so a row position indexes straight into that list, then calls the
 * onContactsShown hook.
 */
package com.garsadex.pocket.workflow.common;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.utils.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 选人界面共用：后台从本地通讯录读出未删除、未离职的同事（不含系统通知、任务等订阅号；excludeSelf 时不含自己），
 * 放进 contacts，名字以 itemLayout 列在 listView 里，然后调用 onContactsShown。
 */
public class ActiveContactListTask extends BackgroundTask<Object, Object, List<Contact>> {
    private final Context context;
    private final ListView listView;
    private final List<Contact> contacts;
    private final int itemLayout;
    private final boolean excludeSelf;
    /** 读库出错时记日志用的标签 */
    private final String logTag;

    public ActiveContactListTask(Context context, ListView listView, List<Contact> contacts, int itemLayout,
            boolean excludeSelf, String logTag) {
        this.context = context;
        this.listView = listView;
        this.contacts = contacts;
        this.itemLayout = itemLayout;
        this.excludeSelf = excludeSelf;
        this.logTag = logTag;
    }

    @Override
    protected List<Contact> doInBackground(Object... params) {
        List<Contact> list = new ArrayList<Contact>();
        // When self is kept, the id is 0 and the first clause of the filter never reads it.
        long me = excludeSelf ? MoaApplication.getInstance().getCurrentUserId() : 0;
        try {
            for (Contact c : DaoProvider.getDao(Contact.class).queryForAll()) {
                // A contact is kept only if it is not self (when excluded), not deleted, not
                // marked as left and not a subscription account.
                if ((!excludeSelf || c.serverId != me) && c.isDelete != IsDelete.YES && c.workStatus != WorkStatus.LEAVE
                        && c.pidType != PidType.SUBSCRIPTION) {
                    list.add(c);
                }
            }
        } catch (Exception e) {
            // Any error is logged and the contacts gathered so far are still returned, so the list
            // may be partial rather than missing.
            AppLogger.error(logTag, e);
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Contact> result) {
        // The caller's list is replaced on the main thread, right before the adapter is set, so
        // rows and list entries stay aligned.
        contacts.clear();
        contacts.addAll(result);
        List<String> names = new ArrayList<String>();
        for (Contact c : contacts) {
            names.add(c.name);
        }
        listView.setAdapter(new ArrayAdapter<String>(context, itemLayout, names));
        onContactsShown();
    }

    /** 列表显示之后（主线程） */
    protected void onContactsShown() {
    }
}
