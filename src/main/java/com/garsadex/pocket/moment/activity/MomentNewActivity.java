/*
 * Screen for creating a new moment, built on MomentBaseSubmitActivity, with @FormEntity naming
 * Moment as the form's data type. It plays enter and exit animations and starts a fresh session
 * with one selected group. When the form data is ready, it submits it through
 * MomentService.createMoment behind a progress dialog. On success it stores the new line for
 * MomentMainActivity, returns the created moment's server id as the result and finishes; on error
 * it shows the error.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.ArrayList;

@FormEntity(value = Moment.class)
public class MomentNewActivity extends MomentBaseSubmitActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs every time this activity finishes, including after a successful submit or a
        // confirmed cancel.
        AndroidUtils.applyExitAnimation(this);
    }

    @Override
    protected String setupPictureLayout() {
        return "0";
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.create_moment);
    }


    @Override
    protected void initArgs() {
        super.initArgs();
        // On a fresh start the selection begins with one group, server id 1, labelled with the
        // all_member string. A restored instance adds nothing here.
        if (!isRestored()) {
            Group group = new Group();
            group.serverId = 1L;
            group.name = getString(R.string.all_member);
            selectedGroups.add(group);
        }
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        initForm();
    }

    @Override
    protected void onFormValid() {
        // Only the positive button has a listener, and that listener finishes the activity.
        new MoaAlertDialog.Builder(this)
                .setMessage(getString(R.string.cancel_new)).setPositiveText(getString(R.string.yes))
                .setNegativeText(getString(R.string.no))
                .setPositiveListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).create()
                .show();
    }

    @Override
    protected void initViews() {
        finish();
    }

    @Override
    protected int getFormId() {
        return 0;
    }

    @Override
    protected void onFormDataReady(Object obj) {
        super.onFormDataReady(obj);
        // The progress dialog stays up until the submit callback runs on the UI thread.
        showProgressDialogRes(null, R.string.submitting);
        MomentService.createMoment((Moment) obj, new ResultCallback() {

            @SuppressWarnings("rawtypes")
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // The result is posted to the UI thread before any view or dialog is touched.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // If the activity is finishing or destroyed when the result arrives, the
                        // result is dropped and no dialog or result is touched.
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }
                        dismissProgressDialog();
                        if (result.isError) {
                            new ErrorHandler().showError(MomentNewActivity.this, result.errorCode);
                        } else {
                            @SuppressWarnings("unchecked")
                            Moment moment = (Moment) result.data;
                            // A null moment leaves newMomentLine unchanged, but the call still
                            // counts as success.
                            if (moment != null) {
                                MomentMainActivity.newMomentLine =
                                        MomentLineVo.MomentLineBuilder
                                                .build(moment, new ArrayList());
                            }
                            Intent i = new Intent();
                            // The caller reads extra_moment_sid. A null moment still gives
                            // RESULT_OK, with -1 as the id.
                            i.putExtra("extra_moment_sid", moment == null ? -1L : moment.serverId);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }
                });
            }
        });
    }
}
