/*
 * Composes and sends one mass SMS to the customers chosen on an earlier screen. Intent extras
 * supply the labels, customer type, counts, remaining balance, characters per SMS, signature and
 * excluded ids. Two later sources can replace these: a one-shot broadcast can replace the count,
 * labels and type, and the review screen's result replaces the exclusions, balance and count. A
 * send runs canSubmit, then setupPictureLayout (a server forbidden-word check), then
 * confirmSmsCount (a balance check and confirm dialog), then submitForm, and ends in
 * onFormDataReady, which posts the message and shows the outcome. The annotations mark fields for
 * the form data object and its validation.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.annotation.Backup;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.annotation.FormField;
import com.garsadex.pocket.common.annotation.Validate;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.validator.Validator;
import com.garsadex.pocket.common.vo.form.SmsFormVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.customer.net.SmsCustmCount;
import com.garsadex.pocket.customer.net.SmsSendResult;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseSubmitActivity;
import com.garsadex.pocket.uin.widget.FormEditText;
import com.garsadex.pocket.uin.widget.FormTips;
import com.garsadex.pocket.uin.widget.RightTextBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.TipsBar;
import com.garsadex.pocket.utils.ClipboardUtils;

import java.util.ArrayList;
import java.util.List;

@FormEntity(value = SmsFormVo.class)
public class CustmMassTextingActivity extends BaseSubmitActivity implements TextWatcher {
    /**
     * Read back as formData.labelDoc in onFormDataReady.
     */
    @FormField(isValue = true, order = 1)
    private CustomerLabelDoc labelDoc;

    @FormField(isValue = true, order = 2)
    private int custmType;

    /**
     * The pattern matches exactly "0" or a minus sign followed by digits; the message ties it to a
     * zero customer count.
     */
    @Validate(regex = "(0|\\-\\d+)", message = R.string.validate_custm_count_cannot_be_0, direction = Validator.Validation.Direction.NEGATIVE, useToString = true, order = 2)
    private SmsCustmCount custmCount;

    private TipsBar balanceTipsBar;

    public TextImageNormalForm customerForm;

    @Backup
    @FormField(order = 3, viewType = 1)
    @Validate(regex = "(.|\\s){8,}", message = R.string.validate_enter_texting_msg, valueType = 1, order = 1)
    public FormEditText messageInput;

    /**
     * The SMS balance. It defaults to 0 when the extra is missing, and a review result replaces
     * it.
     */
    private long remainingCount;

    private RightTextBar wordCountBar;

    String countLabel;

    private FormTips wordCountTips;

    /**
     * Characters per SMS, default 50. It is used to split the message into SMS and to cap the
     * input at five times its value.
     */
    private int eachSmsLength;

    /**
     * The signature length is added to the message length when SMS are counted.
     */
    private String smsSign;

    /**
     * Left null when the extra is missing. It is passed both to the send call and to the review
     * screen.
     */
    private ArrayList<Long> excludedCustmIds;

    private CustmCountLoadReceiver countReceiver;

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);

        labelDoc = (CustomerLabelDoc) intent.getSerializableExtra("extra_custm_label_doc");

        custmCount = (SmsCustmCount) intent.getParcelableExtra("extra_custm_count");
        custmType = intent.getIntExtra("extra_custm_type", 1);

        remainingCount = intent.getLongExtra("extra_sms_remaining_count", 0);
        eachSmsLength = intent.getIntExtra("extra_each_sms_len", 50);
        smsSign = intent.getStringExtra("extra_sms_sign");
        // An empty sign keeps the length sum in canSubmit from failing on null.
        if (smsSign == null) {
            smsSign = "";
        }
        excludedCustmIds = (ArrayList<Long>) intent.getSerializableExtra("extra_custms_excluded");

        return intent;
    }

    @Override
    protected void onFormDataReady(Object dataObject) {
        final SmsFormVo formData = (SmsFormVo) dataObject;

        showLoading(R.string.sending);
        // Sends the form's content and label doc, together with the current custmType and
        // exclusions. The final true is passed through to the service.
        CustomerService.sendMassTexting(formData.content, formData.labelDoc, custmType, excludedCustmIds, new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }

                        dismissLoadingDialog();
                        if (result.isError) {
                            new ErrorHandler().showError(CustmMassTextingActivity.this, result.errorCode);
                        } else {
                            // The cast assumes a successful result always carries an
                            // SmsSendResult. Failures are checked in order: insufficient balance
                            // (needed and remaining counts), then forbidden words joined with a
                            // comma, then a generic message.
                            SmsSendResult resultCode = (SmsSendResult) result.data;
                            if (!resultCode.isSuccess()) {
                                if (resultCode.isSmsInsufficient()) {
                                    MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(CustmMassTextingActivity.this, MoaAlertDialog.ButtonMode.ONE);
                                    String promptMsg = getString(R.string.mass_texting_sms_not_sufficient_error, resultCode.needCount, resultCode.remainCount);
                                    builder.setMessage(promptMsg);
                                    builder.show();
                                } else if (resultCode.hasForbiddenWords()) {
                                    MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(CustmMassTextingActivity.this, MoaAlertDialog.ButtonMode.ONE);
                                    String promptMsg = getString(R.string.mass_texting_sms_forbidden_words_detected, ClipboardUtils.join(resultCode.forbiddenWords, getString(R.string.comma)));
                                    builder.setMessage(promptMsg);
                                    builder.show();
                                } else {
                                    new ErrorHandler().showMessage(CustmMassTextingActivity.this, resultCode.getErrorMessage(CustmMassTextingActivity.this));
                                }
                            } else {
                                // On success, this opens a confirmation screen that leads back to
                                // CustomerListActivity and closes this one.
                                IntentLauncher.CommonNavigator.openPossitive(CustmMassTextingActivity.this, R.drawable.customer__sms_sent, getString(R.string.state_sent_successfully), getString(R.string.mass_texting_sms_sent_info), getResources().getColor(R.color.public_success_green), CustomerListActivity.class);
                                finish();
                            }
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    protected boolean canSubmit() {
        int msgLen = messageInput.getTextTrim().length();
        int realMsgLen = msgLen + smsSign.length();
        if (remainingCount < custmCount.customerNum) {
            MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE);
            String promptMsg = getString(R.string.mass_texting_sms_remaining_fewer_than_custms, remainingCount, custmCount.customerNum);
            builder.setMessage(promptMsg);
            builder.show();
        } else {
            setupPictureLayout();
        }

        return false;
    }

    /**
     * Checks the trimmed text, without the signature, against the server's forbidden words. The
     * loading dialog is dismissed in both branches. A non-empty word list shows the words and
     * stops; an empty or null list goes on to confirmSmsCount.
     */
    private void setupPictureLayout() {
        showLoading(R.string.sending);
        CustomerService2.checkForbiddenWords(messageInput.getTextTrim(), new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }

                        if (result.isError) {
                            dismissLoadingDialog();
                            new ErrorHandler().showError(CustmMassTextingActivity.this, result.errorCode);

                        } else {
                            dismissLoadingDialog();
                            @SuppressWarnings("unchecked")
                            List<String> forbiddenWords = (List<String>) result.list;
                            if (forbiddenWords != null && forbiddenWords.size() > 0) {
                                MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(CustmMassTextingActivity.this, MoaAlertDialog.ButtonMode.ONE);
                                String wordsText = ClipboardUtils.join(forbiddenWords, getString(R.string.comma));
                                String promptMsg = getString(R.string.mass_texting_sms_forbidden_words_detected, wordsText);

                                builder.setMessage(promptMsg);
                                builder.show();
                            } else {
                                //没有被屏蔽词汇,进入确认短信条数对话框
                                confirmSmsCount();
                            }
                        }
                    }
                });
            }
        }, true);

    }

    private void confirmSmsCount() {
        //根据短信正文长度计算出每人单条短信数目和总共短信条数
        int msgLen = messageInput.getTextTrim().length() + smsSign.length();
        // Uses the trimmed text plus the sign. For example, 120 characters at 50 per SMS gives
        // 3 messages per person, and with 30 receivers 90 are needed.
        int msgCount = (int) Math.ceil((double) msgLen / eachSmsLength);

        // This check uses receiverNum, while canSubmit compared against customerNum.
        if (remainingCount < msgCount * custmCount.receiverNum) {
            MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this, MoaAlertDialog.ButtonMode.ONE);
            String promptMsg = getString(R.string.mass_texting_sms_remaining_fewer_than_needed, remainingCount, msgCount * custmCount.receiverNum);
            builder.setMessage(promptMsg).show();
        } else {
            // Only the positive button of this dialog submits the form.
            MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
            builder.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitForm();
                }
            });

            // A message that fits in one SMS shows only the total; for example, exactly 50
            // characters at 50 per SMS gives 1 per person. A longer message also shows the count
            // per person.
            if (msgLen <= eachSmsLength) {
                String promptMsg = getString(R.string.mass_texting_sms_count_prompt_1, msgCount * custmCount.receiverNum);
                builder.setMessage(promptMsg);
            } else {
                String promptMsg = getString(R.string.mass_texting_sms_count_prompt_2, msgCount, msgCount * custmCount.receiverNum);
                builder.setMessage(promptMsg);
            }

            builder.show();
        }
    }

    @Override
    protected void onBackClicked() {
        // Asks before leaving. Only confirming exits texting through the navigator and closes the
        // screen; cancelForm does the same without asking.
        MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sure_to_abort_texting)).setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentLauncher.CustomerNavigator.exitTexting(CustmMassTextingActivity.this);
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void cancelForm() {
        IntentLauncher.CustomerNavigator.exitTexting(this);
        finish();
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
    protected Integer provideLayoutId() {
        return R.layout.activity_custm_texting;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.texting);
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class, R.string.title_send};
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // The views are looked up here, so setCustmCount must not run before customerForm is
        // assigned.
        balanceTipsBar = (TipsBar) findViewById(R.id.tb);
        customerForm = (TextImageNormalForm) findViewById(R.id.tinf_custm);
        messageInput = (FormEditText) findViewById(R.id.fet_msg);

        setCustmCount(custmCount);

        // Tapping the customer row opens the review screen in onClick.
        customerForm.setOnClickListener(this);

        wordCountBar = (RightTextBar) findViewById(R.id.rtb);

        messageInput.addTextChangedListener(this);

        wordCountTips = (FormTips) findViewById(R.id.ft_word_count_tips);
        wordCountTips.setTips(getString(R.string.texting_msg_tips, eachSmsLength) + "\n\n" + getString(R.string.texting_msg_forbidden_words_tips));

        // Caps the input at five SMS worth of characters, for example 250 at the default of 50.
        // The signature is not counted in this cap.
        messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(eachSmsLength * 5)});
    }

    @Override
    protected void initArgs() {
        super.initArgs();

        // Registered before the views exist. It is removed in finish(), in onDestroy() or by the
        // receiver itself after its first broadcast.
        registerCountReceiver();
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();

        // Shows the balance before initForm runs.
        updateBalanceTips();
        initForm();
    }

    private void updateBalanceTips() {
        // A missing count or more customers than the remaining balance shows the warning; equal
        // numbers, such as 30 and 30, show the normal balance tip.
        if (custmCount == null || custmCount.customerNum > remainingCount) {
            String smsLackTips = getString(R.string.mass_texting_balance_not_sufficient, remainingCount);
            balanceTipsBar.setTips(smsLackTips);
            balanceTipsBar.setBgColor(0xffef7510);
        } else {
            String remainingTips = getString(R.string.msg_balance_n_left, remainingCount);
            balanceTipsBar.setTips(remainingTips);
            balanceTipsBar.resetBgColor();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tinf_custm:
                // Request code 1 is the one onActivityResult routes to handleTakePhotoResult.
                IntentLauncher.CustomerNavigator.openCustmsSelectedReview(this, labelDoc, custmType, excludedCustmIds, 1);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Replaces the exclusions and the balance outright, so a missing balance extra resets it to 0.
     * The count is replaced only when one is present, then the tips are refreshed.
     */
    private void handleTakePhotoResult(Intent data) {
        //返回回来的数据就是修改列表后的最新数据
        excludedCustmIds = (ArrayList<Long>) data.getSerializableExtra("extra_custms_excluded");
        remainingCount = data.getLongExtra("extra_sms_remaining_count", 0);

        SmsCustmCount cachedCount = (SmsCustmCount) data.getParcelableExtra("extra_custm_count");
        if (cachedCount != null) {
            setCustmCount(cachedCount);
        }

        updateBalanceTips();
    }

    @Override
    public void finish() {
        // The receiver is released both here and in onDestroy. The helper nulls the field, so the
        // second call does nothing.
        super.finish();

        unregisterCountReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterCountReceiver();
        super.onDestroy();
    }

    private void registerCountReceiver() {
        // The null check keeps the receiver from being registered twice.
        if (countReceiver == null) {
            countReceiver = new CustmCountLoadReceiver();
            IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_CUSTM_COUNT_LOADED);
            registerReceiver(countReceiver, filter);
        }
    }

    private void unregisterCountReceiver() {
        if (countReceiver != null) {
            unregisterReceiver(countReceiver);
            countReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, and only request 1 is acted on.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1://过滤客户页面返回结果
                    handleTakePhotoResult(data);
                    break;
                default:
                    //do nothing...
                    break;
            }
        }
    }

    @Override
    protected boolean isKeyboardListening() {
        return true;
    }

    /**
     * The bar height, read from resources the first time the keyboard shows and then reused.
     */
    private Integer wordCountBarHeight;

    @Override
    protected void onKeyboardShown() {
        super.onKeyboardShown();

        wordCountBar.setVisibility(View.VISIBLE);

        // Reserves space at the bottom of the input equal to the word count bar's height while the
        // bar is visible.
        messageInput.setBottomSpace(wordCountBarHeight == null ? wordCountBarHeight = getResources().getDimensionPixelSize(R.dimen.mass_texting_word_count_bar_height) : wordCountBarHeight);
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();

        // INVISIBLE hides the bar but keeps its layout space; the bottom space of the input is
        // reset to 0.
        wordCountBar.setVisibility(View.INVISIBLE);

        messageInput.setBottomSpace(0);
    }

    private void setCustmCount(SmsCustmCount custmCount) {
        this.custmCount = custmCount;

        // A null count is shown as 0 followed by the unit text.
        customerForm.setValue((custmCount != null ? custmCount.customerNum : 0) + getString(R.string.unit_wei));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts the trimmed characters only, without the signature. The label is fetched once and
        // cached in countLabel.
        wordCountBar.setText((countLabel != null ? countLabel : (countLabel = getString(R.string.count_of_words))) + " " + s.toString().trim().length());
    }

    /**
     * Handles only the first matching broadcast, because it unregisters itself at once. The type
     * keeps its current value when the extra is missing, while labelDoc and the count take
     * whatever the intent holds, including null.
     */
    public class CustmCountLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_CUSTM_COUNT_LOADED.equals(action)) {
                unregisterCountReceiver();

                SmsCustmCount cachedCount = (SmsCustmCount) intent.getParcelableExtra(BroadcastActions.EXTRA_MASS_TEXTING_CUSTM_COUNT);
                custmType = intent.getIntExtra(BroadcastActions.EXTRA_MASS_TEXTING_CUSTM_TYPE, custmType);
                labelDoc = (CustomerLabelDoc) intent.getSerializableExtra(BroadcastActions.EXTRA_MASS_TEXTING_CUSTM_LABEL_DOC);
                setCustmCount(cachedCount);
                updateBalanceTips();
            }
        }
    }
}
