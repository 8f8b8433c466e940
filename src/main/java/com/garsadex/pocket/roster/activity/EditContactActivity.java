/*
 * Shows one contact's fields and sends each field to its own setting screen, then takes the
 * updated Contact back. onCreate reads the Contact parcel from the intent, binds and fills the
 * form rows, then loads a domain setting (from the session, or else from stored configuration).
 * That setting's person-data details hide some standard rows and add custom privacy rows. Each
 * setting screen is started for a result with a fixed request code. onActivityResult swaps in the
 * returned contact, and codes of 10000 plus an index update the custom rows. Back returns the
 * current contact as the RESULT_OK result, and a confirmed delete returns null instead.
 */
package com.garsadex.pocket.roster.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.mine.activity.AddressSetting;
import com.garsadex.pocket.mine.activity.ComSelectSetting;
import com.garsadex.pocket.mine.activity.DeptAndPostionSetting;
import com.garsadex.pocket.mine.activity.EmailSetting;
import com.garsadex.pocket.mine.activity.ItemPrivacyInfo;
import com.garsadex.pocket.mine.activity.JobNumberSetting;
import com.garsadex.pocket.mine.activity.NameSetting;
import com.garsadex.pocket.protobuf.PB_PersonDataStatusDetail;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.EmailType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.PrivacyHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A single click listener serves every row, the delete button and the title bar, and it tells them
 * apart by view id in onClick.
 */
public class EditContactActivity extends BaseFragmentActivity implements View.OnClickListener {


    private TitleBar titleBar;
    /**
     * 姓名
     */
    private TextImageNormalForm nameForm;
    /**
     * 性别
     */
    private TextImageNormalForm sexForm;
    /**
     * 部门
     */
    private TextImageNormalForm departForm;
    /**
     * 通讯地址
     */
    private TextImageNormalForm addressForm;
    /**
     * 邮箱
     */
    private TextImageNormalForm mailForm;
    /**
     * 在职状态
     */
    private TextImageNormalForm workStatusForm;

    /**
     * 工号
     */
    private TextImageNormalForm jobNumberForm;

    private Button deleteButton;

    private View deleteLayout;

    /**
     * The contact being edited. Every setting screen receives it, and it is replaced whenever one
     * of those screens returns a contact.
     */
    private Contact contact;
    // 自定义项
    private LinearLayout baseAttributesLayout;
    /**
     * One row view for each custom privacy detail. Click handling and handlePrivacyResult both
     * pair privacyInfos.get(i) with privacyDetails.get(i), so the two lists must stay in the same
     * order.
     */
    private List<ItemPrivacyInfo> privacyInfos = new ArrayList<ItemPrivacyInfo>();
    /**
     * Custom details built by PrivacyHelper from personDataStatusDetails. They stay unset when the
     * domain setting has no details, because setupPrivacyItems does not run then.
     */
    private List<PB_PersonDataStatusDetail> privacyDetails;
    private PrivacyHelper privacyManager;
    /**
     * Filled by fetchPersonDataDetails. When it is parsed from stored configuration, it is kept
     * here and not written back to the session.
     */
    private DomainSetting domainSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        // The contact must be present before bindForms runs, because the title bar reads
        // contact.name.
        this.contact = getIntent().getParcelableExtra("contact");
        privacyManager = new PrivacyHelper();
        bindForms();

        // Runs after bindForms because hiding rows and adding custom rows both use the views that
        // bindForms looks up.
        loadPrivacyConfig();

    }

    /**
     * 加载隐私数据
     */
    private void loadPrivacyConfig() {
        personDataStatusDetails = fetchPersonDataDetails();
        // Rows are hidden and custom rows are added only when some details exist; otherwise every
        // standard row keeps its layout visibility.
        if (CollectionUtils.isNotEmpty(personDataStatusDetails)) {
            setupPrivacyItems();
        }
    }

    /**
     * The full detail list from the domain setting, read by hideHiddenFields and
     * setupPrivacyItems.
     */
    private List<PB_PersonDataStatusDetail> personDataStatusDetails = null;

    /**
     * Prefers the session's domain setting. If that is null, it parses the stored DOMAIN_SETTING
     * configuration JSON with Gson. If neither source has details, it returns a new empty list,
     * which makes loadPrivacyConfig stop.
     */
    private List<PB_PersonDataStatusDetail> fetchPersonDataDetails() {
        List<PB_PersonDataStatusDetail> personDataStatusDetails = new ArrayList<PB_PersonDataStatusDetail>();
        domainSetting = SessionState.getInstance().domainSetting;

        // 若是为null，从本地数据库读取，若有，用本地的。
        if (domainSetting == null) {
            PersonalConfigure pc = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
            if (pc != null) {
                domainSetting = new Gson().fromJson(pc.configureJson, DomainSetting.class);
                if (domainSetting.personDataStatus != null && domainSetting.personDataStatus.details != null) {
                    personDataStatusDetails = domainSetting.personDataStatus.details;
                }
            }
        } else if (domainSetting.personDataStatus != null && domainSetting.personDataStatus.details != null) {
            personDataStatusDetails = domainSetting.personDataStatus.details;
        }
        return personDataStatusDetails;
    }

    /**
     * 填充自定义行
     */
    private void setupPrivacyItems() {
        // 先隐藏（默认不隐藏）
        hideHiddenFields();
        // The order of this list fixes index i, and i sets both the row position and the request
        // code 10000 + i.
        privacyDetails = privacyManager.buildCustomDetails(personDataStatusDetails);
        // Adds one row per custom detail to baseAttributesLayout and collects the row views into
        // privacyInfos. Clicking a row opens an edit dialog for that row.
        privacyManager.addPrivacyItems(this, contact, privacyDetails, baseAttributesLayout, privacyInfos, R.layout.item_privacy_info, true, new ItemPrivacyInfo.IClick() {

            @Override
            public void clickCallback(View ClickView) {
                for (int i = 0; i < privacyDetails.size(); i++) {
                    // The clicked view's tag is compared with each detail key, and the first match
                    // picks the row.
                    if (privacyDetails.get(i).key.equals(ClickView.getTag())) {
                        ItemPrivacyInfo itemPrivacyView = privacyInfos.get(i);
                        // The request code 10000 + i brings the edited text back through
                        // onActivityResult to handlePrivacyResult. For example, the third custom
                        // row (i = 2) uses 10002.
                        privacyManager.showEditDialog(EditContactActivity.this, itemPrivacyView.getPrivacyTxt(), getString(R.string.enter_text_hint, itemPrivacyView.getPrivacyTxt()), itemPrivacyView.getPrivacyContent(), 3, 100
                                , 2, 10000 + i, -1);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    public void bindForms() {
        // The title starts as an empty-label resource with a back image button, and the contact's
        // name replaces that label below when a contact exists.
        titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, new Object[]{ImageButton.class, R.drawable.new_back_btn});
        if (contact != null) {
            titleBar.setCenterLabel(contact.name);
        }
        mailForm = (TextImageNormalForm) findViewById(R.id.linear_mail_work);
        addressForm = (TextImageNormalForm) findViewById(R.id.linear_addr_work);
        sexForm = (TextImageNormalForm) findViewById(R.id.linear_sex);
        workStatusForm = (TextImageNormalForm) findViewById(R.id.linear_work_statue);
        nameForm = (TextImageNormalForm) findViewById(R.id.linear_name);
        departForm = (TextImageNormalForm) findViewById(R.id.linear_depart);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteLayout = findViewById(R.id.delete_layout);
        jobNumberForm = (TextImageNormalForm) findViewById(R.id.linear_jobnumber);
        baseAttributesLayout = (LinearLayout) findViewById(R.id.custom_base_attributes);
        // Every editable row, the delete button and the "more privacy" text are routed to this
        // activity's onClick.
        workStatusForm.setOnClickListener(this);
        addressForm.setOnClickListener(this);
        mailForm.setOnClickListener(this);
        sexForm.setOnClickListener(this);
        nameForm.setOnClickListener(this);
        departForm.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        jobNumberForm.setOnClickListener(this);
        findViewById(R.id.txt_more_privacy).setOnClickListener(this);
        // Filling runs at the end, after every field is bound, because fillFields writes to all of
        // them.
        fillFields();
    }

    /**
     * A standard row is hidden when its localized title string is in the hidden-title list, so the
     * match depends on the title text of the current locale. The work status row has no check here
     * and is never hidden by this method.
     */
    private void hideHiddenFields(){
        List<String> keyList = privacyManager.getHiddenTitles(personDataStatusDetails);

        if (CollectionUtils.isNotEmpty(keyList)) {
            if (keyList.contains(getResources().getString(R.string.name_title)))
                nameForm.setVisibility(View.GONE);
            if (keyList.contains(getResources().getString(R.string.sex_title)))
                sexForm.setVisibility(View.GONE);
            if (keyList.contains(getResources().getString(R.string.depart_title)))
                departForm.setVisibility(View.GONE);
            if (keyList.contains(getResources().getString(R.string.mail_title)))
                mailForm.setVisibility(View.GONE);
            if (keyList.contains(getResources().getString(R.string.address_title)))
                addressForm.setVisibility(View.GONE);
            if (keyList.contains(getResources().getString(R.string.jobnumber_title)))
                jobNumberForm.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // Back returns the contact as a RESULT_OK result instead of cancelling, so the caller
        // receives every edit made on this screen.
        finishWithContact(contact);
    }

    /**
     * Returns the given contact under "contact" with RESULT_OK and closes the screen. The delete
     * path passes null here to tell the caller that the contact is gone.
     */
    private void finishWithContact(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 填充数据
     */
    private void fillFields() {
        // Without a contact there is nothing to show, so the screen closes after a toast and sets
        // no result.
        if (this.contact == null) {
            showToastRes(R.string.data_error);
            finish();
        } else {
            nameForm.setValue(this.contact.getName());

            // Department and post are joined into one line. For example, "Sales" and "Manager"
            // give "Sales Manager"; a department of "/" gives just "Manager"; and "Sales" with no
            // post gives "Sales " with a trailing space.
            String depart = this.contact.getDepartment();
            String post = "";

            if (!TextUtils.isEmpty(depart) && !depart.equals("/"))
                post += depart + " ";

            if (!TextUtils.isEmpty(this.contact.getPost()))
                post += this.contact.getPost();

            departForm.setValue(post);
            Contact.ContactBlob contactBlob = this.contact.contactBlob;
            // With no blob the mail row is hidden. With a blob but an empty email list, the row
            // stays visible and keeps its previous value, and only the first email is shown.
            if (contactBlob != null) {
                List<EmailType> mailTypeList = contactBlob.emailTypeList;
                if (mailTypeList != null && mailTypeList.size() > 0)
                    mailForm.setValue(mailTypeList.get(0).value);
            } else {
                mailForm.setVisibility(View.GONE);
            }
            // The address row is made visible whenever the contact has an address, and is left as
            // it is otherwise.
            if (!isTextEmpty(this.contact.getAddress())) {
                addressForm.setVisibility(View.VISIBLE);
                addressForm.setValue(this.contact.getAddress());
            }
            if (!isTextEmpty(this.contact.employeeId)){
                jobNumberForm.setValue(this.contact.employeeId);
            }
            // When sex is neither female nor male, the row keeps whatever value it already had.
            if (contact.sex == com.garsadex.pocket.roster.pojo.Sex.FEMALE) {
                sexForm.setValue(R.string.female);
            } else if (contact.sex == com.garsadex.pocket.roster.pojo.Sex.MALE) {
                sexForm.setValue(R.string.male);
            }
            // 自己不能删除
            workStatusForm.setVisibility(contact.serverId != MoaApplication.getInstance().getCurrentUserId() ? View.VISIBLE : View.GONE);
            // A contact who has left shows the off status, and the row is disabled so that it no
            // longer takes clicks.
            if (contact.workStatus == com.garsadex.pocket.roster.pojo.WorkStatus.LEAVE) {
                workStatusForm.setValue(R.string.off_statue);
                workStatusForm.setEnabled(false);
            } else if (contact.workStatus == com.garsadex.pocket.roster.pojo.WorkStatus.INIT) {
                //是未激活员工显示删除按钮
                workStatusForm.setVisibility(View.GONE);
                // A contact who is not yet activated gets the delete button and its surrounding
                // layout in place of the status row.
                deleteButton.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
            } else {
                workStatusForm.setValue(R.string.on_statue);
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Each row opens its setting screen with the contact and a request code: sex 6 (select 9),
        // work status 7 (select 10), name 8, department 9, address 10, mail 11 (select 10), job
        // number 17 and more privacy 18. onActivityResult treats these codes as contact-returning
        // screens.
        switch (v.getId()) {
            case R.id.view_title_left:
                finishWithContact(contact);
                this.finish();
                break;
            case R.id.btn_delete:
                // Math.random() is in [0, 1), so after truncation the code is 1000 to 9999 and
                // always has four digits. For example, 0.5 gives 5500.
                int number = (int) (Math.random() * 9000 + 1000);
                showDeleteDialog(number + "");
                break;
            case R.id.linear_depart:
                Intent intent = new Intent(this, DeptAndPostionSetting.class);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 9);
                break;
            case R.id.linear_name:
                Intent namesetting = new Intent(this, NameSetting.class);
                namesetting.putExtra("contact", contact);
                startActivityForResult(namesetting, 8);
                break;
            case R.id.linear_sex:
                Intent sexsetting = new Intent(this, ComSelectSetting.class);
                sexsetting.putExtra("extra_setting_select", 9);
                sexsetting.putExtra("contact", contact);
                startActivityForResult(sexsetting, 6);
                break;
            case R.id.linear_jobnumber:
                Intent jobnumbersetting = new Intent(this, JobNumberSetting.class);
                jobnumbersetting.putExtra("contact", contact);
                startActivityForResult(jobnumbersetting, 17);
                break;
            case R.id.linear_mail_work:
                Intent mailsetting = new Intent(this, EmailSetting.class);
                mailsetting.putExtra("contact", contact);
                mailsetting.putExtra("extra_setting_select", 10);
                startActivityForResult(mailsetting, 11);
                break;
            case R.id.linear_addr_work:
                Intent addrsetting = new Intent(this, AddressSetting.class);
                addrsetting.putExtra("contact", contact);
                startActivityForResult(addrsetting, 10);
                break;
            case R.id.txt_more_privacy:
                Intent privacyIntent = new Intent(this,PrivacyActivity.class);
                privacyIntent.putExtra("contact",contact);
                startActivityForResult(privacyIntent, 18);
                break;
            case R.id.linear_work_statue:
                Intent onstatusIntent = new Intent(this, ComSelectSetting.class);
                onstatusIntent.putExtra("extra_setting_select", 10);
                onstatusIntent.putExtra("contact", contact);
                startActivityForResult(onstatusIntent, 7);
                break;
            default:
                break;
        }
    }

    /**
     * 修改属性
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled setting screen leaves the
        // contact unchanged.
        if (RESULT_OK == resultCode) {
            //用于新隐私保护方案
            if (requestCode != 6 && requestCode != 7
                    && requestCode != 8 && requestCode != 9
                    && requestCode != 10 && requestCode != 18
                    && requestCode != 11 && requestCode != 13
                    && requestCode != 17) {
                // Codes outside the fixed set (6 to 11, 13, 17, 18) are treated as privacy edits.
                // Only codes of 10000 + i for a valid index have any effect there.
                handlePrivacyResult(requestCode, data);
            } else {
                if (data != null) {
                    Contact contactTemp = data.getParcelableExtra("contact");
                    if (contactTemp != null) {
                        contact = contactTemp;
                        //在职状态
                        if (requestCode == 7) {
                            // A work status change closes this screen at once and returns the
                            // updated contact. Every other screen only refills the form.
                            finishWithContact(contact);
                        } else {
                            fillFields();
                        }
                    }
                }
            }
        }
    }

    //用于隐私设置
    private void handlePrivacyResult(int requestCode, Intent data) {
        // Finds the index whose code 10000 + i equals requestCode (for example, 10002 gives i =
        // 2). It shows the returned text in that row and writes it into the contact field named by
        // the row's tag.
        if (CollectionUtils.isNotEmpty(privacyDetails)) {
            for (int i = 0; i < privacyDetails.size(); i++) {
                if (requestCode == 10000 + i) {
                    String content = data
                            .getStringExtra("content");
                    privacyInfos.get(i).setPrivacyContent(content);
                    privacyManager.updateContactField(contact, (String) privacyInfos.get(i).getTag(), privacyInfos.get(i)
                            .getPrivacyContent());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills on every resume. onActivityResult runs before onResume, so a contact returned by
        // a setting screen is already in place when the form is redrawn.
        fillFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void showDeleteDialog(final String number) {
        // The dialog is built only when no progress dialog is on screen.
        if (progressDialog == null || !progressDialog.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View title_content = inflater.inflate(R.layout.view_level_dialog, null);
            TextView titleText = (TextView) title_content.findViewById(R.id.title);
            titleText.setText(R.string.del_member);//"确认删除"

            final EditText codeEdit = (EditText) title_content.findViewById(R.id.code);
            TextView msgText = (TextView) title_content.findViewById(R.id.msg);
            // The message is the prompt text, then the code in red, then the closing hint.
            SpannableStringBuilder sb = new SpannableStringBuilder(number);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            sb.setSpan(redSpan, 0, number.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msgText.append(getString(R.string.del_member_msg));
            msgText.append(sb);
            msgText.append(getString(R.string.level_hint_2));//"以确认删除"

            final AlertDialog exitDialog = new AlertDialog.Builder(this).setView(title_content).
                    setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {//"取消"
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {//确认
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The trimmed input must equal the code exactly. The AlertDialog
                            // buttons close the dialog even on an empty or wrong entry, so a retry
                            // needs a new tap on delete, which also draws a new code.
                            final String inputNumber = codeEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(inputNumber)) {//"请输入验证码"
                                Toast.makeText(EditContactActivity.this, R.string.enter_number, Toast.LENGTH_SHORT).show();
                            } else if (!inputNumber.equals(number + "")) {//"验证码错误"
                                Toast.makeText(EditContactActivity.this, R.string.number_err, Toast.LENGTH_SHORT).show();
                            } else {// 删除
                                showLoading(R.string.deleting);
                                // The server delete is keyed by serverId. The callback may arrive
                                // off the UI thread, so UI work is posted with runOnUiThread, and
                                // nothing happens if the screen is already finishing or destroyed.
                                ContactNetService.deleteContact(contact.serverId, new ResultCallback() {
                                    @Override
                                    public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                                        if (isFinishing() || isActivityDestroyed()) {
                                            return;
                                        }
                                        EditContactActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoadingDialog();
                                                if (result.isError) {
                                                    Toast.makeText(EditContactActivity.this, R.string.delete_err, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(EditContactActivity.this, R.string.succeeddelete, Toast.LENGTH_SHORT).show();
                                                    // On success the refresh time is bumped and a null
                                                    // result is set before the local row is removed by
                                                    // serverId. A SQLException from the local delete is
                                                    // only printed, so the success result stands.
                                                    DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
                                                    finishWithContact(null);
                                                    try {
                                                        ContactService.deleteByServerId(contact.serverId);
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                    EditContactActivity.this.finish();
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        }
                    }).create();

            exitDialog.show();
            // Posting with zero delay runs the keyboard call on a later turn of the message loop,
            // after show() has attached the dialog's views.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    KeyboardUtils.showKeyboard(EditContactActivity.this, codeEdit);
                }
            }, 0);
        }
    }


}
