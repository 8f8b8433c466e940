/*
 * Click handler that closes the InputDialog held in its dialog field, which must be set before any
 * click.
 */
package com.garsadex.pocket.mine.activity;

import android.view.View;

import com.garsadex.pocket.uin.common.InputDialog;

class DismissDialogListener implements View.OnClickListener {
    InputDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
