/*
 * Confirms a contact's departure through a code check. The send button calls submitLeave with
 * verifyMode false, sending a LEAVE status update with an empty reason, and the title's right
 * button sends it again with the typed 4-character code as the reason. Both go through
 * ContactNetService.updateWorkStatus: on failure the contact's status and reason are restored; on
 * a verified success the login state is cleared and the success layout replaces the code entry. A
 * Timer-driven countdown posts messages to the handler, which updates the send button and
 * re-enables it at zero. From the success layout, both the ok button and back lead to the login
 * page.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.net.ContactResponse;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// 离职确认
public class PersonLeaveSetting extends BaseFragmentActivity implements
        View.OnClickListener {
    private EditText verifyCodeInput;
    private Button okButton;
    private Button sendButton;
    /**
     * One Timer serves every countdown for the activity's lifetime; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    private TimerTask countdownTask;
    /**
     * Read by the countdown task on each tick; startCountdown resets it to false.
     */
    private boolean countdownCancelled = false;
    private LinearLayout stepSuccessLayout, stepValidLayout;
    private View titleContainer;
    private TextView leaveHint;
    private ImageView cleanCodeButton;
    private boolean showPrevious;
    /**
     * Decremented on the Timer's thread and read on the main thread when the handler builds the
     * button text.
     */
    private int countdownSeconds; // 倒计时

    private Contact contact;// 离职人员信息
    /**
     * Read from the intent, 0 if absent, and passed unchanged to every updateWorkStatus call.
     */
    private long handoverManSid;

    /**
     * Built during field setup on the main thread, so its messages run there. What 1 ends the
     * countdown and re-enables the send button; what 2 shows the remaining seconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // The null check is needed because both the end of the countdown and a verified
                // success send what 1, so it can arrive when no task is left.
                if (countdownTask != null) {
                    countdownTask.cancel();
                    countdownTask = null;
                }

                sendButton.setEnabled(true);
                sendButton.setText(getString(R.string.resend_msg));
                break;
            case 2:
                String timestr = getString(R.string.resendmsg)
                        + countdownSeconds;
                sendButton.setText(timestr);
                break;
            }
        }
    };
    /**
     * True for a submit from the title's right button and false for the send button; submitLeave
     * copies it at entry.
     */
    private boolean verifyMode = false;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_leave_setting);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticking task and drops queued messages so no handler code touches views after
        // destroy.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        showPrevious = getIntent().getBooleanExtra(
                "extra_left_top_show_previous", false);
        // The left text reads previous or cancel depending on the extra, but either way it only
        // finishes; the right text is finish, and it submits the code.
        TitleBar.createTitleWithListener(this, R.string.comfirm_code, this, TextView.class,
                showPrevious ? R.string.title_previous : R.string.cancel,
                TitleBar.separatorMarker, TextView.class, R.string.finish);
        stepValidLayout = (LinearLayout) findViewById(R.id.step_valide);
        stepSuccessLayout = (LinearLayout) findViewById(R.id.step_sucess);
        sendButton = (Button) findViewById(R.id.send_btn);
        okButton = (Button) findViewById(R.id.ok);
        verifyCodeInput = (EditText) findViewById(R.id.veritycode);
        cleanCodeButton = (ImageView) findViewById(R.id.clean_code);
        leaveHint = (TextView) findViewById(R.id.leave_hint);
        titleContainer = findViewById(R.id.title_container);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cleanCodeButton.setOnClickListener(this);

        // 获得离职人员信息
        contact = (Contact) getIntent().getParcelableExtra(
                "contact");
        handoverManSid = getIntent().getLongExtra(
                "extra_handover_man_sid", 0);
        // The company name stored in preferences is inserted into the leave hint text.
        String crm = MoaApplication.getInstance().getPreferences().getString("company");
        leaveHint.setText(getString(R.string.leave_ok, crm));

        verifyCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (TextUtils.isEmpty(s)) {
                    cleanCodeButton.setVisibility(View.INVISIBLE);
                } else {
                    cleanCodeButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Opens the soft keyboard on the code field 200 ms after setup.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                KeyboardUtils.showKeyboard(PersonLeaveSetting.this, verifyCodeInput);
            }
        }, 200);

        // Opening the screen only disables the send button for the countdown; no request goes out
        // until a button is tapped.
        startCountdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            finish();
            break;
        case R.id.view_title_right:
            // verifyMode must be set before submitLeave. It is read there to decide whether the
            // code is checked, and kept per request for the callback, which decides whether the
            // success step is shown (a tap on the other button meanwhile changes the field, not
            // that request's mode).
            verifyMode = true;
            submitLeave();
            break;
        case R.id.clean_code:
            verifyCodeInput.setText("");
            break;
        case R.id.send_btn:
            // Restarts the countdown, then submits without the code.
            verifyMode = false;
            startCountdown();
            submitLeave();
            break;
        case R.id.ok:
            // 完成
            new LoginFailHandler().gotoLoginPage();
            break;
        }
    }

    private void startCountdown() {
        // Scheduled with no delay and a 1000 ms period: ticks 1 to 60 show 59 down to 0, and the
        // 61st tick, about 60 seconds in, sends what 1, which cancels the task.
        countdownSeconds = 60;
        countdownCancelled = false;
        sendButton.setEnabled(false);
        // The old task is cancelled so two tasks never decrement the shared counter together.
        if (countdownTask != null) {
            countdownTask.cancel();
        }
        countdownTask = new TimerTask() {

            @Override
            public void run() {
                if (countdownCancelled || countdownSeconds == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    countdownSeconds--;
                    handler.sendEmptyMessage(2);
                }
            }
        };
        timer.schedule(countdownTask, 0, 1000);
    }

    /**
     * 提交
     */
    private void submitLeave() {
        String code = verifyCodeInput.getText().toString().trim();
        // Kept per request for the callback; the field can change if another button is tapped
        // before the response.
        final boolean verifying = verifyMode;
        if (verifyMode) {
            // The trimmed code must have exactly 4 characters; " 123 " trims to "123" and is
            // rejected before any change to the contact, dialog or request.
            if (TextUtils.isEmpty(code) || code.length() != 4) {
                Toast.makeText(PersonLeaveSetting.this, R.string.vatify_code_limit, Toast.LENGTH_SHORT).show();
                return;
            }
            // The code goes to the server as the contact's status-change reason.
            contact.changeWorkStatusReason = code;
        } else {
            contact.changeWorkStatusReason = "";
        }

        // 确认离职，可能耗时，so ,,,
        final LoadingDialog dialog = LoadingDialog.showLoading(
                PersonLeaveSetting.this,
                verifyMode ? getResources().getString(R.string.verify_code)
                        : getResources().getString(R.string.leave_company));

        // Saves the current status for a rollback on failure; valueOf(name()) gives back the same
        // enum constant.
        final WorkStatus old = WorkStatus.valueOf(contact.workStatus.name());
        // Set before the call because the mutated contact itself is what updateWorkStatus sends.
        contact.workStatus = WorkStatus.LEAVE;
        PB_PersonContral contral = new ContactProtocolBuilder()
                .buildPersonControl(PersonScope.PART);
        contral.status = true;

        ContactNetService.updateWorkStatus(contact, handoverManSid, contral,
                new ResultCallback() {
                    @Override
                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                        // Nothing is done if the activity is already closing: the dialog stays as
                        // it is and the contact is not rolled back.
                        if (isFinishing()) {
                            return;
                        }
                        // The callback's thread is not assumed, so every view change is moved to
                        // the UI thread.
                        PersonLeaveSetting.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<ContactResponse> responseList = (List<ContactResponse>) result.list;
                                // The result comes from the first response's retCode; with a null
                                // or empty list it stays 0, and only isError decides failure.
                                int clientRetCode = 0;

                                if ((responseList != null)
                                        && (responseList.size() > 0)) {
                                    clientRetCode = (responseList.get(0)).retCode;
                                }
                                if (result.isError || (clientRetCode != 0)) {
                                    
                                    contact.changeWorkStatusReason = "";
                                    contact.workStatus = old;
                                    // A transport error code takes precedence over the response's
                                    // retCode for the message shown.
                                    int errorCode = result.isError ? result.errorCode
                                            : clientRetCode;
                                    Toast.makeText(
                                            PersonLeaveSetting.this,
                                            new ErrorHandler().getErrorMessage(
                                                    PersonLeaveSetting.this,
                                                    errorCode), Toast.LENGTH_SHORT).show();
                                    // This already runs on the UI thread, so runOnUiThread runs
                                    // the dismissal at once.
                                    PersonLeaveSetting.this
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // 关闭进度条
                                                    if (!PersonLeaveSetting.this.isFinishing()) {
                                                        if (dialog != null
                                                                && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                            });

                                    return;
                                }
                                // Uses the copied mode, not the field, to decide whether this
                                // response completes the leave.
                                if (verifying) {
                                    new LoginFailHandler().clearLoginState();
                                    PersonLeaveSetting.this
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    KeyboardUtils
                                                            .hideKeyboard(PersonLeaveSetting.this);

                                                    // Ends any running countdown through the handler's
                                                    // what 1 branch.
                                                    PersonLeaveSetting.this.handler
                                                            .sendEmptyMessage(1);
                                                    titleContainer
                                                            .setVisibility(View.GONE);
                                                    stepValidLayout
                                                            .setVisibility(View.GONE);
                                                    stepSuccessLayout
                                                            .setVisibility(View.VISIBLE);
                                                    DisplayMetrics dm = getResources()
                                                            .getDisplayMetrics();
                                                    // The success icon is sized to 45% of the screen
                                                    // height; 1920 px gives 864 px.
                                                    int height = (int) (0.45 * dm.heightPixels);
                                                    View sucessView = findViewById(R.id.sucess_icon);
                                                    sucessView
                                                            .getLayoutParams().height = height;
                                                    // 关闭进度条
                                                    if (!PersonLeaveSetting.this.isFinishing()) {
                                                        if (dialog != null
                                                                && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                } else {
                                    // 关闭进度条
                                    PersonLeaveSetting.this
                                            .runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After a successful send without a code only the
                                                    // dialog closes, and the code entry stays for the
                                                    // next submit.
                                                    if (!PersonLeaveSetting.this.isFinishing()) {
                                                        if (dialog != null
                                                                && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                }

                            }
                        });
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Once the success step is shown the login state has been cleared, so back goes to the
        // login page instead of the previous screen.
        if (stepSuccessLayout.getVisibility() == View.VISIBLE) {
            new LoginFailHandler().gotoLoginPage();
        } else {
            super.onBackPressed();
        }
    }
}
