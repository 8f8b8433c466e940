/*
 * Screen for handing the administrator role to another person, built on a shared contact and group
 * chooser base class. Both list adapters are switched to single choice. Tapping a group drills
 * into it; tapping a person selects them, unless they are the current user, and enables the Finish
 * button. Finish sends the change to the server behind a progress dialog. On success it opens a
 * confirmation screen with the person's name and closes; on failure it shows the server error as a
 * toast.
 */
package com.garsadex.pocket.mine.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseChooseApprovalerActivity;

public class ChangeAdminActivity extends BaseChooseApprovalerActivity {

    protected ProgressDialog progressDialog;
    /**
     * Reported by isAllowed; nothing in this class changes it from true.
     */
    protected boolean allowed = true;

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either adapter may be absent, so each is checked before single choice is set.
        if (contactFragment != null && contactFragment.getAdapter() != null) {
            contactFragment.getAdapter().setSingleChoice(true);
        }
        if (groupFragment != null && groupFragment.getAdapter() != null) {
            groupFragment.getAdapter().setSingleChoice(true);
        }
    }

    @Override
    protected void initTitleBar() {
        // The left items are the Cancel text at index 0 and the back image at index 1, separated
        // from the Finish item on the right. The back image starts hidden and is swapped in once a
        // group is opened.
        titleBar = TitleBar.createTitleWithListener(this, R.string.change_admin_title, titleListener,
            TextView.class, R.string.cancel,
            ImageButton.class, R.drawable.new_back_btn,
            TitleBar.separatorMarker,
            TextView.class, R.string.finish
            );
        titleBar.hideLeftItem(1);
    }

    @Override
    public void initData() {
        try {
            getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTitleRightBtnClick(View v) {
        // A null selection only produces a toast in handleContact; otherwise the change request is
        // sent.
        handleContact(selectedContact);
    }

    @Override
    protected void updateHintView() {
        hintView.setTextColor(Color.WHITE);
        // When the selection is the current user, neither background nor text is changed here;
        // onItemChosen never selects that user.
        if (selectedContact != null) {
            long user_sid = MoaApplication.getInstance().getCurrentUserId();
            if (selectedContact.serverId != user_sid) {
                hintView.setBackgroundColor(Color.parseColor("#ef7510"));
                hintView.setText(this.getString(R.string.change_admin_hint1) + " "
                        + selectedContact.getName());
            }
        } else {
            hintView.setBackgroundColor(Color.parseColor("#757c8a"));
            hintView.setText(R.string.change_admin_hint2);
        }
    }

    @Override
    public void onItemChosen(Object obj) {
        // Tapping the already-selected person or the current user leaves the selection and the
        // Finish button unchanged; any other person replaces the selection.
        if (obj instanceof Contact && obj != null) {
            Contact contact = (Contact) (obj);
            if (selectedContact != null && selectedContact.serverId != contact.serverId) {
                long user_sid = MoaApplication.getInstance().getCurrentUserId();
                if (contact.serverId != user_sid) {
                    selectedContact = contact;
                    updateHintView();
                    titleBar.getRightItem(0).setEnabled(true);
                }
            } else if (selectedContact == null) {
                long user_sid = MoaApplication.getInstance().getCurrentUserId();
                if (contact.serverId != user_sid) {
                    selectedContact = contact;
                    updateHintView();
                    titleBar.getRightItem(0).setEnabled(true);
                }
            }
        } else if (obj instanceof Group) {
            Group group = (Group) obj;

            // The group id is pushed onto the shared navigation stack, and the back image replaces
            // Cancel while inside a group.
            groupIdStack.push(group.getServerId());
            if (titleBar != null) {
                titleBar.showLeftItem(1);
                titleBar.hideLeftItem(0);
            }
            // Children load into whichever fragment is attached, with contacts taking precedence
            // when both are.
            if (contactFragment != null && contactFragment.isAdded()) {
                switchFragment(contactFragment);
                loadContacts(group.getServerId());
            } else if (groupFragment != null && groupFragment.isAdded()) {
                switchFragment(groupFragment);
                loadGroups(group.getServerId());
            }
        }
    }

    private void handleContact(Contact contact) {
        if (contact == null) {
            showCenterToastRes(R.string.change_admin_hint2);
            return;
        }
        sendAdminChange(contact);
    }

    private void showProgress() {
        // A new dialog is made only when none is showing, so repeated Finish taps do not stack
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.move_now));
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Dismissal is skipped once the screen is finishing.
        if (isFinishing())
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void sendAdminChange(final Contact contact) {
        if (contact == null)
            return;
        showProgress();

        ContactNetService.changeAdmin(contact.serverId, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // Replies that arrive after the screen has closed are dropped; the UI work is then
                // posted with runOnUiThread.
                if (isFinishing()) {
                    return;
                }

                if (isActivityDestroyed()) {
                    return;
                }

                ChangeAdminActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgress();

                        // ErrorHandler turns the errorCode into the message shown.
                        if (result.isError) {
                            Toast.makeText(
                                    ChangeAdminActivity.this,
                                    new ErrorHandler().getErrorMessage(ChangeAdminActivity.this,
                                            result.errorCode), Toast.LENGTH_SHORT).show();
                        } else {

                            // On success the next screen gets the new admin's name, and this one
                            // closes.
                            Intent intent = new Intent(ChangeAdminActivity.this,
                                    SucessAction.class);
                            intent.putExtra("name", contact.name);
                            startActivity(intent);
                            ChangeAdminActivity.this.finish();
                        }

                    }
                });

            }
        });
    }
}
