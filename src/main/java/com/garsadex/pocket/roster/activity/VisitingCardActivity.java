/*
 * Shows one contact's card, passed in the launching intent under the "contact" key: sex, employee
 * id, department, post, phones, emails, address and extended info, with rows that lack data
 * hidden. Long presses on rows open a copy dialog, and phone rows also offer a call, which logs a
 * call message. The title bar's right button opens a menu to forward the card as a chat message,
 * copy it as text, or save it to the device contacts through a background task that batches
 * ContactsContract inserts. fillCard caches the session's domain setting in a field, and together
 * with the contact's hideAccount it decides whether numbers appear in the card, the menu and the
 * copied text.
 */
package com.garsadex.pocket.roster.activity;

import com.garsadex.pocket.MoaApplication;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.roster.db.ContactUpdater;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.EmailType;
import com.garsadex.pocket.roster.pojo.EmailType.EType;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.PrivacyHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人名片
 * 
 */
public class VisitingCardActivity extends BaseFragmentActivity implements View.OnClickListener {

    /** 主滚动视图 */
    private ScrollView scrollMain;
    /** 性别容器 */
    private RelativeLayout sexLayout;
    /** 工号容器 */
    private RelativeLayout jobIdLayout;
    /** 部门容器 */
    private RelativeLayout deptLayout;
    /** 职位容器 */
    private RelativeLayout postLayout;
    /** 电话容器 */
    private RelativeLayout phoneLayout;
    /** 邮件容器 */
    private RelativeLayout emailLayout;
    /** 地址容器 */
    private RelativeLayout addressLayout;
    /** 电话明细容器 */
    private LinearLayout phoneContainer;
    /** 邮件明细容器 */
    private LinearLayout emailContainer;
    // 扩展信息布局容器
    private LinearLayout privacyContainer;
    // 性别显示TextView
    private TextView sexText;
    // 工号显示TextView
    private TextView jobIdText;
    // 部门显示TextView
    private TextView deptText;
    // 职位显示TextView
    private TextView postText;
    // 地址显示TextView
    private TextView addressText;
    // 扩展信息标题TextView
    private TextView privacyTitleText;

    /** 联系人对象 */
    private Contact contact;
    /** 域设置信息 */
    private DomainSetting domainSetting;
    /** 保存信息为联系人任务 */
    private SaveContactTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visiting_card);

        // The contact must be read before findViews, which puts its name in the title bar;
        // findViews must run before setLongClickListeners and showCard, which use the view fields
        // it assigns.
        readIntent();

        findViews();
        setLongClickListeners();
        showCard();
    }

    /**
     * With no contact, fillCard never runs, so domainSetting stays null and showMenu later offers
     * only forward and copy.
     */
    private void showCard() {
        if (contact != null) {
            fillCard();
        } else {

            // Only the title bar stays usable: the toast reports the error and the whole scroll
            // area is hidden.
            showCenterToastRes(R.string.data_error);
            hideContent();
        }
    }

    /**
     * 填充个人名片
     */
    private void fillCard() {
        // Becomes true when any of the four top rows (sex, job id, department, post) is shown; the
        // phone and email loops also read and set it to decide which row drops its divider.
        boolean hasTxt = false; // 有无文本

        // 性别
        if (contact.getSex() == null) {
            sexLayout.setVisibility(View.GONE);
        }
        else {
            sexLayout.setVisibility(View.VISIBLE);
            // Any non-null sex other than MALE shows the female string.
            if (contact.getSex() == Sex.MALE) {
                sexText.setText(R.string.male);
            } else {
                sexText.setText(R.string.female);
            }
            hasTxt = true;
        }

        // 工号
        if (!TextUtils.isEmpty(contact.getEmployeeId())) {
            jobIdLayout.setVisibility(View.VISIBLE);
            jobIdText.setText(contact.getEmployeeId().trim());
            hasTxt = true;

        } else {
            jobIdLayout.setVisibility(View.GONE);
        }

        // 部门
        if (!TextUtils.isEmpty(contact.getDepartment())) {
            deptLayout.setVisibility(View.VISIBLE);
            deptText.setText(contact.getDepartment().trim());
            hasTxt = true;

        } else {
            deptLayout.setVisibility(View.GONE);
        }

        // 职位
        if (!TextUtils.isEmpty(contact.getPost())) {
            postLayout.setVisibility(View.VISIBLE);
            postText.setText(contact.getPost().trim());
            hasTxt = true;

        } else {
            postLayout.setVisibility(View.GONE);
        }

        // 没有文本项时隐藏分隔线
        if (!hasTxt) {
            // Both dividers go only when none of the four top rows was shown, e.g. a contact with
            // just phones and emails.
            findViewById(R.id.view_line_1).setVisibility(View.GONE);
            findViewById(R.id.view_line_2).setVisibility(View.GONE);
        }

        // Stored in the field so that showMenu and copyCardText apply the same hide rule later; it
        // is read again from the session each time fillCard runs.
        domainSetting = SessionState.getInstance().domainSetting;
        // Without a blob the phone and email sections are left in whatever visibility the layout
        // gives them.
        if (null != contact.getContactBlob()) {
            // 电话
            List<PhoneType> phoneTypeList = contact.getContactBlob().phoneTypeList;
            // A null domainSetting hides phones as well, so numbers show only when the domain
            // setting is present and neither it nor this contact hides them.
            if (phoneTypeList != null && phoneTypeList.size() > 0
                    && domainSetting != null
                    && domainSetting.hideContentNumber != DomainSetting.HIDE
                    && contact.hideAccount != DomainSetting.HIDE) {
                phoneLayout.setVisibility(View.VISIBLE);
                // Clearing first keeps rows from doubling if the card is filled again; if every
                // entry has an empty value, the section stays visible with no rows.
                phoneContainer.removeAllViews();
                for (int i = 0; i < phoneTypeList.size(); i++) {
                    if (TextUtils.isEmpty(phoneTypeList.get(i).value)) {
                        continue;
                    }

                    // Inflated without attaching, so the row gets the container's layout params
                    // but joins it only at addView, after its label, text and listener are set.
                    View v = getLayoutInflater().inflate(R.layout.item_visiting_card,
                            phoneContainer, false);

                    // If nothing above has been shown, the divider on the first row shown is hidden
                    // so the list does not start with a line. After that, hasTxt is set so the
                    // email block keeps its divider.
                    if (!hasTxt && phoneContainer.getChildCount() == 0) {
                        v.findViewById(R.id.imgvi_line).setVisibility(View.GONE);
                        hasTxt = true;
                    }
                    TextView txt = (TextView) v.findViewById(R.id.txt_label);
                    // Each shown entry must have a non-null type; its name goes to
                    // getPhoneTypeLabel for the row label.
                    txt.setText(getPhoneTypeLabel(phoneTypeList.get(i).type.name));
                    txt = (TextView) v.findViewById(R.id.txt_content);
                    txt.setText(phoneTypeList.get(i).value.trim());
                    // 长按 拷贝或拨打
                    v.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // The number is read back from the row's own content view, so the
                            // listener holds no list index and gets the trimmed value.
                            CharSequence text = ((TextView)v.findViewById(R.id.txt_content)).getText();
                            MoaSelectDialog dialog = new MoaSelectDialog(VisitingCardActivity.this,
                                    R.string.operation,
                                    new String[] { getString(R.string.copy), getString(R.string.call) },
                                    new MoaSelectDialog.OnItemSelectListener() {
                                        @Override
                                        public void onItemSelected(int index, String titleString) {

                                            // Indexes follow the items array: 0 is copy, 1 is
                                            // call.
                                            if (index == 1) {

                                                // 拨打电话并记录一条通话消息
                                                if(contact != null && !TextUtils.isEmpty(text))
                                                {
                                                    // The dial starts before the message is logged, so a
                                                    // failed insert, which is only printed, does not
                                                    // stop the call.
                                                    PhoneUtils.dial(VisitingCardActivity.this, text.toString());

                                                    IMUserChatMessage message = ChatMessageFactory.createCallMessage(contact,text.toString());
                                                    // The logged call message is built for this contact,
                                                    // marked as sent, and carries the dialled number as
                                                    // its text.
                                                    message.sendStatus = SendStatus.SUCCESS;
                                                    message.setTxtContent(text.toString());
                                                    try
                                                    {
                                                        ChatMessageDao.INSTANCE.insertMessage(message);
                                                    }
                                                    catch(SQLException e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else if (index == 0) {
                                                ClipboardUtils.copy(text);
                                            }
                                        }
                                    });
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                            // Returning true consumes the long press, so no click follows it.
                            return true;
                        }
                    });

                    phoneContainer.addView(v);
                }
            } else {
                phoneLayout.setVisibility(View.GONE);
            }

            // 邮件
            List<EmailType> emailTypeList = contact.getContactBlob().emailTypeList;

            // Emails do not depend on domainSetting or hideAccount; they show even when numbers
            // are hidden.
            if (emailTypeList != null && emailTypeList.size() > 0) {
                emailLayout.setVisibility(View.VISIBLE);
                emailContainer.removeAllViews();
                for (int i = 0; i < emailTypeList.size(); i++) {
                    if (TextUtils.isEmpty(emailTypeList.get(i).value)) {
                        continue;
                    }

                    View v = getLayoutInflater().inflate(R.layout.item_visiting_card, emailContainer, false);
                    // The row at list index 0 loses its divider only when nothing above it was
                    // shown; if phones were shown, hasTxt is already true and every divider stays.
                    if (!hasTxt && i == 0) {
                        v.findViewById(R.id.imgvi_line).setVisibility(View.GONE);
                        hasTxt = true;
                    }
                    TextView txt = (TextView) v.findViewById(R.id.txt_label);
                    // Every email row gets the same mail_title label, whatever its type.
                    txt.setText(R.string.mail_title);
                    txt = (TextView) v.findViewById(R.id.txt_content);
                    txt.setText(emailTypeList.get(i).value.trim());
                    v.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // Email rows offer only copy, unlike phone rows.
                            showCopyDialog(((TextView)v.findViewById(R.id.txt_content)).getText());

                            return true;
                        }
                    });
                    emailContainer.addView(v);
                }
            } else {
                emailLayout.setVisibility(View.GONE);
            }
        }

        // 地址
        if (!TextUtils.isEmpty(contact.getAddress())) {
            // The address row does not touch hasTxt, since no later row reads it.
            addressLayout.setVisibility(View.VISIBLE);
            addressText.setText(contact.getAddress().trim());
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        // 扩展信息
        Contact myself = MoaApplication.getInstance().getCurrentContact();
        // Extended info needs a known current user who either holds the roster-management
        // privilege or is viewing their own card (same serverId); contact is non-null here because
        // fillCard only runs from showCard's non-null branch.
        if (myself != null
                && (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_ROSTER) || (contact != null && contact.serverId == myself.serverId))) {
            List<Contact.ContactExtendData> extendDataList = null;
            if (contact.contactBlob != null) {
                extendDataList = contact.contactBlob.contactExtendDataList;
            }

            // Stays false unless at least one entry is non-null with a non-empty data array, e.g.
            // two entries that both have empty arrays keep the section hidden.
            boolean bShowExtends = false;// 判断下显示扩展信息的容器,如果存在内容才显示

            if (extendDataList != null) {
                for (Contact.ContactExtendData d : extendDataList) {
                    if (d != null && d.data != null && d.data.length > 0) {
                        bShowExtends = true;
                        break;
                    }
                }
            }

            if (bShowExtends) {
                privacyContainer.setVisibility(View.VISIBLE);
                privacyTitleText.setVisibility(View.VISIBLE);
            } else {
                privacyContainer.setVisibility(View.GONE);
                privacyTitleText.setVisibility(View.GONE);
            }

            // 添加扩展信息
            PrivacyHelper helper = new PrivacyHelper();
            ArrayList pList = new ArrayList();
            // Items are added whether or not the container was made visible, using a fresh empty
            // list and the privacy item layout.
            helper.addPrivacyItems(this, contact, privacyContainer, pList, R.layout.contact_card_item_privacy_info, false, null);
        } else {
            // Users without the privilege who are viewing someone else never see the extended
            // section.
            privacyContainer.setVisibility(View.GONE);
            privacyTitleText.setVisibility(View.GONE);
        }

    }

    /**
     * 有关的内容视图设置为隐藏
     */
    private void hideContent() {
        scrollMain.setVisibility(View.GONE);
    }

    /**
     * Each listener copies the text currently shown, so the sex row copies the localized male or
     * female string; rows set to GONE cannot be pressed, so their listeners never fire.
     */
    private void setLongClickListeners() {
        sexLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyDialog(sexText.getText());
                return true;
            }
        });

        jobIdLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyDialog(jobIdText.getText());
                return true;
            }
        });

        deptLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyDialog(deptText.getText());
                return true;
            }
        });

        postLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyDialog(postText.getText());
                return true;
            }
        });

        addressLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showCopyDialog(addressText.getText());
                return true;
            }
        });
    }

    /**
     * 查找视图
     */
    private void findViews() {
        // This activity is the title bar's click listener; onClick handles the view_title_left and
        // view_title_right ids, and the center label is empty when contact is null.
        TitleBar.createTitleWithListener(this, R.string.title_null, this,
                        ImageButton.class, R.drawable.new_back_btn,
                        TitleBar.separatorMarker, ImageButton.class,
                        R.drawable.forward).setCenterLabel((contact == null ? "" : contact.getName()));
        scrollMain = (ScrollView) findViewById(R.id.scroll_main);
        sexLayout = (RelativeLayout) findViewById(R.id.rl_sex);
        jobIdLayout = (RelativeLayout) findViewById(R.id.rl_job_id);
        deptLayout = (RelativeLayout) findViewById(R.id.rl_dept);
        postLayout = (RelativeLayout) findViewById(R.id.rl_post);
        phoneLayout = (RelativeLayout) findViewById(R.id.ll_phone);
        emailLayout = (RelativeLayout) findViewById(R.id.ll_email);
        phoneContainer = (LinearLayout) findViewById(R.id.ll_phone_container);
        emailContainer = (LinearLayout) findViewById(R.id.ll_email_container);
        addressLayout = (RelativeLayout) findViewById(R.id.ll_address);
        privacyContainer = (LinearLayout) findViewById(R.id.privacy_container);
        sexText = (TextView) findViewById(R.id.txt_sex);
        jobIdText = (TextView) findViewById(R.id.txt_job_id);
        deptText = (TextView) findViewById(R.id.txt_dept);
        postText = (TextView) findViewById(R.id.txt_post);
        addressText = (TextView) findViewById(R.id.txt_address);
        privacyTitleText = (TextView) findViewById(R.id.privacy_sub_title);
    }

    /**
     * 读取传递过来的数据
     */
    private void readIntent() {
        // Without the extra, contact stays null and showCard shows the error state.
        if (getIntent().hasExtra("contact")) {
            contact = getIntent().getParcelableExtra("contact");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Any other view id is ignored.
        switch (v.getId()) {
        case R.id.view_title_left:
            finish();
            break;
        case R.id.view_title_right:
            showMenu();
            break;
        default:
            break;
        }
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        String[] items;
        // 判断是否设置隐藏号码
        if (domainSetting != null && domainSetting.hideContentNumber != DomainSetting.HIDE
                && contact.hideAccount != DomainSetting.HIDE) {
            items = new String[] { getString(R.string.forward), getString(R.string.copy_visiting_card),
                    getString(R.string.save_to_contacts) };
        } else {
            items = new String[] { getString(R.string.forward), getString(R.string.copy_visiting_card) };
        }
        MoaSelectDialog dialog = new MoaSelectDialog(VisitingCardActivity.this, R.string.card_type_no_braces, items,
                new MoaSelectDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int index, String titleString) {
                        // Indexes match the items array, so case 2 is reachable only with the
                        // three-item array.
                        switch (index) {
                            case 0:
                                // 点击转发
                                if (contact != null) {
                                    shareCard();
                                }
                                break;
                            case 1:
                                // 点击复制
                                if (contact != null) {
                                    copyCardText();
                                }
                                break;
                            case 2:
                                // 点击保存为联系人
                                if (contact != null) {
                                    startSaveTask();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 转发个人名片
     */
    private void shareCard()
    {
        // 分享Json
        ShareJsonParser.ShareUserCard card = new ShareJsonParser.ShareUserCard();
        card.sid = contact.serverId;
        card.name = contact.name;
        card.departmentName = contact.department;
        card.position = contact.post;
        card.thumbLabel = contact.thumbLabel;
        // mobile stays empty when hideAccount equals 1; otherwise the contact detail is loaded
        // first and the first phone entry's value is taken, which can itself be empty.
        card.mobile = "";//不设置默认隐藏
        if (contact.hideAccount != 1) {
            //获取联系人明细信息
            ContactUpdater.loadContactDetail(contact);
            if (contact.getContactBlob() != null) {
                Contact.ContactBlob contactBlob = contact.getContactBlob();
                if (CollectionUtils.isNotEmpty(contactBlob.phoneTypeList)) {
                    card.mobile = contactBlob.phoneTypeList.get(0).value;
                }
            }
        }
        // 创建分享聊天消息
        IMBaseChatMessage chatMessage = ChatMessageFactory.createCardMessage(card);
        // The content type is set explicitly on the message returned by the factory.
        chatMessage.setContentType(IMContentType.CT_USER_CARD);

        ArrayList<IMBaseChatMessage> chatMessageList = new ArrayList<IMBaseChatMessage>();
        chatMessageList.add(chatMessage);

        // 跳转
        IntentLauncher.ShareNavigator.shareChatMessages(this, chatMessageList);
    }

    /**
     * 复制名片信息
     */
    private void copyCardText() {
        // Each part is either empty or ends with a newline, so missing fields leave no blank
        // lines.
        String nameText = "";
        String deptPostText = "";
        String phoneText = "";
        String emailText = "";

        // 名字
        if (!TextUtils.isEmpty(contact.getName())) {
            nameText = contact.getName().trim() + "\n"; // 姓名
        }

        // 部门、职位
        if (!TextUtils.isEmpty(contact.getDepartment())) {
            // The department keeps a trailing space even with no post, e.g. "Sales \n".
            deptPostText = contact.getDepartment().trim() + " "; // 部门
        }
        if (!TextUtils.isEmpty(contact.getPost())) {
            deptPostText = deptPostText + contact.getPost().trim(); // 职位
        }
        if (!deptPostText.equals("")) {
            deptPostText = deptPostText + "\n";
        }

        // 电话、邮箱
        if (null != contact.getContactBlob()) {
            List<PhoneType> phoneTypeList = contact.getContactBlob().phoneTypeList;
            if (phoneTypeList != null && phoneTypeList.size() > 0) {
                for (PhoneType phoneType : phoneTypeList) {
                    if (!TextUtils.isEmpty(phoneType.value)) {
                        // Every non-empty value is followed by a space, e.g. phones 123 and 456
                        // give "123 456 ".
                        phoneText = phoneText + phoneType.value.trim() + " ";
                    }
                }
            }
            List<EmailType> emailTypeList = contact.getContactBlob().emailTypeList;
            if (emailTypeList != null && emailTypeList.size() > 0) {
                for (EmailType emailType : emailTypeList) {
                    if (!TextUtils.isEmpty(emailType.value)) {
                        emailText = emailText + emailType.value.trim() + " ";
                    }
                }
            }
        }
        if (!phoneText.equals("")) {
            phoneText = phoneText + "\n";
        }
        if (!emailText.equals("")) {
            emailText = emailText + "\n";
        }

        // 判断是否设置隐藏号码
        String cardText;
        // When numbers are hidden, phoneText is built but dropped from the result.
        if (domainSetting != null && domainSetting.hideContentNumber != DomainSetting.HIDE
                && contact.hideAccount != DomainSetting.HIDE) {
            cardText = nameText + deptPostText + phoneText + emailText;
        } else {
            cardText = nameText + deptPostText + emailText;
        }
        if (cardText.endsWith("\n")) {
            cardText = cardText.substring(0, cardText.length() - "\n".length());
        }

        ClipboardUtils.copy(cardText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute for that
        // task.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    private void startSaveTask() {
        // An unfinished earlier task is cancelled so that only the newest task's onPostExecute
        // dismisses the loading dialog.
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
            saveTask = null;
        }
        saveTask = new SaveContactTask();
        // 高版本使用线程池并行执行
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    // 保存一个联系人到联系人应用
    private void saveToContacts() {
        // Called from doInBackground, so the provider calls run off the main thread.
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Null account type and name make a local device contact not tied to a sync account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, contact.name).build());

            List<PhoneType> phoneTypeList = contact.getContactBlob() == null ? null : contact.getContactBlob().phoneTypeList;
            if (phoneTypeList != null) {
                for (PhoneType pt : phoneTypeList) {
                    // Null entries are skipped, but entries with empty values are still inserted,
                    // unlike on the card; each entry's type must be non-null.
                    if (pt != null) {
                        Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                        builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, pt.value);
                        addPhoneData(pt.type.name, builder);
                        ops.add(builder.build());
                    }
                }
            }

            List<EmailType> emailTypeList = contact.getContactBlob() == null ? null : contact.getContactBlob().emailTypeList;
            if (emailTypeList != null) {
                for (EmailType et : emailTypeList) {
                    if (et != null) {
                        Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                        builder.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, et.value);
                        addEmailData(et.type, builder);
                        ops.add(builder.build());
                    }
                }
            }

            // All rows are sent in one applyBatch call; the three caught exceptions all show the
            // same toast string.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
            showCenterToastRes(R.string.get_contact_privilege_fail);
        } catch (OperationApplicationException e) {
            showCenterToastRes(R.string.get_contact_privilege_fail);
            e.printStackTrace();
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            showCenterToastRes(R.string.get_contact_privilege_fail);
        }
    }

    /**
     * Every phone is stored as Phone.TYPE_CUSTOM, which needs a LABEL to display.
     * OFTEN, MOBILE and any unknown type get the cell_phone label. WORK and HOME get the telephone
     * label.
     */
    public Builder addPhoneData(String phoneType, Builder builder) {

        String telephoneLabel = getString(R.string.telephone);
        String cellPhoneLabel = getString(R.string.cell_phone);

        if ("OFTEN".equals(phoneType)) {
            builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
            builder.withValue(Phone.LABEL, cellPhoneLabel);
        } else {
            if ("WORK".equals(phoneType)) {
                builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
                builder.withValue(Phone.LABEL, telephoneLabel);
            } else {
                if ("HOME".equals(phoneType)) {
                    builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
                    builder.withValue(Phone.LABEL, telephoneLabel);
                } else {
                    if ("MOBILE".equals(phoneType)) {
                        builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
                        builder.withValue(Phone.LABEL, cellPhoneLabel);
                    } else {
                        builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
                        builder.withValue(Phone.LABEL, cellPhoneLabel);
                    }
                }
            }
        }

        // Returns the same builder it was given; saveToContacts ignores the return value and
        // builds from its own reference.
        return builder;
    }

    /**
     * Every email is stored with type 0, the custom type, and the gongzuo string as its label, so
     * all saved addresses share one label.
     */
    public Builder addEmailData(EType emailType, Builder builder) {
        String string = getString(R.string.gongzuo);
        builder.withValue(Email.TYPE, 0);
        builder.withValue(Email.LABEL, string);
        return builder;
    }

    /**
     * 个人名片保存至本地联系人
     */
    private class SaveContactTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The loading dialog shown here is dismissed only through onPostExecute, which a
            // cancelled task never reaches.
            showLoading(R.string.save_now);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions that saveToContacts does not handle itself are printed here, so the
                // task still completes normally and the dialog is dismissed.
                saveToContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            onSaveFinished(v);
        }

        protected void onSaveFinished(Void v) {
            dismissLoadingDialog();
        }
    }

    /**
     * A one-item dialog, so any selection copies; text is final so the inner listener can capture
     * it.
     */
    private void showCopyDialog(final CharSequence text) {
        MoaSelectDialog dialog = new MoaSelectDialog(VisitingCardActivity.this,
                R.string.operation,
                new String[]{ getString(R.string.copy) },
                new MoaSelectDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int index, String titleString) {
                        // The index is not checked because the dialog has only the copy item.
                        ClipboardUtils.copy(text);
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
