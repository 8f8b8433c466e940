/*
 * Drives a four-screen flow for changing the login cellphone number: password check, new number
 * entry, verification code entry, then a success screen. Each tap on the right title button
 * validates the current screen's fragment and sends its input through CellphoneService. The shared
 * resultCallback then either advances the title bar step and swaps in the next fragment, or shows
 * an error dialog. The title bar's current step is the index into the fragments array, so it must
 * change together with every fragment swap. A 60-second countdown starts on entering the code step
 * or after a successful resend; it controls when resending is allowed and is pushed to the code
 * screen.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.mine.fragment.EnterCellphoneFragment;
import com.garsadex.pocket.mine.fragment.EnterPwdFragment;
import com.garsadex.pocket.mine.fragment.EnterValidationCodeFragment;
import com.garsadex.pocket.mine.fragment.SuccessFragment;
import com.garsadex.pocket.mine.fragment.ValidationFragment;
import com.garsadex.pocket.roster.net.CellphoneService;
import com.garsadex.pocket.sangforwidget.dialog.MessageDialogs;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CountdownTimer;
import com.garsadex.pocket.utils.FragmentUtils;

/**
 * 修改登录手机号码页面
 *
 */
public class ModifyCellphoneActivity extends BaseFragmentActivity implements View.OnClickListener, ResendCodeHost, CellphoneProvider, ResendListener {
    /**
     * Chooses the slide animation pair in showFragment: forwards slides in from the right,
     * backwards from the left.
     */
    private enum Direction {
        FORWARDS, BACKWARDS
    }

    private static final String TAG = ModifyCellphoneActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private TitleBar titleBar;
    private boolean lastStepReached;

    /**
     * Array order is the step order, so index 0 to 3 here must match the step numbers used in
     * submit, updateTitleButtons, showError and the callback.
     */
    private ValidationFragment[] fragments = {
            new EnterPwdFragment(), new EnterCellphoneFragment(),
            new EnterValidationCodeFragment(), new SuccessFragment()};

    /**
     * The cast runs when the activity is constructed, so the code-entry fragment at index 2 must
     * implement CountdownView or construction throws ClassCastException.
     */
    private CountdownView countdownView = (CountdownView) fragments[2];

    /**
     * Set when step 1 is submitted and reused by verifyCode and resendCode, so it stays null until
     * the user passes step 1.
     */
    private String cellphone;
    /**
     * Tells the shared resultCallback whether a result belongs to a resend or to a step
     * submission, since both use the same callback.
     */
    private boolean resendRequested;
    /**
     * Lets the first canResend call return true before any countdown exists.
     */
    private boolean firstCall;
    private CountdownTimer countdown;
    private CountdownTimer.OnCountdownListener countdownListener = new CountdownTimer.OnCountdownListener() {

        @Override
        public void onTick(final int secondsRemain) {
            // Timer callbacks are posted through handler so that the fragment view is updated on
            // the thread that created the activity.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    countdownView.update(secondsRemain);
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // When the timer ends, the display is reset to the full 60 seconds instead of
                    // showing 0.
                    countdownView.update(60);
                }
            });
        }

        @Override
        public void onReset() {

        }
    };

    private ResultCallback resultCallback = new ResultCallback() {
        @Override
        public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
            // Skips work early for a finishing activity; the same check is repeated inside the
            // Runnable because the activity can finish between posting and running.
            if (isFinishing()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    if (isActivityDestroyed()) {
                        return;
                    }

                    dismissProgressDialog();

                    if (!result.isError) {
                        // A successful resend only restarts the countdown; the step and fragment
                        // stay unchanged.
                        if (resendRequested) {
                            resendRequested = false;
                            countdown = new CountdownTimer(60,
                                    countdownListener);
                            countdown.start();
                        } else {
                            // The countdown is cancelled when leaving step 1 or 2, so an old timer
                            // never keeps ticking into a new one.
                            int oldStep = titleBar.getCurrentStep();
                            // 停止倒计时
                            if ((oldStep == 2 || oldStep == 1)
                                    && countdown != null) {
                                countdown.cancel();
                            }

                            titleBar.nextStep();

                            int nextStep = titleBar.getCurrentStep();
                            // Starts a timer only when the step really advanced and landed on 2.
                            // For example, 1 to 2 after submitting the number starts a 60-second
                            // countdown.
                            if (oldStep != nextStep
                                    && titleBar.getCurrentStep() == 2) {
                                // 启动倒计时
                                countdown = new CountdownTimer(60,
                                        countdownListener);
                                countdown.start();
                            }

                            // Uses oldStep + 1 rather than the title bar step, so after step 2
                            // this shows fragments[3], the success screen, even though the
                            // three-step title bar does not go past 2.
                            ValidationFragment dest = fragments[oldStep + 1];
                            showFragment(dest, Direction.FORWARDS);
                            updateTitleButtons();

                            // True only when nextStep left the step unchanged at index 2, meaning
                            // the code was verified. After that, onConfirm and onBackPressed treat
                            // the flow as finished and the left title items are hidden.
                            if (oldStep == titleBar.getCurrentStep()
                                    && oldStep == (fragments.length - 2)) {
                                lastStepReached = true;
                                titleBar.hideAllLeftItems();
                            }
                        }

                    } else {
                        // Cleared on failure too, so that a later step result is not mistaken for
                        // a resend.
                        resendRequested = false;
                        showError(result.errorCode);
                    }
                }

                private void showError(int errorCode) {
                    // The dialog callback comes from the fragment for the step where the error
                    // occurred, so that fragment decides what happens after the dialog.
                    int step = titleBar.getCurrentStep();
                    if (errorCode == ErrorCodes.CELLPHONE_USED) {// 已经被使用
                        MessageDialogs.showMessage(ModifyCellphoneActivity.this,
                                R.string.err_cellphone_used,
                                fragments[step].getDialogCallback());
                    } else if (errorCode == ErrorCodes.CELLPHONE_USED_NOT_ACTIVATED) {// 已被使用但是未激活
                        MessageDialogs.showMessage(ModifyCellphoneActivity.this,
                                R.string.error_cellphone_used_but_not_activated,
                                fragments[step].getDialogCallback());
                    } else if (ErrorCodes.PASSWORD_ERROR == errorCode) {// 密码错误
                        MessageDialogs.showMessage(ModifyCellphoneActivity.this, R.string.error_password_error, fragments[step].getDialogCallback());
                    } else {
                        MessageDialogs.showMessage(ModifyCellphoneActivity.this,
                                new ErrorHandler().getErrorMessage(
                                        ModifyCellphoneActivity.this,
                                        errorCode), fragments[step].getDialogCallback());
                    }
                }
            });
        }
    };

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_cellphone);

        initTitleBar();
        goToStep(0, Direction.FORWARDS);
    }

    @Override
    protected void onDestroy() {
        if (countdown != null) {
            countdown.cancel();
        }
        super.onDestroy();
    }

    private void initTitleBar() {
        // The title bar is built with 3 steps for the four fragments: cancel on the left and next
        // on the right.
        titleBar = TitleBar.createTitleWithCenter(this, true, 3, R.id.title_container, R.string.modify_cellphone_account, this, TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class, R.string.title_next);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                // On the first step the left button closes the activity; on later steps it moves
                // back one screen.
                if (titleBar.getCurrentStep() == 0) {
                    finish();
                } else {
                    goBack();
                    updateTitleButtons();
                }
                break;

            case R.id.view_title_right:
                onConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Only the labels that change are set. Step 2 leaves the left label as "previous", and going
     * back to 1 restores "next" on the right.
     */
    private void updateTitleButtons() {
        switch (titleBar.getCurrentStep()) {
            case 0:
                titleBar.setLeftTextResource(0, R.string.title_cancel);
                break;
            case 1:
                titleBar.setLeftTextResource(0, R.string.title_previous);
                titleBar.setRightTextResource(0, R.string.title_next);
                break;
            case 2:
                titleBar.setRightTextResource(0, R.string.title_finish);
                break;
            default:
                break;
        }
    }

    private boolean isCurrentValid() {
        return fragments[titleBar.getCurrentStep()].validate();
    }

    /**
     * Sends the current step's input to the matching service call. The outcome arrives later
     * through callback, and onConfirm ignores the returned value.
     */
    private boolean submit(ResultCallback callback) {
        int oldStep = titleBar.getCurrentStep();
        switch (oldStep) {
            // 检查密码
            case 0:
                CellphoneService.verifyPassword(fragments[oldStep].getInput(),
                        callback);
                break;

            // 提交手机号
            case 1:
                // The number is saved before the request, so step 2 and resends use exactly what
                // was submitted here.
                cellphone = fragments[oldStep].getInput();
                CellphoneService.submitCellphone(cellphone,
                        callback);
                break;

            // 校验证码
            case 2:
                CellphoneService.verifyCode(cellphone,
                        fragments[oldStep].getInput(), callback);
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * The fragment manager is fetched on first use and cached.
     */
    private void showFragment(Fragment fragment, Direction direction) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (direction == Direction.FORWARDS) {
            transaction.setCustomAnimations(R.anim.slide_right_in,
                    R.anim.slide_left_out);
        } else {
            transaction.setCustomAnimations(R.anim.slide_left_in,
                    R.anim.slide_right_out);
        }
        // replace keeps only one step fragment in the container at a time.
        transaction.replace(R.id.rl_fragment_container, fragment);

        FragmentUtils.commit(transaction);
    }

    /**
     * 跳转到某一步
     */
    public void goToStep(int step, Direction direction) {
        Fragment current = fragments[step];
        showFragment(current, direction);
        titleBar.setCurrentStep(step);
    }

    /**
     * 进入下一步或者完成
     */
    public void onConfirm() {
        // Ignores taps once verification has finished or when on the last fragment index, so the
        // success screen cannot be submitted.
        if (!lastStepReached && titleBar.getCurrentStep() < (fragments.length - 1)) {
            if (isCurrentValid()) {
                // Step 2 shows a "validating" message; steps 0 and 1 show "submitting". The
                // progress dialog is dismissed in resultCallback.
                if (titleBar.getCurrentStep() == 2) {
                    showProgressDialogRes(null, R.string.validating);
                } else {
                    showProgressDialogRes(null, R.string.submitting);
                }
                submit(resultCallback);
            }
        }
    }

    @Override
    public void onBackPressed() {
        int oldStep = titleBar.getCurrentStep();
        // After success, or on the first step, back closes the activity normally; otherwise it
        // steps back one screen.
        if (lastStepReached || oldStep == 0) {
            super.onBackPressed();
        } else {
            goBack();
            updateTitleButtons();
        }
    }

    /**
     * 回退到上一步
     */
    public void goBack() {
        int step = titleBar.getCurrentStep();
        // Does nothing on step 0, so the title bar step never goes below zero.
        if (step > 0) {
            showFragment(fragments[step - 1], Direction.BACKWARDS);
            titleBar.previousStep();
        }
    }

    /**
     * 重新发送验证码
     */
    @Override
    public void onResend() {
        // The flag must be set before the request so that resultCallback sees it when the result
        // arrives.
        resendRequested = true;
        CellphoneService.resendCode(cellphone, resultCallback);
    }

    /**
     * 手机号码的接口方法
     */
    @Override
    public Object getCellphone() {
        return cellphone;
    }

    @Override
    public boolean canResend() {
        // The first call always allows a resend. Later calls allow it only once a countdown exists
        // and has finished.
        if (!firstCall) {
            firstCall = true;
            return true;
        } else {
            return countdown == null ? false : countdown.isFinished();
        }
    }

    @Override
    public int getResendSeconds() {
        // A remaining value of 0 or less is reported as 60, matching the reset value shown in
        // onFinish.
        int c = countdown.getRemainingSeconds();
        if (c <= 0) {
            return 60;
        }
        return c;
    }

    /**
     * Implemented by the code-entry fragment to show the remaining seconds before a resend is
     * allowed.
     */
    public static interface CountdownView {
        void update(int seconds);
    }

}
