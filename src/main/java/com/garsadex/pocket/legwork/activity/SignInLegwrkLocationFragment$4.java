package com.garsadex.pocket.legwork.activity;

import android.view.View;

import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;

class SignInLegwrkLocationFragment$4 implements View.OnClickListener {
    MoaAlertDialog alertDialog;
    SignInLegwrkLocationFragment fragment;

    /**
     * Dismisses the alert first, then finishes the activity hosting the fragment.
     */
    @Override
    public void onClick(final View view) {
        this.alertDialog.dismiss();
        this.fragment.getActivity().finish();
    }
}
