/*
 * Gate screen shown before mass texting: when its empty state is set up it asks
 * CustomerService2.checkSmsPrerequisite and routes by the returned status. Status 1 opens the
 * mass-texting filter screen with the response and status 3 opens a hint about applying; both then
 * finish. Status 2 and status 4 fetch the admin contact in a background task through executeTask
 * and runBackgroundTask, then onTaskResult builds a hint naming the admin with a chat link and
 * finishes. Containers are hidden while a request or task runs and shown again when its result
 * arrives.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.common.HintActivity;

/**
 * 检查是否可以发送短信
 *
 */
public class MassTextingEmptyCheckActivity extends BaseActivity {

    private static int counter = 0;

    /**
     * TASK_INIT_DATA is the only task id; the type chooses which hint onTaskResult builds, while
     * both types run the same background fetch.
     */
    private static final int TASK_INIT_DATA = 1;
    private static final int TASK_INIT_DATA_TYPE_FETCH_CONTACT = 1;
    private static final int TASK_INIT_DATA_TYPE_MESSAGE_INSUFFICIENT_HINT = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mass_texting_empty_check;
    }

    @Override
    protected String getLogTag() {
        return "MassTextingEmptyCheckActivity";
    }

    /**
     * The loading dialog's layout and the containers stay hidden until the prerequisite result
     * arrives.
     */
    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        loadingDialog.hideLayout();

        hideContainers();

        CustomerService2.checkSmsPrerequisite(new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results after the screen is finishing or destroyed are dropped before
                        // any view is touched.
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }

                        showContainers();
                        // On error only the retry view is shown and nothing is routed.
                        if (result.isError) {
                            setRetryViewVisible(true);
                        } else {
                            DomainSmsPrerequisiteRsp rsp = (DomainSmsPrerequisiteRsp) result.data;
                            handlePrerequisite(rsp);
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * Statuses other than 1 to 4 leave this screen open with its containers showing.
     */
    private void handlePrerequisite(DomainSmsPrerequisiteRsp rsp) {
        switch (rsp.status) {
            case 1:
                IntentLauncher.CustomerNavigator.openFilterMassTexting(this,rsp);
                finish();
                break;
            case 2:
                initViews();
                break;
            case 3:
                IntentLauncher.CustomerNavigator.openUnModifyHint(this,
                                                                  getString(R.string.mass_texting),
                                                                  getString(R.string.apply_for_mass_texting),
                                                                  R.string.apply_for_mass_texting_hint);
                finish();
                break;
            //短信不足
            case 4:
                showExtendHint();
                break;
        }
    }

    private void initViews() {
        executeTask(TASK_INIT_DATA, TASK_INIT_DATA_TYPE_FETCH_CONTACT);
    }

    private void showExtendHint() {
        executeTask(TASK_INIT_DATA, TASK_INIT_DATA_TYPE_MESSAGE_INSUFFICIENT_HINT);
    }

    /**
     * For either type a Contact result leads to a hint screen and then finish; any other result,
     * null included, shows a load-failure toast, finishes and logs the value.
     */
    @Override
    protected void onTaskResult(int taskId, int type, Object result) {

        showContainers();
        switch (taskId) {
            case TASK_INIT_DATA:
                if (type == TASK_INIT_DATA_TYPE_FETCH_CONTACT) {
                    if (result instanceof Contact) {
                        Contact contact = (Contact) result;
                        String prefix = getString(R.string.mass_texting_buy_suggestion_1) + " ";
                        String colleagueName = contact.name;
                        String information = getString(R.string.mass_texting_buy_suggestion_2);
                        String follows = getString(R.string.mass_texting_buy_suggestion_3);
                        String highlight = colleagueName + information;
                        // msg is prefix + highlight + follows, so the two lengths passed next mark
                        // the highlight part: it starts at index prefix.length() and runs
                        // highlight.length() characters, e.g. a 5-character prefix and an
                        // 8-character highlight cover indexes 5 to 12.
                        String msg = prefix + highlight + follows;
                        // The contact goes in as the hint's data and ChatHintCallback opens a chat
                        // with it when the link is tapped.
                        IntentLauncher.CommonNavigator.openHint(this,
                                                                getString(R.string.mass_texting),
                                                                getString(R.string.mass_texting_not_buy_hint),
                                                                msg,
                                                                prefix.length(),
                                                                highlight.length(),
                                                                new ChatHintCallback(),
                                                                contact);
                        finish();
                    } else {
                        showCenterToastRes(R.string.fail_to_load_admin);
                        finish();
                        logMessage("result not Contact  " + result);
                    }
                    //短信不足提示
                } else if (type == TASK_INIT_DATA_TYPE_MESSAGE_INSUFFICIENT_HINT) {
                    if (result instanceof Contact) {
                        Contact contact = (Contact) result;
                        // Same layout as the other branch, but with the extend suggestion strings
                        // and the insufficient-SMS title hint.
                        String prefix = getString(R.string.mass_texting_extend_suggestion_1) + " ";
                        String colleagueName = contact.name;
                        String information = getString(R.string.mass_texting_extend_suggestion_2);
                        String follows = getString(R.string.mass_texting_extend_suggestion_3);
                        String highlight = colleagueName + information;
                        String msg = prefix + highlight + follows;
                        IntentLauncher.CommonNavigator.openHint(this,
                                                                getString(R.string.mass_texting),
                                                                getString(R.string.mass_texting_sms_not_sufficient_hint),
                                                                msg,
                                                                prefix.length(),
                                                                highlight.length(),
                                                                new ChatHintCallback(),
                                                                contact);
                        finish();
                    } else {
                        showCenterToastRes(R.string.fail_to_load_admin);
                        finish();
                        logMessage("result not Contact  " + result);
                    }
                }
                break;
        }
    }

    @Override
    protected Object runBackgroundTask(int taskId, int type, Object... params) {
        switch (taskId) {
            case TASK_INIT_DATA:
                return ContactService.getAdminContact();
        }
        return null;
    }

    @Override
    protected void onTaskStart(int taskId, int type) {
        // Containers stay hidden while the background task runs; onTaskResult shows them again.
        hideContainers();
    }


    @Override
    public void finish() {
        super.finish();
        // Closes with no transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Static, so it holds no reference to this activity, which has finished by the time the link
     * is tapped. It casts the hint's data to Contact and starts a chat with the clear-top flag.
     */
    public static class ChatHintCallback implements HintActivity.OnLinkClickListener {
        @Override
        public void onHintAction(HintActivity activity, Object data) {
            new ChatLauncher().startContactChat(activity,
                                                (Contact) data,
                                                new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
        }
    }


}
