/*
 * Base screen for restoring one customer, which a subclass completes by implementing
 * onFollowmenSelected. onCreate reads the customer sid, name, title and mode from the launching
 * intent, builds the title bar and tip panel, then fills them in. Tapping the panel's button
 * either calls onFollowmenSelected(null) at once or opens a follow-up dialog. The dialog's row
 * starts the shared person chooser, and its picks come back through onNewIntent, via the
 * application-wide contact selection, into selectedContacts. Confirming the dialog passes the
 * picked contacts' server ids to the subclass.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ChooseItemDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for restoring a customer, optionally asking for follow-up persons first.
 */
public abstract class BaseRestoreActivity extends BaseFragmentActivity {
    /**
     * Read from the intent; a missing value reads as -1, which closes the screen.
     */
    protected long customerSid;
    /**
     * When true, the button skips the follow-up dialog and reports null ids.
     */
    protected boolean followmenMode;
    /**
     * Rebuilt by showFollowDialog whenever it is not on screen; onNewIntent writes the chosen
     * names into it.
     */
    protected ChooseItemDialog followDialog;
    /**
     * Shown as the dialog's hint when the dialog is built; this class never assigns it.
     */
    protected String followmenDefault;
    protected TitleBar titleBar;
    /**
     * Follow-up persons picked in the chooser; null until the first pick, and emptied by the
     * dialog's cancel button.
     */
    protected List<Contact> selectedContacts;
    protected DataRefreshHelper refreshHelper;
    PublicUnModifyPermissionView publicView;

    protected String title;

    protected String customerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_restore_activity);

        // readIntent runs before the views so that title and customerName are ready for the texts
        // set below; a finish() inside it does not stop the rest of onCreate.
        readIntent();

        initViews();

        setTitleText(title);
        setTipText(getString(R.string.restore_the_customer, getCustomerName()));
        setTipIcon(R.drawable.tip_smiler);
        setButtonText(R.string.start_restore);
    }

    protected void initViews() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        BaseRestoreActivity.this.finish();
                        break;
                    default:
                        break;

                }
            }
        };

        // The back image is the only left item; its click reaches the listener above by view id
        // and closes the screen.
        titleBar = TitleBar.createTitleWithListener(this, R.string.restore_the_customer_title,
                listener, new Object[] {
                ImageButton.class, R.drawable.new_back_btn
        });

        publicView = (PublicUnModifyPermissionView) findViewById(R.id.public_ll);
        publicView.setBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In followmen mode no persons are asked for, and the subclass gets null.
                if (followmenMode) {
                    // callback
                    BaseRestoreActivity.this.onFollowmenSelected(null);
                } else {
                    // A fresh dialog is built whenever none is on screen, so only selectedContacts
                    // carries earlier picks across openings; show() is then called either way.
                    if (followDialog == null || !followDialog.isShowing()) {
                        showFollowDialog();
                    }
                    followDialog.show();
                }

            }
        });
    }

    /**
     * Each setter below does nothing until initViews has created its view.
     */
    protected void setTitleText(String text) {
        if (titleBar != null) {
            TextView title = (TextView) titleBar.getCenterTitleView();
            if (title != null)
                title.setText(text);
        }
    }

    protected void setTipIcon(int resId) {
        if (publicView != null) {
            publicView.setIconRes(resId);
        }
    }

    protected void setTipTextColor(int color) {
        if (publicView != null) {
            publicView.setTipColor(color);
        }
    }

    protected void setTipText(String text) {
        if (publicView != null) {
            publicView.setHintText(text);
        }
    }

    protected void setButtonText(int resId) {
        if (publicView != null) {
            publicView.setBtnTextRes(resId);
        }
    }

    protected void setButtonListener(View.OnClickListener listener) {
        if (publicView != null) {
            publicView.setBtnListener(listener);
        }
    }

    /**
     * Only a non-negative sid counts; with a missing sid (default -1) the screen finishes, and the
     * mode, name and title keep their defaults.
     */
    protected void readIntent() {
        Intent in = getIntent();
        if (in != null) {
            customerSid = in.getLongExtra("extra_customer_sid_to_restore", -1);
            if (customerSid < 0) {
                finish();
            } else {
                followmenMode = in.getBooleanExtra("extra_customer_with_followmen", false);
                customerName = in.getStringExtra("extra_customer_name");
                title = in.getStringExtra("extra_title");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent_p) {
        super.onNewIntent(intent_p);
        // Chooser results arrive as a new intent to this activity; has_choose_type 1 marks a pick,
        // and any other intent is ignored.
        int chooseType = intent_p.getIntExtra("has_choose_type", 0);
        if (chooseType == 1) {
            // The chooser leaves its picks in the application-wide selection, which is read here
            // and cleared once copied.
            List<Contact> persons = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
            final int extensionTag = intent_p.getIntExtra("extension_tag", -1);
            // 15 marks a result of the follow-up person chooser
            if (extensionTag == 15) {
                if (selectedContacts == null)
                    selectedContacts = new ArrayList<Contact>();
                // The list is replaced with the chooser's result, not merged with it.
                selectedContacts.clear();
                selectedContacts.addAll(persons);
                final String names = joinContactNames(selectedContacts);
                // followDialog is expected to exist here, since the chooser is opened only from
                // the dialog's row.
                followDialog.setContent(names);
                MoaApplication.getInstance().getContactSelection().clear();
            }
        }
    }

    /**
     * Null entries are skipped and not counted in idx, so commas only separate real names: [A,
     * null, B] gives "A,B". A null or empty list gives an empty string.
     */
    private String joinContactNames(List<Contact> selectedFollowmen) {
        String names = "";
        if (selectedFollowmen != null && selectedFollowmen.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int idx = 0;
            for (Contact p : selectedFollowmen) {
                if (p == null) {
                    continue;
                }
                idx++;
                if (idx == 1) {
                    sb.append(p.name);
                } else {
                    sb.append(',').append(p.name);
                }
            }
            names = sb.toString();
        }
        return names;
    }

    /**
     * Shows a toast as a side effect when the check fails.
     */
    private boolean hasContacts() {
        if (selectedContacts == null || selectedContacts.size() <= 0) {
            showCenterToastRes(R.string.please_set_followmen);
            return false;
        }
        return true;
    }

    /**
     * Returns null when there are no contacts; otherwise it keeps only positive server ids, so ids
     * 5, 0, 7 give [5, 7], and a list holding only non-positive ids gives an empty list rather
     * than null.
     */
    private List<Long> getContactServerIds() {
        List<Long> contactServerIds = null;
        if (selectedContacts != null && selectedContacts.size() > 0) {
            contactServerIds = new ArrayList<Long>();
            for (Contact p : selectedContacts) {
                if (p.serverId > 0) {
                    contactServerIds.add(p.serverId);
                }
            }
        }
        return contactServerIds;
    }

    /**
     * Replaces followDialog with a new one on each call; the item listener below is what opens the
     * chooser.
     */
    protected void showFollowDialog() {
        followDialog = new ChooseItemDialog(this);
        followDialog.setTitle(R.string.set_followmen);
        followDialog.setHint(followmenDefault);
        followDialog.setLabel(R.string.follow_man);
        followDialog.setLeftButtonText(R.string.cancel);
        followDialog.setRightButtonText(R.string.ok);
        followDialog.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the picks, so a later confirm fails hasContacts until persons are
                // chosen again.
                if (selectedContacts != null)
                    selectedContacts.clear();
                followDialog.dismiss();
            }
        });
        followDialog.setRightButtonListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirm does not dismiss the dialog; onFollowmenSelected gets the ids and
                // decides what happens next. With no picks, only the toast from hasContacts
                // appears.
                if (hasContacts()) {
                    List<Long> followMenIdList = getContactServerIds();
                    onFollowmenSelected(followMenIdList);
                }
            }
        });
        followDialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing and then seeding the shared selection hands the current picks to the
                // chooser; the same store carries its result back to onNewIntent.
                MoaApplication.getInstance().getContactSelection().clear();
                if (selectedContacts != null) {
                    MoaApplication.getInstance().getContactSelection().setSelectedContacts(selectedContacts);
                }
                ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
                // Extension tag 15 is what onNewIntent checks to recognise this chooser's result;
                // multiple choice is on and self inclusion is off.
                builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                        .withExtensionTag(15).withSingleChoice(false)
                        .withIncludeSelf(false).withActivity(BaseRestoreActivity.this)
                        .withAllowEmpty(false).withShowHeader(false).withAllowEmpty(true);
                Intent in = new Intent(BaseRestoreActivity.this, CommonChooseActivity.class);
                in.putExtra("choose_param", builder.build());
                startActivity(in);
            }
        });
    }

    private String getCustomerName() {
        return customerName;
    }

    /**
     * Called with null in followmen mode, or with the picked server ids (possibly empty) after the
     * dialog's confirm.
     */
    public abstract void onFollowmenSelected(List<Long> followmenIds);
}
