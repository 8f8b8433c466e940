/*
 * Shows the signed-in user's own profile: fixed rows (company, name, department, job number, sex,
 * mail, phones, address, avatar) are filled from the current contact, and privacy rows are built
 * by PrivacyHelper from the domain's field settings. onCreate builds the image loader, reads the
 * contact, fills the rows through initViews and then builds the privacy section. Each click opens
 * an editor activity or dialog under a request code. onActivityResult maps that code back to a
 * row, writes the value into the shared contact through updateContactField, and redraws. Request
 * codes fall into groups: single and low double digits for fixed rows, 101–107 for default privacy
 * rows (index plus 100), 10000+i for base rows and 20000+i for custom rows.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.acl.activity.SelectSaleStepDialog;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.common.util.PhotoPicker;
import com.garsadex.pocket.customer.activity.CustomerManagerSwitchActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_PersonDataStatusDetail;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.EmailType;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.CalendarWheelDialog;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.WheelDialog;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.PrivacyHelper;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 自己的通讯录表单
 *
 */
public class LoginSelfSettingActivity extends BaseFragmentActivity implements View.OnClickListener, ItemPrivacyInfo.IClick {

    private ImageView headImage;
    private RelativeLayout headImageLayout;

    /**
     * Built in onCreate. onPause pauses its work and refreshHeadImage unpauses it, so avatar
     * loading resumes only when the avatar is drawn again.
     */
    private ImageLoader pictureLoader;
    /**
     * Passed to AvatarUploader.upload as it is; this class never gives it another value.
     */
    private Bitmap headBitmap = null;
    /**
     * The profile being shown and edited. Activity results replace it, or it is reread from
     * MoaApplication. Every updateContactField call here writes into it, so it must not be null
     * once the privacy rows exist.
     */
    private Contact contact;
    private TextImageNormalForm sexForm, companyForm, nameForm, departForm, phoneForm, mailForm, jobNumberForm, addressForm;
    /**
     * Field settings from loadDetails. The result is an empty list rather than null when no
     * configuration is found, and that emptiness decides which privacy layout loadPrivacyData
     * builds.
     */
    private List<PB_PersonDataStatusDetail> details = null;
    /**
     * Rows of the default privacy section. Their positions are the Integer tags handled in
     * clickCallback (0–9) and, plus 100, the request codes 101–107 in onActivityResult, so the
     * order of this list must not change.
     */
    private List<ItemPrivacyInfo> privacyInfos = new ArrayList<ItemPrivacyInfo>();
    /**
     * Parallel to customDetails index by index. Request code 20000+i reaches row i here.
     */
    private List<ItemPrivacyInfo> customPrivacyInfos = new ArrayList<ItemPrivacyInfo>();
    /**
     * Parallel to baseDetails index by index. Request code 10000+i reaches row i here.
     */
    private List<ItemPrivacyInfo> basePrivacyInfos = new ArrayList<ItemPrivacyInfo>();
    private PrivacyHelper privacyHelper;
    private List<PB_PersonDataStatusDetail> customDetails;
    private List<PB_PersonDataStatusDetail> baseDetails;
    /**
     * Kept so that opening a new date picker can dismiss one that is still showing.
     */
    private CalendarWheelDialog datePickerDialog;
    /**
     * Null until the first getAdjustedTime call, then cached for the life of the activity, so
     * ServerClock is asked at most once.
     */
    private Long serverTimeOffset;
    private LinearLayout privacyLayout;
    private LinearLayout customAttributesLayout, baseAttributesLayout;
    /**
     * Taken from SessionState, or parsed from the stored personal configure when the session has
     * none.
     */
    private DomainSetting domainSetting;

    /**
     * Order matters: layout, then loader, then contact, then views, then the privacy section.
     * loadPrivacyData needs the contact and privacyHelper that are set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_self_set);
        // The loader must exist before initViews, because refreshContactInfo draws the
        // avatar through it.
        initPictureLoader();
        //设置数据
        contact = MoaApplication.getInstance().getCurrentContact();
        privacyHelper = new PrivacyHelper();
        // initViews ends in refreshContactInfo, which calls finish() when there is no current
        // contact; loadPrivacyData still runs after that in this method.
        initViews();
        loadPrivacyData();
    }

    /**
     * Binds the fixed rows and makes this activity their click listener. Eight rows get the
     * listener; the company row gets none and cannot be tapped. The title bar's back button also
     * routes to onClick.
     */
    public void initViews() {
        TitleBar.createTitleWithListener(this, R.string.person_data, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        privacyLayout = (LinearLayout) findViewById(R.id.privacy_info);
        customAttributesLayout = (LinearLayout) findViewById(R.id.custom_attributes);
        baseAttributesLayout = (LinearLayout) findViewById(R.id.custom_base_attributes);
        headImage = (ImageView) findViewById(R.id.img_user_head);
        mailForm = (TextImageNormalForm) findViewById(R.id.linear_mail_work);
        addressForm = (TextImageNormalForm) findViewById(R.id.linear_addr_work);
        sexForm = (TextImageNormalForm) findViewById(R.id.linear_sex);
        nameForm = (TextImageNormalForm) findViewById(R.id.linear_name);
        companyForm = (TextImageNormalForm) findViewById(R.id.linear_company);
        headImageLayout = (RelativeLayout) findViewById(R.id.linear_head_img);
        phoneForm = (TextImageNormalForm) findViewById(R.id.linear_phone);
        departForm = (TextImageNormalForm) findViewById(R.id.linear_depart);
        jobNumberForm = (TextImageNormalForm) findViewById(R.id.linear_jobnumber);
        jobNumberForm.setOnClickListener(this);
        addressForm.setOnClickListener(this);
        headImageLayout.setOnClickListener(this);
        phoneForm.setOnClickListener(this);
        mailForm.setOnClickListener(this);
        sexForm.setOnClickListener(this);
        nameForm.setOnClickListener(this);
        departForm.setOnClickListener(this);

        //设置数据
        contact = MoaApplication.getInstance().getCurrentContact();
        // Reads the current contact again just before filling the rows, so the views show the
        // application's latest contact.
        refreshContactInfo();
    }

    /**
     * Picks one of two layouts. If configured field details exist, the fixed rows are filtered and
     * the custom and base sections are built. Otherwise only the default privacy rows are added.
     * For example, with no session setting and no stored configure, details is empty and
     * bindPrivacyList runs.
     */
    private void loadPrivacyData() {
        details = loadDetails();
        boolean isDetailsEmpty = !CollectionUtils.isNotEmpty(details);
        if (!isDetailsEmpty) {
            setupPrivacyViews();
        } else {
            bindPrivacyList();
        }
    }

    /**
     * Adds the default privacy rows without any field details. Their clicks come back to
     * clickCallback through this activity.
     */
    private void bindPrivacyList() {
        privacyHelper.addPrivacyItems(this, contact, privacyLayout, privacyInfos, R.layout.item_privacy_info, true, this);
    }

    // 读取配置
    private List<PB_PersonDataStatusDetail> loadDetails() {
        List<PB_PersonDataStatusDetail> details = new ArrayList<PB_PersonDataStatusDetail>();
        domainSetting = SessionState.getInstance().domainSetting;
        if (domainSetting == null) {
            PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
            if (configure != null) {
                domainSetting = new Gson().fromJson(configure.configureJson, DomainSetting.class);
                details = fallbackDetails();
            }
        } else {
            details = fallbackDetails();
        }

        return details;
    }

    /**
     * 配置文件回退 -- 字段设置
     */
    private List<PB_PersonDataStatusDetail> fallbackDetails() {
        List<PB_PersonDataStatusDetail> details = new ArrayList<PB_PersonDataStatusDetail>();
        if (domainSetting.personDataStatus != null && domainSetting.personDataStatus.details != null) {
            details = domainSetting.personDataStatus.details;
        }
        return details;
    }

    /**
     * Hides the fixed rows first, then builds the custom section (which also fills the default
     * privacy layout) and then the base section. Both later steps keep their detail lists in
     * fields that onActivityResult reads.
     */
    private void setupPrivacyViews() {
        hideUnlistedFields();
        bindCustomAttributes();
        bindBaseAttributes();
    }

    /**
     * Builds rows for the base subset of details. The click handler finds the row whose detail key
     * equals the tapped view's tag and opens a text edit dialog with request code 10000 plus that
     * index. For example, a tap on the third base row gives i = 2 and code 10002, which
     * applyBaseResult maps back to basePrivacyInfos.get(2).
     */
    private void bindBaseAttributes() {
        baseDetails = privacyHelper.buildBaseDetails(details);
        privacyHelper.addPrivacyItems(this, contact, baseDetails, baseAttributesLayout, basePrivacyInfos, R.layout.item_privacy_info, true, new ItemPrivacyInfo.IClick() {
            @Override
            public void clickCallback(View v) {
                // Stops at the first matching key; a tag that matches no key opens nothing.
                for (int i = 0; i < baseDetails.size(); i++) {
                    if (baseDetails.get(i).key.equals(v.getTag())) {
                        ItemPrivacyInfo itemPrivacyInfo = basePrivacyInfos.get(i);
                        privacyHelper.showEditDialog(LoginSelfSettingActivity.this, itemPrivacyInfo.getPrivacyTxt(),
                                getString(R.string.enter_text_hint, itemPrivacyInfo.getPrivacyTxt()), itemPrivacyInfo.getPrivacyContent(),
                                3, 100, 2, 10000 + i, -1);// requestCode:id+i

                        break;
                    }
                }
            }
        });
    }

    /**
     * First fills the default privacy layout using the configured details, with clicks going to
     * clickCallback. Then it builds the custom subset, whose rows open edit dialogs under request
     * code 20000 plus their index. For example, a tap on the first custom row gives code 20000.
     */
    private void bindCustomAttributes() {
        privacyHelper.addPrivacyItems(this, contact, privacyLayout, privacyInfos, R.layout.item_privacy_info, true, details, this);
        customDetails = privacyHelper.buildCustomDetails(details);
        privacyHelper.addPrivacyItems(this, contact, customDetails, customAttributesLayout, customPrivacyInfos, R.layout.item_privacy_info, true, new ItemPrivacyInfo.IClick() {
            @Override
            public void clickCallback(View v) {
                for (int i = 0; i < customDetails.size(); i++) {
                    if (customDetails.get(i).key.equals(v.getTag())) {
                        ItemPrivacyInfo itemPrivacyInfo = customPrivacyInfos.get(i);
                        privacyHelper.showEditDialog(LoginSelfSettingActivity.this, itemPrivacyInfo.getPrivacyTxt(),
                                getString(R.string.enter_text_hint, itemPrivacyInfo.getPrivacyTxt()), itemPrivacyInfo.getPrivacyContent(),
                                3, 100, 2, 20000 + i, -1);// requestCode:id+i

                        break;
                    }
                }
            }
        });
    }

    /**
     * Hides each fixed row whose localized title string appears in the titles that PrivacyHelper
     * derives from details. A match is an exact string compare against the resource text, so the
     * titles must be in the same language as the app resources. refreshContactInfo sets the sex
     * row VISIBLE every time it runs, including after activity results.
     */
    private void hideUnlistedFields() {
        List<String> titles = privacyHelper.getHiddenTitles(details);
        if (CollectionUtils.isNotEmpty(titles)) {
            if (titles.contains(this.getResources().getString(R.string.name_title))) {
                nameForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.sex_title))) {
                sexForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.company_title))) {
                companyForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.depart_title))) {
                departForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.jobnumber_title))) {
                jobNumberForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.phone_title))) {
                phoneForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.mail_title))) {
                mailForm.setVisibility(View.GONE);
            }
            if (titles.contains(this.getResources().getString(R.string.address_title))) {
                addressForm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the current time corrected to server time. The offset is added to the device clock.
     * For example, an offset of 5000 ms with a device time T gives T + 5000.
     */
    private long getAdjustedTime() {
        if (serverTimeOffset == null) {
            //计算时间偏移.
            serverTimeOffset = ServerClock.getTimeOffset();
        }
        return serverTimeOffset + System.currentTimeMillis();
    }

    /**
     * 初始化图片加载器
     */
    private void initPictureLoader() {
        ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
        pictureLoader = builder.build();
    }

    /**
     * Fills every fixed row from the contact. The company row formats the stored company name and
     * the company id through a string resource. Department and post are joined with a space, and a
     * department of "/" counts as none: department "Sales" with post "Lead" gives "Sales Lead",
     * and department "/" with post "Lead" gives "Lead". A job number that is empty or the literal
     * text "null" leaves that row as it was. Only the first email is shown. With no contact, it
     * shows a toast and closes the activity.
     */
    private void refreshContactInfo() {
        if (contact != null) {
            //公司
            String name = MoaApplication.getInstance().getPreferences().getString("company");
            // Concatenating with an empty string turns the numeric company id into text for the
            // format arguments.
            String uin = "" + MoaApplication.getInstance().getCompanyId();
            companyForm.setValue(getString(R.string.company_txt, name, uin));
            //姓名
            nameForm.setValue(contact.getName());
            //部门
            String departmentName = "";
            String department = contact.getDepartment();
            if (!TextUtils.isEmpty(department)) {
                if (!department.equals("/")) {
                    departmentName = department + " ";
                }
            }
            if (!TextUtils.isEmpty(contact.getPost())) {
                String post = contact.getPost();
                departmentName = departmentName + post;
            }
            if (!TextUtils.isEmpty(contact.employeeId) && !contact.employeeId.equals("null")) {
                String employeeId = contact.employeeId;
                jobNumberForm.setValue(employeeId);
            }
            departForm.setValue(departmentName);
            //性别
            sexForm.setVisibility(View.VISIBLE);
            sexForm.setEnabled(true);
            // Any sex other than FEMALE or MALE clears the row instead of leaving an older value.
            if (contact.getSex() == Sex.FEMALE) {
                sexForm.setValue(R.string.female);
            } else if (contact.getSex() == Sex.MALE) {
                sexForm.setValue(R.string.male);
            } else {
                sexForm.setValue("");
            }
            //邮箱
            Contact.ContactBlob blob = contact.contactBlob;
            if (blob != null) {
                List<EmailType> list = blob.emailTypeList;
                if (list != null && list.size() > 0) {
                    mailForm.setValue(list.get(0).value);
                }
            }
            //所在地
            if (!isTextEmpty(contact.getAddress())) {
                addressForm.setValue(contact.getAddress());
            }
            //头像
            refreshHeadImage();
            refreshPhones();
        } else {
            showToastRes(R.string.data_error);
            finish();
        }

    }

    /**
     * Lists every phone as label, two spaces, then number, with a newline between entries and none
     * after the last. For example, two phones give "A  111\nB  222". A null list leaves the row
     * untouched, while an empty list sets it to an empty string.
     */
    private void refreshPhones() {
        Contact.ContactBlob blob = contact.getContactBlob();

        if (blob != null) {
            List<PhoneType> list = blob.phoneTypeList;
            if (list != null) {
                String phoneValue = "";
                for (int i = 0; i < list.size(); i++) {
                    PhoneType phoneType = list.get(i);
                    String label = getPhoneTypeLabel(phoneType.type.name);
                    phoneValue = phoneValue + label + "  " + phoneType.value;
                    if (i != list.size() - 1) {
                        phoneValue = phoneValue + "\n";
                    }

                }
                phoneForm.setValue(phoneValue);
            }
        }
    }

    /**
     * Opens the editor for the tapped row, passing the contact where the editor needs it and using
     * a fixed request code: department 9, name 8, sex 6, job number 17, mail 11, address 10, phone
     * 14. Department and name can be edited only with PRVLG_MNG_ROSTER. Without it, a hint screen
     * opens with no result expected.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            //返回
            case R.id.view_title_left:
                finish();
                break;
            //部门
            case R.id.linear_depart:
                if (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_ROSTER)) {
                    intent = new Intent(LoginSelfSettingActivity.this, DeptAndPostionSetting.class);
                    intent.putExtra("contact", contact);
                    startActivityForResult(intent, 9);
                } else {
                    // Only the department branch checks for a ContactService instance before
                    // opening the hint screen; with none, the tap does nothing.
                    ContactService contactService = ContactService.getInstance();
                    if (contactService != null) {
                        intent = new Intent(LoginSelfSettingActivity.this, UnModifyHintActivity.class);
                        intent.putExtra("key_title", getString(R.string.unmodify_title_dept));
                        intent.putExtra("key_content_id", R.string.contact_admin_modify_dept);
                        intent.putExtra("key_btn", getString(R.string.unmodify_title_dept_btn));
                        intent.putExtra("contact_action", 3);
                        startActivity(intent);
                    }
                }
                break;
            //姓名
            case R.id.linear_name:
                if (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_ROSTER)) {
                    intent = new Intent(LoginSelfSettingActivity.this, NameSetting.class);
                    intent.putExtra("contact", contact);
                    startActivityForResult(intent, 8);
                } else {
                    intent = new Intent(LoginSelfSettingActivity.this, UnModifyHintActivity.class);
                    intent.putExtra("key_title", getString(R.string.unmodify_title_name));
                    intent.putExtra("key_content_id", R.string.contact_admin_modify_name);
                    intent.putExtra("key_btn", getString(R.string.take_msg_admin));
                    intent.putExtra("contact_action", 2);
                    startActivity(intent);
                }
                break;
            //性别
            case R.id.linear_sex:
                intent = new Intent(LoginSelfSettingActivity.this, ComSelectSetting.class);
                intent.putExtra("extra_setting_select", 9);
                intent.putExtra("check_net", true);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 6);
                break;
            //工号
            case R.id.linear_jobnumber:
                intent = new Intent(LoginSelfSettingActivity.this, JobNumberSetting.class);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 17);
                break;
            //邮箱
            case R.id.linear_mail_work:
                intent = new Intent(LoginSelfSettingActivity.this, EmailSetting.class);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 11);
                break;

            //住址
            case R.id.linear_addr_work:
                intent = new Intent(LoginSelfSettingActivity.this, AddressSetting.class);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 10);
                break;
            //头像
            case R.id.linear_head_img:
                // The avatar picker's result comes back through onActivityResult. Codes 16 and 5
                // both lead to uploadHeadImage.
                PhotoPicker picker = new PhotoPicker();
                picker.pick(this);
                break;
            case R.id.linear_phone:
                intent = new Intent(LoginSelfSettingActivity.this, PhoneSetting.class);
                intent.putExtra("contact", contact);
                startActivityForResult(intent, 14);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the result is OK and carries data; any other result rereads the current
     * contact. Codes 16 and 5 upload a new avatar, and 17 replaces the contact. Codes 101–107
     * write into the default privacy rows at index code minus 100. Every other code, including
     * those of the fixed-row editors, goes to the custom and base appliers and then takes the
     * returned contact. For example, code 20001 updates custom row 1 and matches nothing in the
     * base list. The rows are redrawn at the end in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && data != null) {
            if (requestCode == 16) {
                // Only the first selected path is used; an empty or missing list shows an error
                // toast and uploads nothing.
                ArrayList<String> cameraPhotoPath = data.getStringArrayListExtra("extra_output_photo_path_selected");
                if (cameraPhotoPath != null && cameraPhotoPath.size() > 0) {
                    String selectableImage = cameraPhotoPath.get(0);
                    uploadHeadImage(selectableImage);
                } else {
                    showToastRes(R.string.error_image_fail);
                }
            }
            else if (requestCode == 5) {
                String bitmappath = data.getStringExtra("bitmappath");
                uploadHeadImage(bitmappath);
            } else if (requestCode == 17) {
                // The contact is replaced as returned, with no null check, before
                // refreshContactInfo runs.
                contact = (Contact) data.getParcelableExtra("contact");
            } else if (requestCode == 104) {
                String content = data.getStringExtra("index_text");
                // Picker results carry the chosen text under "index_text", while text edit dialogs
                // return it under "content".
                privacyInfos.get(4).setPrivacyContent(content);
                privacyHelper.updateContactField(contact, privacyInfos.get(4).getPrivacyTxt(), privacyInfos.get(4).getPrivacyContent());
            } else if (requestCode == 105) {
                String content = data.getStringExtra("index_text");
                privacyInfos.get(5).setPrivacyContent(content);
                privacyHelper.updateContactField(contact, privacyInfos.get(5).getPrivacyTxt(), privacyInfos.get(5).getPrivacyContent());
            } else if (requestCode == 101) {
                String content = data.getStringExtra("content");
                privacyInfos.get(1).setPrivacyContent(content);
                privacyHelper.updateContactField(contact, privacyInfos.get(1).getPrivacyTxt(), privacyInfos.get(1).getPrivacyContent());
            } else if (requestCode == 103) {
                String content = data.getStringExtra("content");
                privacyInfos.get(3).setPrivacyContent(content);
                privacyHelper.updateContactField(contact, privacyInfos.get(3).getPrivacyTxt(), privacyInfos.get(3).getPrivacyContent());
            } else if (requestCode == 106) {
                String content = data.getStringExtra("content");
                privacyInfos.get(6).setPrivacyContent(content);
                privacyHelper.updateContactField(contact, privacyInfos.get(6).getPrivacyTxt(), privacyInfos.get(6).getPrivacyContent());
            } else if (requestCode == 107) {
                String name = data.getStringExtra("emergency_name");
                String phone = data.getStringExtra("emergency_phone");
                // The emergency row holds two values, name at slot 0 and phone at slot 1.
                // refreshContent redraws the row from those slots.
                privacyInfos.get(7).setValue(0, name);
                privacyInfos.get(7).setValue(1, phone);
                privacyInfos.get(7).refreshContent();
                privacyHelper.updateContactField(contact, privacyInfos.get(7).getPrivacyTxt(), name);
                // The phone is written under a fixed literal field title, not under the row's own
                // title, which is used for the name.
                privacyHelper.updateContactField(contact, "紧急联系电话", phone);
            } else {
                applyCustomResult(requestCode, data);
                applyBaseResult(requestCode, data);
                // Both appliers run before this, against the contact held before replacement.
                Contact changeContact = (Contact) data.getParcelableExtra("contact");
                if (changeContact != null) {
                    this.contact = changeContact;
                    // Copies the returned avatar label into the application-wide current contact,
                    // so that object carries the new label too.
                    MoaApplication.getInstance().getCurrentContact().thumbLabel = contact.getThumbLabel();
                } else {
                    this.contact = MoaApplication.getInstance().getCurrentContact();
                }
            }
        } else {
            // A cancelled or empty result still rereads the contact, so the rows show the
            // application's current state.
            contact = MoaApplication.getInstance().getCurrentContact();
        }
        refreshContactInfo();
    }

    /**
     * Checks each custom index against the request code; since codes are distinct, at most one row
     * matches. The row's tag, cast to String, is used as the field key instead of its title. For
     * example, code 20002 updates row 2 only when customDetails has at least three entries.
     */
    private void applyCustomResult(int requestCode, Intent data) {
        if (CollectionUtils.isNotEmpty(customDetails)) {
            for (int i = 0; i < customDetails.size(); i++) {
                if (requestCode == 20000 + i) {// requestCode:id + i
                    String content = data.getStringExtra("content");
                    customPrivacyInfos.get(i).setPrivacyContent(content);
                    privacyHelper.updateContactField(contact, (String) customPrivacyInfos.get(i).getTag(), customPrivacyInfos.get(i).getPrivacyContent());
                }
            }
        }
    }

    /**
     * Same as applyCustomResult but for base rows and codes starting at 10000. For example, code
     * 10000 updates the first base row.
     */
    private void applyBaseResult(int requestCode, Intent data) {
        if (CollectionUtils.isNotEmpty(baseDetails)) {
            for (int i = 0; i < baseDetails.size(); i++) {
                if (requestCode == 10000 + i) {// requestCode:id + i
                    String content = data.getStringExtra("content");
                    basePrivacyInfos.get(i).setPrivacyContent(content);
                    privacyHelper.updateContactField(contact, (String) basePrivacyInfos.get(i).getTag(), basePrivacyInfos.get(i).getPrivacyContent());
                }
            }
        }
    }

    /**
     * Unpauses the loader, which onPause may have paused, then loads the small contact picture for
     * the current thumb label into the avatar view. The contact's name is passed along with it.
     */
    private void refreshHeadImage() {
        pictureLoader.setPauseWork(false);
        PictureInfo pictureInfo = PictureInfo.newContactSmall(contact.getThumbLabel());
        pictureLoader.loadImage(pictureInfo, contact.name, headImage);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Pausing here pairs with the unpause in refreshHeadImage. onResume does not unpause, so
     * loading resumes only on the next avatar refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pictureLoader.setPauseWork(true);
    }

    /**
     * Uploads the image at the given path. The callback redraws the avatar whatever the result
     * holds, so a failed upload still refreshes from the contact's current label.
     */
    public void uploadHeadImage(String path) {
        new AvatarUploader().upload(path, LoginSelfSettingActivity.this, headBitmap, new DefaultCallback() {
            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                refreshHeadImage();
            }
        });
    }

    /**
     * Handles taps on default privacy rows, whose views carry their list index as an Integer tag.
     * Null views, null tags and non-Integer tags are ignored. Indexes 0, 8 and 9 open date
     * pickers, 2 the nation picker, and 1, 3 and 6 text dialogs with codes 101, 103 and 106.
     * Indexes 4 and 5 open a list picker with codes 104 and 105, and 7 opens the emergency contact
     * screen with code 107. Any other index does nothing.
     */
    @Override
    public void clickCallback(View v) {
        if (v == null) {
            return;
        }
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        if (!(tag instanceof Integer)) {
            return;
        }
        Intent intent = null;
        int id = (Integer) tag;
        switch (id) {
            case 0:
                // 日期
                showDatePicker(0, getString(R.string.select_date_of_born), getString(R.string.birthday_time_illegal), true);
                break;
            case 1:
                ItemPrivacyInfo itemPrivacyInfo1 = privacyInfos.get(id);
                privacyHelper.showEditDialog(this, itemPrivacyInfo1.getPrivacyTxt(), getString(R.string.enter_text_hint, itemPrivacyInfo1.getPrivacyTxt()),
                        itemPrivacyInfo1.getPrivacyContent(), 1, 20, 2, 101, 1);
                break;
            case 2:
                // 民族
                showNationPicker(2);
                break;
            case 3:
                ItemPrivacyInfo itemPrivacyInfo3 = privacyInfos.get(id);
                privacyHelper.showEditDialog(this, itemPrivacyInfo3.getPrivacyTxt(), getString(R.string.enter_text_hint, itemPrivacyInfo3.getPrivacyTxt()),
                        itemPrivacyInfo3.getPrivacyContent(), 1, 18, 15, 103, 1);
                break;
            case 4:
                // 婚姻状况
                intent = new Intent();
                ItemPrivacyInfo itemPrivacyInfo4 = privacyInfos.get(id);
                intent.setClass(LoginSelfSettingActivity.this, CustomerManagerSwitchActivity.class);
                // The picker shows the entries of this string array and preselects the row's
                // current text.
                intent.putExtra("string_data_id", R.array.marital);
                intent.putExtra("index_text", itemPrivacyInfo4.getPrivacyContent());
                intent.putExtra("title_name", itemPrivacyInfo4.getPrivacyTxt());
                intent.putExtra("check_net", true);
                startActivityForResult(intent, 104);
                break;
            case 5:
                intent = new Intent();
                ItemPrivacyInfo itemPrivacyInfo5 = privacyInfos.get(id);
                intent.setClass(LoginSelfSettingActivity.this, CustomerManagerSwitchActivity.class);
                intent.putExtra("string_data_id", R.array.has_none);
                intent.putExtra("index_text", itemPrivacyInfo5.getPrivacyContent());
                intent.putExtra("title_name", itemPrivacyInfo5.getPrivacyTxt());
                intent.putExtra("check_net", true);
                startActivityForResult(intent, 105);
                break;
            case 6:
                ItemPrivacyInfo itemPrivacyInfo6 = privacyInfos.get(id);
                privacyHelper.showEditDialog(this, itemPrivacyInfo6.getPrivacyTxt(), getString(R.string.enter_text_hint, itemPrivacyInfo6.getPrivacyTxt()),
                        itemPrivacyInfo6.getPrivacyContent(), 3, 100, 5, 106, -1);
                break;
            case 7:
                // 紧急联系电话
                intent = new Intent();
                ItemPrivacyInfo itemPrivacyInfo7 = privacyInfos.get(id);
                intent.setClass(LoginSelfSettingActivity.this, EmergencyContactActivity.class);
                intent.putExtra("emergency_name", itemPrivacyInfo7.getValue(0));
                intent.putExtra("emergency_phone", itemPrivacyInfo7.getValue(1));
                startActivityForResult(intent, 107);
                break;
            case 8:
                // 入职日期
                showDatePicker(8, getString(R.string.select_date_of_entry), getString(R.string.entry_time_illegal), false);
                break;
            case 9:
                // 毕业日期
                showDatePicker(9, getString(R.string.select_date_of_graduate), getString(R.string.graduate_time_illegal), false);
                break;
        }
    }


    /**
     * Builds a year, month and day picker around server-adjusted now. For a birthday the range is
     * now minus 100 years up to now; otherwise it is now minus 60 years up to now plus 10 years.
     * For example, if now is in year Y, a birth date can be picked from Y−100 to Y, and an entry
     * date from Y−60 to Y+10. The initial date is the row's stored date, or now.
     */
    private void showDatePicker(int index, String title, final String illegalMsg, boolean selectBirthDate) {
        // Only one date dialog may be open at a time; the older one is dismissed before a new one
        // is built.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        Calendar minCalendar = DateUtils.getCalendar();
        Calendar maxCalendar = DateUtils.getCalendar();
        Calendar initCalendar = DateUtils.getCalendar();
        long systemTime = getAdjustedTime();
        boolean selectBirthDateChecked = false;
        long resultTime = systemTime;
        // An empty row starts at now. A stored date that fails to parse is logged and also falls
        // back to now.
        if (!TextUtils.isEmpty(privacyInfos.get(index).getPrivacyContent())) {
            selectBirthDateChecked = PrivacyHelper.isBirthdayChecked(this, privacyInfos.get(index).getPrivacyContent());
            try {
                resultTime = DateUtils.parse(PrivacyHelper.getDateText(index, privacyInfos.get(index).getPrivacyContent()));
            } catch (Exception e) {
                AppLogger.error(LoginSelfSettingActivity.class.getSimpleName(), e.toString());
            }
        }
        initCalendar.setTimeInMillis(resultTime);

        maxCalendar.setTimeInMillis(systemTime);
        if (!selectBirthDate) {
            //完善员工仅 入职/毕业 才用
            maxCalendar.add(Calendar.YEAR, 10);
        }

        minCalendar.setTimeInMillis(systemTime);

        if (selectBirthDate) {
            minCalendar.add(Calendar.YEAR, -100);
        } else {
            minCalendar.add(Calendar.YEAR, -60);
        }

        datePickerDialog = new CalendarWheelDialog(LoginSelfSettingActivity.this, minCalendar, maxCalendar, initCalendar, new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH}, null, null, false);
        datePickerDialog.setCanceledOnTouchOutside(true);

        datePickerDialog.setTitle(title);
        // Only the birthday picker replaces the default header with PrivacyHelper's check view,
        // preset from the stored value's flag.
        if (index == 0) {
            datePickerDialog.setDefaultHeaderVisible(false);
            View view = PrivacyHelper.createBirthdayCheckView(this, selectBirthDateChecked ? 1 : 0);
            datePickerDialog.setHeaderView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            datePickerDialog.setHeaderEnabled(true);
        }
        datePickerDialog.setOnConfirmListener(new WheelDialog.OnWheelConfirmListener() {
            @Override
            public boolean onConfirm(Context context, WheelDialog dialog, int... values) {
                // Without a network the value is not saved; the toast is shown and the listener
                // returns true.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.error_no_net);
                    return true;
                }
                // Only birthdays are checked against today. Entry and graduation dates may lie up
                // to ten years ahead, as the range allows.
                if (selectBirthDate) {
                    if (!validateBirthday(datePickerDialog, illegalMsg)) {
                        return false;
                    }
                }
                final Calendar calendar = datePickerDialog.getCalendar();
                // Builds a zero-padded year-month-day text. Calendar months start at 0, hence the
                // +1. For example, month index 2 and day 5 give "-03-05" after the year.
                String dataInfo = calendar.get(Calendar.YEAR) + "-";
                int month = calendar.get(Calendar.MONTH) + 1;
                if (month < 10) {
                    dataInfo += "0";
                }
                dataInfo += month + "-";
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (day < 10) {
                    dataInfo += "0";
                }
                dataInfo += day;

                if (index == 0) {
                    //添加标志
                    View birthdayCheckLayout = datePickerDialog.findViewById(R.id.birthdayCheckLayout);
                    Checkable checkable = (Checkable) birthdayCheckLayout;
                    // The birthday's check state is folded into the stored text by markBirthday,
                    // read from the checkable header view found by id in the dialog.
                    dataInfo = PrivacyHelper.markBirthday(dataInfo, checkable.isChecked());
                }
                if (CollectionUtils.isValidIndex(privacyInfos, index)) {
                    String result = dataInfo;
                    // The row shows the birthday without its flag, while updateContactField below
                    // stores the marked text.
                    if (index == 0) {
                        //不把FLAG进行显示
                        result = PrivacyHelper.formatBirthday(context, 0, dataInfo);
                    }
                    privacyInfos.get(index).setPrivacyContent(result);
                    privacyHelper.updateContactField(contact, privacyInfos.get(index).getPrivacyTxt(), dataInfo);
                }
                return true;
            }
        });
        datePickerDialog.show();
    }

    /**
     * Sets both the selected date and server-adjusted today to midnight, then compares them. Today
     * passes, and any later day shows the message and returns false. For example, a selection of
     * tomorrow at midnight is greater than today's midnight and is rejected.
     */
    private boolean validateBirthday(CalendarWheelDialog timeDialog, String illegalMsg) {
        final Calendar selectCalendar = timeDialog.getCalendar();
        selectCalendar.set(Calendar.HOUR_OF_DAY, 0);
        selectCalendar.set(Calendar.MINUTE, 0);
        selectCalendar.set(Calendar.SECOND, 0);
        selectCalendar.set(Calendar.MILLISECOND, 0);
        long resultTime = selectCalendar.getTimeInMillis();
        final Calendar calendar = DateUtils.toCalendar(getAdjustedTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (resultTime > calendar.getTimeInMillis()) {
            showCenterToast(illegalMsg);
            return false;
        }
        return true;
    }

    /**
     * Shows the nation list from privacyHelper. The chosen name is stored with the "族" character
     * removed, and the preselection adds it back. For example, picking "X族" stores "X", and a
     * stored "X" preselects "X族". replace removes every occurrence, not only a trailing one.
     */
    private void showNationPicker(final int index) {
        final SelectSaleStepDialog dialog = new SelectSaleStepDialog(LoginSelfSettingActivity.this, privacyHelper.nations);
        dialog.setTitleText(R.string.select_nation);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setCancelCallback(new SelectSaleStepDialog.CancelCallback() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

        dialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {
            @Override
            public void onClick(List<BaseTimeSelectDialog.TimeItem> list) {
                // Without a network the dialog closes and nothing is stored.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.error_no_net);
                    dialog.dismiss();
                    return;
                }
                // An empty selection leaves the dialog open, since dismiss is only called after a
                // value is written.
                if (list != null && list.size() > 0) {
                    if (CollectionUtils.isValidIndex(privacyInfos, index)) {
                        String nation = (String) list.get(0).value;
                        String value = "";
                        if (nation.contains("族")) {
                            value = nation.replace("族", "");
                        } else {
                            value = nation;
                        }
                        privacyInfos.get(index).setPrivacyContent(value);
                        privacyHelper.updateContactField(contact, privacyInfos.get(index).getPrivacyTxt(), privacyInfos.get(index).getPrivacyContent());
                        dialog.dismiss();
                    }
                }
            }
        });
        // With an empty stored value the preselection text becomes "族" alone. An index outside
        // privacyInfos leaves it as an empty string.
        String nation = "";
        if (CollectionUtils.isValidIndex(privacyInfos, index)) {
            nation = privacyInfos.get(index).getPrivacyContent();
            if (!nation.contains("族")) {
                nation += "族";
            }
        }
        dialog.selectItem(nation);
        dialog.show();
    }
}
