/*
 * Builds a dialog with its header and footer hidden, showing only the auto-switch layout over a
 * drawable background.
 */
package com.garsadex.pocket.app.e;

import android.content.Context;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseHeaderFooterDialog;

public class AutoSwitchModeDialog extends BaseHeaderFooterDialog {
    public AutoSwitchModeDialog(Context context) {
        super(context);
        setHeaderVisibility(View.GONE);
        setContentLayout(R.layout.dialog_app_mode_auto_switch);
        setFooterVisibility(View.GONE);
        setBackgroundColor(0xffffff);
        // Set after the colour, so the drawable is the last background applied.
        setBackgroundResource(R.drawable.layerlist_sms_valid_time_dlg);

    }
}
