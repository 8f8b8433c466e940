/*
 * Walks an administrator through marking a person as on leave, optionally choosing someone to take
 * over their work first. When the intent asks for a handover, the screen starts on
 * HandOverFragment. The chosen contacts arrive through onNewIntent into the handOverContacts list
 * that the fragment shares with the activity. The right title button then pushes that fragment
 * onto fragmentStack and swaps in ConfirmFragment. Without a handover, the confirm step is shown
 * directly. Confirming sets the person's status to LEAVE, sends it through ContactNetService,
 * stores the new version locally and returns to PersonDetailActivity, restoring the old status
 * when the request fails or the screen has gone.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.fragment.ConfirmFragment;
import com.garsadex.pocket.roster.fragment.HandOverFragment;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.net.ContactResponse;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MessageDialogs;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class AdminSetLeaveActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * The fragment on screen. The title button handlers branch on its type, so it must change
     * along with every transaction.
     */
    private Fragment currentFragment;
    private TitleBar titleBar;

    /**
     * Title resources are chosen in readIntentExtras and used once by initTitleBar; later steps
     * set the titles directly.
     */
    private int leftTitleRes;
    private int rightTitleRes;
    private int titleRes;

    // Intent extras
    private boolean needHandover;
    private Contact personToLeave;

    /**
     * Holds only the HandOverFragment pushed when moving to the confirm step, so its size here is
     * 0 or 1.
     */
    private Stack<Fragment> fragmentStack;

    /**
     * Created only in the handover case and shared by reference with HandOverFragment, so
     * onNewIntent can refill it in place. It stays null otherwise.
     */
    private List<Contact> handOverContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_set_leave);

        fragmentStack = new Stack<Fragment>();

        // readIntentExtras must run before initTitleBar, which reads the title resources it sets.
        readIntentExtras();
        initTitleBar();
        showInitialFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Results from the selection screen come back as a new intent to this running activity,
        // not through onActivityResult.
        boolean hasChosen = intent.getIntExtra(
                "has_choose_type", 0) == 1;

        if (hasChosen) {
            List<Contact> contacts = MoaApplication.getInstance().getContactSelection().getSelectedContacts();
            int tag = intent
                    .getIntExtra("extension_tag", -1);

            // Tag 15 marks a handover pick. The list is replaced, not merged, and the global
            // selection is cleared so it does not carry into the next pick.
            if (tag == 15) {
                handOverContacts.clear();
                handOverContacts.addAll(contacts);
                ((HandOverFragment) currentFragment).refresh();

                MoaApplication.getInstance().getContactSelection().clear();
            }
        }
    }

    private void initTitleBar() {
        // init title bar
        titleBar = TitleBar.createTitleWithListener(this, titleRes, this,
                TextView.class, leftTitleRes, TitleBar.separatorMarker,
                TextView.class, rightTitleRes);
    }

    /**
     * Builds the first step from needHandover. The handover fragment gets the shared list and the
     * person before the transaction is committed.
     */
    private void showInitialFragment() {
        if (needHandover) {
            currentFragment = new HandOverFragment();
            handOverContacts = new ArrayList<Contact>();
            ((HandOverFragment) currentFragment).setHandOverContacts(handOverContacts);
            ((HandOverFragment) currentFragment).setPersonToLeave(personToLeave);
        } else {
            currentFragment = createConfirmFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl_frag_container, currentFragment);
        FragmentUtils.commit(transaction);
    }

    private void readIntentExtras() {
        // read intent extras
        Intent intent = getIntent();
        // needHandover stays false when there is no intent.
        if (intent != null) {

            needHandover = intent.getBooleanExtra(
                    "extra_need_to_handover", false);

            personToLeave = intent.getParcelableExtra("extra_person_to_leave");
            // finish only schedules closing, so onCreate still goes on to build the title bar and
            // the fragment.
            if (personToLeave == null) {
                finish();
                return; // NPE
            }
        }

        if (needHandover) {
            titleRes = R.string.title_select_handover_men;
            rightTitleRes = R.string.title_next;
        } else {
            titleRes = R.string.set_leave;
            rightTitleRes = R.string.title_finish;
        }
        leftTitleRes = R.string.title_cancel;
    }

    @Override
    public void onBackPressed() {
        // The stack is popped before super, which reverses the fragment back stack entry added
        // with the confirm step. This keeps the titles and currentFragment in step with the
        // visible fragment.
        backToPreviousFragment();
        super.onBackPressed();
    }

    private void backToPreviousFragment() {
        if (fragmentStack.size() > 0) {
            currentFragment = fragmentStack.pop();

            // The titles go back to the handover step's set, since that is the only fragment ever
            // pushed.
            titleBar.setCenterTextResource(R.string.title_select_handover_men);
            titleBar.setLeftTextResource(0, R.string.title_cancel);
            titleBar.setRightTextResource(0, R.string.title_next);
        }
    }

    private Fragment createConfirmFragment() {
        ConfirmFragment fragment = new ConfirmFragment();
        fragment.setContext(this);
        // Type 27 is passed to ConfirmFragment unchanged.
        fragment.setType(27);
        fragment.setMessage(R.string.set_leave_confirm_msg);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.view_title_left:
            handleLeftClick();
            break;
        case R.id.view_title_right:
            handleRightClick();
        default:
            break;
        }
    }

    private void handleLeftClick() {
        if (currentFragment instanceof HandOverFragment) {
            finish();
        } else if (currentFragment instanceof ConfirmFragment) {
            // go back to the handover fragment if there is one
            if (needHandover) {
                // Both the visible transaction and the local stack are popped, as onBackPressed
                // does.
                getSupportFragmentManager().popBackStack();

                backToPreviousFragment();
            } else {
                finish();
            }
        }
    }

    private void handleRightClick() {
        if (currentFragment instanceof HandOverFragment) {
            if (!checkHandOverSelected()) {
                return;
            } else {
                // The handover fragment is kept so that Back or the previous button can restore it
                // as currentFragment.
                fragmentStack.push(currentFragment);
                currentFragment = createConfirmFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager
                        .beginTransaction();

                // The first two animations play on the forward replace; the last two play when the
                // back stack entry is popped.
                transaction.setCustomAnimations(R.anim.slide_right_in,
                        R.anim.slide_left_out, R.anim.slide_left_in,
                        R.anim.slide_right_out);
                transaction.replace(R.id.fl_frag_container, currentFragment);
                // This back stack entry is what lets Back and the left button return to the
                // handover fragment.
                transaction.addToBackStack(null);
                FragmentUtils.commit(transaction);

                titleBar.setCenterTextResource(R.string.set_leave);
                titleBar.setLeftTextResource(0, R.string.title_previous);
                titleBar.setRightTextResource(0, R.string.title_finish);
            }
        } else if (currentFragment instanceof ConfirmFragment) {

            // 确认提交
            submitLeave();
        }
    }

    /**
     * Continuing needs at least one handover contact; otherwise a message is shown and false is
     * returned.
     */
    private boolean checkHandOverSelected() {
        boolean result = false;
        if (handOverContacts != null && handOverContacts.size() > 0) {
            result = true;
        } else {
            MessageDialogs.showMessage(this, R.string.please_select_handover_men);
        }
        return result;
    }

    private void submitLeave() {
        // Nothing is sent until ConfirmFragment reports that the user has confirmed.
        boolean checkResult = ((ConfirmFragment) currentFragment).isConfirmed();
        if (!checkResult) {
            return;
        }

        showLoading(R.string.setting_now);

        // The previous status is kept so that every failure or early-exit branch can restore the
        // in-memory object. The status is changed before the request so the contact sent carries
        // LEAVE.
        final WorkStatus originalStatus = WorkStatus.valueOf(personToLeave.workStatus.name());
        personToLeave.workStatus = WorkStatus.LEAVE;
        try {
            PB_PersonContral personControl = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
            personControl.status = true;

            // handover when need
            long newSuperiorId = 0;
            // Only the first chosen contact becomes the new superior; 0 is sent when no handover
            // is needed.
            if (needHandover) {
                newSuperiorId = handOverContacts.get(0).serverId;
            }

            ContactNetService.updateWorkStatus(personToLeave, newSuperiorId,
                    personControl, new ResultCallback() {

                        @Override
                        public <T> void onResult(final CallbackResult<T> result) {
                            //当退出流程时的处理
                            if((isFinishing() || isActivityDestroyed()) && result.isError){
                                //切换状态为设置之前的状态
                                personToLeave.workStatus = originalStatus;
                                return;
                            }

                            // On success the version from the response is copied and the local
                            // database is updated, even if the screen is already closing.
                            if(!result.isError && result.list != null
                                    && result.list.size() > 0) {
                                //update version
                                ContactResponse cr = (ContactResponse)result.list.get(0);
                                personToLeave.version = cr.version;

                                //update data in local database
                                ContactService.updateContact(personToLeave);
                            }

                            //当退出流程时的处理2，因为进行网络操作，需要等待，所以回来时可能已经不在当前页面
                            if(isFinishing() || isActivityDestroyed()){
                                //切换状态为设置之前的状态
                                personToLeave.workStatus = originalStatus;
                                // On this closing path the database update above has already run;
                                // only the in-memory status is put back before returning.
                                return;
                            }

                            // Dismissing the dialog, showing errors and navigating all run on the
                            // UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoadingDialog();
                                    if (result.isError) {

                                        new ErrorHandler().showError(AdminSetLeaveActivity.this,result.errorCode);
                                        //切换状态为设置之前的状态
                                        personToLeave.workStatus = originalStatus;
                                    } else {

                                        DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
                                        //退出详情页
                                        // 回到详情页面
                                        Intent intent = new Intent(AdminSetLeaveActivity.this,PersonDetailActivity.class);
                                        // CLEAR_TOP with SINGLE_TOP brings an existing
                                        // PersonDetailActivity in the task forward with the
                                        // updated contact and the set-leave flag, instead of
                                        // stacking a new one. This screen then finishes.
                                        intent.putExtra("extra_set_leave",true);
                                        intent.putExtra("contact",personToLeave);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });
                        }
                    });

        } catch (Exception e) {
            // Exceptions from building or sending the request are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
