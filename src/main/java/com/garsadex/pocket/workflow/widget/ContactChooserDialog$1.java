package com.garsadex.pocket.workflow.widget;

import android.view.View;

/**
 * Click handler that closes the dialog. The dialog's dismiss ignores calls while it is not
 * showing.
 */
class ContactChooserDialog$1 implements View.OnClickListener {
    com.garsadex.pocket.workflow.widget.ContactChooserDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
