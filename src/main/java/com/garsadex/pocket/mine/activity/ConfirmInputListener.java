/*
 * Click handler for a typed confirmation before a contact is marked as having left; the text in
 * inputView must equal expectedText exactly. On a match the contact's status is set to LEAVE, and
 * only the status field is sent to the server. On success the screen returns the contact with
 * RESULT_OK and closes; on error, or when the screen is already gone, the previous status is put
 * back. Its three fields must be set by the creator before any click.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.pojo.WorkStatus;

class ConfirmInputListener implements View.OnClickListener {
    String expectedText;
    EditText inputView;
    ComSelectSetting activity;

    @Override
    public void onClick(View v) {
        // Empty input and a wrong value get different toasts; String.equals compares case and
        // spaces exactly.
        if (inputView.length() <= 0) {
            activity.showCenterToastRes(R.string.input_number_null_alert);
        } else {
            String s = inputView.getText().toString();
            if (!s.equals(expectedText)) {
                activity.showCenterToastRes(R.string.input_number_error_alert);
            } else {
                activity.showLoading(R.string.setting_now);
                // valueOf(name()) yields the same enum constant, kept so the status can be
                // restored; the contact and its workStatus must be non-null here.
                final WorkStatus startWs = WorkStatus.valueOf(activity.contact.workStatus.name());
                // The status is changed before the request so that the uploaded contact carries
                // LEAVE.
                activity.contact.workStatus = WorkStatus.LEAVE;
                try {
                    PB_PersonContral contral = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
                    // Only the status flag is set on the partial-update control.
                    contral.status = true;
                    ContactNetService.updateContact(activity.contact, contral, new ResultCallback() {

                        @Override
                        public <T> void onResult(final CallbackResult<T> result) {

                            // restore the previous status when the screen is gone
                            if (activity.isFinishing() || activity.isActivityDestroyed()) {
                                activity.contact.workStatus = startWs;
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.dismissLoadingDialog();
                                    if (result.isError) {
                                        // Failure restores the status and shows ErrorHandler's
                                        // message; the screen stays open.
                                        activity.contact.workStatus = startWs;
                                        Toast.makeText(
                                                activity,
                                                new ErrorHandler().getErrorMessage(activity,
                                                        result.errorCode),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Success marks data for refresh and hands the updated
                                        // contact back to whatever started the screen.
                                        DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
                                        Intent intent = new Intent();
                                        intent.putExtra("contact", activity.contact);
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
