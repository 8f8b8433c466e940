/*
 * Dialog that opens the shared contact chooser screen for picking exactly one person, preselecting
 * the contact tagged on anchorView. openChooser resolves the owning Activity from the dialog's
 * context and resets the application-wide contact selection. It seeds that selection with the
 * tagged contact before starting CommonChooseActivity. The two nested listeners forward clicks to
 * dismiss and openChooser.
 */
package com.garsadex.pocket.workflow.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactChooserDialog extends Dialog {
    private TextView anchorView;
    /**
     * Activity found by findActivity on the first openChooser call and reused afterwards.
     */
    private Context ownerContext;

    protected ContactChooserDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // Dismiss calls made while the dialog is not showing do nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    public void openChooser() {
        if (ownerContext == null) {
            ownerContext = findActivity(getContext());
        }
        if (ownerContext instanceof Activity) {
            Activity activity = (Activity) ownerContext;
            // The selection is held by the application, so it is cleared before being seeded;
            // otherwise picks left from earlier use would show as selected.
            MoaApplication.getInstance().getContactSelection().clear();


            ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
            builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                    .withExtensionTag(0).withSingleChoice(true).withIncludeSelf(false).withActivity(activity);

            ChooserParamHolder holder = builder.build();
            holder.setAllowEmpty(false);

            // 传递已选联系人
            List<Contact> list = new ArrayList<Contact>();

            // anchorView must be set before this runs; its tag holds the currently chosen Contact,
            // if any.
            final Contact contact = (Contact) anchorView.getTag();
            if (contact != null) {
                list.add(contact);
            }
            MoaApplication.getInstance().getContactSelection().getSelectedContacts().addAll(list);

            Intent intent = new Intent(activity, CommonChooseActivity.class);
            intent.putExtra("choose_param", holder);
            activity.startActivity(intent);
        }
    }

    private static Context findActivity(Context context) {
        // Unwraps base contexts until it reaches an Activity or a context that is not a wrapper; a
        // non-Activity result makes openChooser do nothing.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    static class DismissClickListener implements View.OnClickListener {
        /**
         * dialog must be assigned before the listener receives a click.
         */
        com.garsadex.pocket.workflow.widget.ContactChooserDialog dialog;

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    static class OpenChooserClickListener implements View.OnClickListener {
        /**
         * dialog must be assigned before the listener receives a click.
         */
        com.garsadex.pocket.workflow.widget.ContactChooserDialog dialog;

        @Override
        public void onClick(View v) {
            dialog.openChooser();
        }
    }
}
