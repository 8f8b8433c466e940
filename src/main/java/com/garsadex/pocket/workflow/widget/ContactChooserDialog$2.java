package com.garsadex.pocket.workflow.widget;

import android.view.View;

/**
 * Click handler that opens the contact chooser for the dialog.
 */
class ContactChooserDialog$2 implements View.OnClickListener {
    com.garsadex.pocket.workflow.widget.ContactChooserDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.openChooser();
    }
}
