/*
 * Edits a list of follower contacts passed in the intent and reports the change to a serializable
 * callback that also arrives in the intent. Incoming contacts with null entries or null names are
 * dropped, then copied into a working list shown by MemberLayout, a baseline copy for change
 * detection, and a list of their server ids. Contacts picked elsewhere come back through
 * onNewIntent and are read from the application's shared selection when the intent carries choose
 * type 1 and extension tag 15. Finish collects the working ids, asks the callback canSave, and on
 * true passes original, selected, added and removed ids to onSaved.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.MemberLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ShowFollowmenActivity extends BaseImageCacheActivity implements View.OnClickListener {
    private static final String TAG = ShowFollowmenActivity.class.getSimpleName();
    private TitleBar titleBar;
    private MemberLayout memberLayout;
    /**
     * Working list that the member layout displays and handleIntent appends to.
     */
    private List<Contact> followers = new ArrayList<Contact>();
    /**
     * Snapshot taken at launch; confirmExit compares against it to decide whether to warn.
     */
    private List<Contact> originalFollowers = new ArrayList<Contact>();
    /**
     * Server ids at launch, the baseline for the added and removed diffs.
     */
    private ArrayList<Long> followerIds = new ArrayList<Long>();
    private ArrayList<Long> selectedIds = new ArrayList<Long>();
    private FollowmenCallback action;
    private Serializable id;
    private String title;
    private MoaAlertDialog quitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_followmen);
        readIntentExtras();
        initMemberLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start so the layout reflects the list after returning from other
        // screens.
        memberLayout.refresh();
    }

    /**
     * Removes through the ListIterator so deleting while iterating does not throw
     * ConcurrentModificationException.
     */
    private void removeNullContacts(List<Contact> contacts) {
        if (contacts != null) {
            ListIterator<Contact> iterator = contacts.listIterator();
            while (iterator.hasNext()) {
                Contact contact = iterator.next();
                if (null == contact || null == contact.name)
                    iterator.remove();
            }
        }
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        // The callback travels as a Serializable extra; if it is missing, action stays null and
        // the finish button does nothing.
        action = (FollowmenCallback) intent.getSerializableExtra("extra_action");
        id = intent.getSerializableExtra("extra_id");
        ArrayList<Contact> contacts = intent.getParcelableArrayListExtra("extra_followers");
        if (contacts != null) {
            removeNullContacts(contacts);
            List<Long> cids = new ArrayList<Long>();
            for (Contact contact : contacts) {
                cids.add(contact.serverId);
            }
            followers.addAll(contacts);
            originalFollowers.addAll(contacts);
            followerIds.addAll(cids);
        }
        if (intent.hasExtra("extra_title")) {
            title = intent.getStringExtra("extra_title");
        } else {
            title = getString(R.string.title_followmen);
        }

    }

    private void initMemberLayout() {
        memberLayout = (MemberLayout) findViewById(R.id.ml_followmen);
        memberLayout.setChooseContactTitle(getString(R.string.select_follows_title));
        memberLayout.setCanSelfDelete(true);
        memberLayout.setActivity(this);
        // Tag 15 marks selection results meant for this screen; handleIntent checks the same
        // value.
        memberLayout.setExtensionTag(15);
        memberLayout.setImageWorker(imageWorker);
        memberLayout.setItemManager(new MemberLayout.ItemManager() {
            @Override
            public boolean canRemove(List<Contact> contacts) {
                // Removal is allowed only when the passed list is non-empty; adding is always
                // allowed.
                return contacts.size() > 0;
            }

            @Override
            public boolean canAdd(List<Contact> contacts) {
                return true;
            }
        });
        memberLayout.setContacts(followers);

        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class, R.string.title_finish);
        titleBar.setCenterLabel(title);

    }

    private boolean confirmSelection() {
        // Rebuilt on each finish tap from the current working list.
        selectedIds.clear();
        for (Contact ca : followers) {
            selectedIds.add(ca.serverId);
        }
        // Without a callback this returns false, so submitResult never runs.
        if (action != null)
            return true && action.canSave(this, selectedIds);
        return false;
    }

    private void submitResult() {
        if (action != null) {
            ArrayList<Long> addedIds = getAddedIds(selectedIds);
            ArrayList<Long> removedIds = getRemovedIds(selectedIds);
            action.onSaved(this, followerIds, selectedIds, addedIds, removedIds, id);
        }
    }

    /**
     * Ids in the selection but not in the baseline: with baseline [1,2] and selection [2,3], added
     * is [3] and removed is [1].
     */
    private ArrayList<Long> getAddedIds(List<Long> ids) {
        ArrayList<Long> r = new ArrayList<Long>();
        for (Long cid : ids) {
            if (!followerIds.contains(cid)) {
                r.add(cid);
            }
        }
        return r;
    }

    private ArrayList<Long> getRemovedIds(List<Long> ids) {
        ArrayList<Long> r = new ArrayList<Long>();
        for (Long cid : followerIds) {
            if (!ids.contains(cid)) {
                r.add(cid);
            }
        }
        return r;
    }

    protected void handleIntent(Intent intent) {
        // 代表是通讯录返回的选择数据，这里则不会为0了,否则就是0
        int chooseType = intent.getIntExtra("has_choose_type", 0);
        if (chooseType == 1) {
            List<Contact> contacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
            int tag = intent.getIntExtra("extension_tag", -1);
            if (tag == 15) {
                this.followers.addAll(contacts);
                memberLayout.refresh();
            }
        }
        // The shared selection is cleared on every new intent, used or not, so stale picks are not
        // applied later.
        MoaApplication.getInstance().getContactSelection().clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void confirmExit() {
        // List.equals compares element by element in order using Contact.equals, so a reorder also
        // counts as a change; the dialog is built once and reused.
        if (!this.followers.equals(this.originalFollowers)) {
            if (quitDialog == null) {
                quitDialog = new MoaAlertDialog.Builder(this).setMessage(getString(R.string.quit_modify)).
                        setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no)).setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).create();
            }
            quitDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                confirmExit();
                break;
            case R.id.view_title_right:
                // The result is submitted only when the callback approves; this method does not
                // finish the activity.
                if (confirmSelection()) {
                    submitResult();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    public static interface FollowmenCallback extends Serializable {
        public boolean canSave(BaseFragmentActivity activity, ArrayList<Long> localFids);

        public void onSaved(BaseFragmentActivity activity, ArrayList<Long> originalFollowers,
                            ArrayList<Long> fids, ArrayList<Long> addedFollowers, ArrayList<Long> deletedFollowers, Serializable id);
    }
}
