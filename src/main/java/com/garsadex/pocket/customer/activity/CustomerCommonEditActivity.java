/*
 * Base screen for creating or editing a customer. It builds editable forms for the customer fields
 * and a growing list of contact blocks, adds the enterprise's enabled label fields once the
 * settings load, and turns the forms into a Customer when the user taps complete. onCreate runs
 * parseIntent, initViews, initButtons and loadAttrs in that order. Subclasses choose the optional
 * fields through getShownFieldTypes, call setupFields to add them, place label forms in
 * addLabelForms and store the result in saveCustomer. contactFormMap ties each contact block to
 * its map from field number to form.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.CustomerPermissions;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.customer.wedget.ContactInfoFrame;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;
import com.garsadex.pocket.uin.widget.Form;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 新建/编辑客户的公共界面: 客户字段(名称、地址、电话、网址、简介), 若干联系人块(ContactInfoFrame),
 * 企业设置的标签字段, 可见范围. 字段的编号为 PB_CustmAttrType 的序号, 子类用 getShownFieldTypes 给出
 * 要显示的可选字段; 完成时由 buildCustomer 组成客户交给子类的 saveCustomer.
 */
public abstract class CustomerCommonEditActivity extends BaseUmengStatisActivity implements View.OnClickListener {

    protected static final int FIELD_CUSTOMER_PHONE = 3;
    protected static final int FIELD_CONTACT_NAME = 4;
    protected static final int FIELD_CONTACT_MOBILE = 5;
    protected static final int FIELD_CONTACT_PHONE = 6;
    protected static final int FIELD_CONTACT_TITLE = 7;
    protected static final int FIELD_CONTACT_MAIL = 8;
    protected static final int FIELD_CONTACT_IM = 9;
    protected static final int FIELD_CONTACT_FAX = 10;
    protected static final int FIELD_CONTACT_NOTE = 11;
    protected static final int FIELD_CUSTOMER_WEBSITE = 13;
    protected static final int FIELD_CUSTOMER_INTRODUCTION = 14;

    /** 从手机通讯录选联系人的请求码 */
    private static final int REQUEST_PHONE_CONTACT = 1004;
    /** 在地图上选客户位置的请求码 */
    private static final int REQUEST_MAP_LOCATION = 1005;

    /** 联系人字段的编号与名称, 按显示顺序 */
    private static final int[][] CONTACT_FIELDS = {
            {FIELD_CONTACT_NAME, R.string.name},
            {FIELD_CONTACT_MOBILE, R.string.mobile},
            {FIELD_CONTACT_PHONE, R.string.telephone},
            {FIELD_CONTACT_TITLE, R.string.contact_post},
            {FIELD_CONTACT_MAIL, R.string.customer_mails},
            {FIELD_CONTACT_IM, R.string.qq},
            {FIELD_CONTACT_FAX, R.string.fax},
            {FIELD_CONTACT_NOTE, R.string.contacts_note}};

    /** 客户名称 */
    protected TextImageNormalForm addTravelTv;
    /** 客户地址 */
    protected TextImageNormalForm addOverTimeTv;
    /** 客户电话(显示时才有) */
    protected TextImageNormalForm scrollView;
    /** 客户网址(显示时才有) */
    protected TextImageNormalForm travelLayout;
    /** 客户简介(显示时才有) */
    protected TextImageNormalForm totalHoursFieldView;

    /** 联系人块, 按显示顺序 */
    protected List<ContactInfoFrame> reasonEdit = new ArrayList<ContactInfoFrame>();
    /** 每个联系人块里: 字段编号 -> 表单 */
    protected Map<ContactInfoFrame, Map<Integer, Form>> contactFormMap = new HashMap<ContactInfoFrame, Map<Integer, Form>>();

    /** 企业打开的标签字段 */
    protected List<CustomerAttr> overTimeItemManager = new ArrayList<CustomerAttr>();
    /** 标签字段(attrType 即标签分类ID) -> 该分类及其标签 */
    protected Map<Long, CustomerLabelRecord> attrExtraMap = new HashMap<Long, CustomerLabelRecord>();
    /**
     * Attribute types a subclass records through markAttrUsed and checks with isAttrShown; nothing
     * else here reads or clears the set.
     */
    private final Set<Long> usedAttrs = new HashSet<Long>();

    /**
     * 标签字段的点击: 在该分类的标签中选一个, 选中的标签记为表单的 backup
     */
    protected View.OnClickListener labelFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Label forms do nothing on a deleted customer, and views of any other type never open
            // the chooser.
            if (isReadOnly() || !(v instanceof TextImageNormalForm)) {
                return;
            }
            chooseLabel((TextImageNormalForm) v);
        }
    };

    /** 正在显示的选择框(没有时为 null) */
    protected Dialog calendarDialog;

    /** 编辑的已有客户, 新建时为 null */
    protected Customer editingCustomer;

    /**
     * Whether contact blocks after the first show their remove control; addContactFrame reads it
     * for new blocks and setEditable applies it to existing ones.
     */
    private boolean editable;

    /** 正在从手机通讯录填写的联系人块 */
    private ContactInfoFrame importingFrame;

    private LinearLayout baseFormsLayout;
    private LinearLayout contactsLayout;
    private TextImageNormalForm visibleRangeForm;
    /** 地图上选的客户位置 [纬度, 经度], 没选时为 null */
    private double[] pickedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_common_edit);
        // The layouts are looked up before initViews because addBaseForm appends to
        // baseFormsLayout and counts its children.
        baseFormsLayout = (LinearLayout) findViewById(R.id.layout_customer_base_forms);
        contactsLayout = (LinearLayout) findViewById(R.id.layout_customer_contacts);
        visibleRangeForm = (TextImageNormalForm) findViewById(R.id.form_visible_range);
        // Runs first so that state a subclass reads from the intent, such as editingCustomer, is
        // in place before any view is built.
        parseIntent();
        initViews();
        initButtons();
        // The settings load starts last; its answer arrives later on the UI thread and adds the
        // label forms.
        loadAttrs();
    }

    /**
     * 可选字段中要显示的(PB_CustmAttrType 的序号)
     */
    protected abstract int[] getShownFieldTypes();

    /** 完成: 保存组好的客户 */
    protected abstract void saveCustomer(Customer customer);

    protected void parseIntent() {
    }

    protected void initViews() {
        // This activity is passed as the listener, so the cancel and complete texts reach onClick.
        TitleBar.createTitleWithListener(this, R.string.new_customer_title, this,
                TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.task_complete);
        addTravelTv = addBaseForm(R.string.customer_name);
        addOverTimeTv = addBaseForm(R.string.address);
        // 地址旁的定位图标: 在地图上选客户的位置, 选中的地址填入地址栏(仍可修改)
        addOverTimeTv.setExtraIcon(R.drawable.customer_location);
        addOverTimeTv.findViewById(R.id.form_extra_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.CommonNavigator.openShareLocation(CustomerCommonEditActivity.this, REQUEST_MAP_LOCATION,
                        getString(R.string.map_locate));
            }
        });
        visibleRangeForm.setName(R.string.visible_range);
        // Shows the current user's name, or nothing when that contact is not found; the form
        // cannot be edited here.
        Contact me = ContactService.getContact(MoaApplication.getInstance().getCurrentUserId());
        visibleRangeForm.setValue(me == null ? "" : me.name);
        visibleRangeForm.setEditable(false);
    }

    protected void initButtons() {
        findViewById(R.id.txt_add_contact).setOnClickListener(this);
    }

    /**
     * 按 getShownFieldTypes 加上可选的客户字段和第一个联系人块
     */
    protected void setupFields() {
        // Optional customer forms are appended after name and address in a fixed order: phone,
        // website, introduction. A form that is left out keeps its field null, and buildCustomer
        // turns that into a null value.
        if (isFieldShown(FIELD_CUSTOMER_PHONE)) {
            scrollView = addBaseForm(R.string.cusno);
        }
        if (isFieldShown(FIELD_CUSTOMER_WEBSITE)) {
            travelLayout = addBaseForm(R.string.websites);
        }
        if (isFieldShown(FIELD_CUSTOMER_INTRODUCTION)) {
            totalHoursFieldView = addBaseForm(R.string.customer_note);
        }
        // The first contact block is added only when none exists yet.
        if (reasonEdit.isEmpty()) {
            addContactFrame();
        }
    }

    private TextImageNormalForm addBaseForm(int nameRes) {
        TextImageNormalForm form = new TextImageNormalForm(this);
        form.setName(nameRes);
        form.setEditable(true);
        // A divider goes above every base form except the first one in the layout.
        form.showTopDivider(baseFormsLayout.getChildCount() > 0);
        form.setTopDividerIndent(true);
        baseFormsLayout.addView(form);
        return form;
    }

    /**
     * 加一个联系人块, 带上要显示的联系人字段; 编辑模式下第二个起可以删除
     */
    protected ContactInfoFrame addContactFrame() {
        final ContactInfoFrame frame = new ContactInfoFrame(this);
        // The number is taken before the block is added, so the first block is titled with 1.
        frame.setTitle(getString(R.string.contact_n, reasonEdit.size() + 1));
        // LinkedHashMap keeps the CONTACT_FIELDS order. A field that is not shown gets no entry,
        // so lookups for it return null.
        Map<Integer, Form> forms = new LinkedHashMap<Integer, Form>();
        for (int[] field : CONTACT_FIELDS) {
            if (!isFieldShown(field[0])) {
                continue;
            }
            Form form = new Form(this);
            form.setName(field[1]);
            // Forms on a deleted customer are built read-only.
            form.setEditable(!isReadOnly());
            form.showTopDivider(!forms.isEmpty());
            form.setTopDividerIndent(true);
            frame.addView(form);
            forms.put(field[0], form);
        }
        frame.setOnRemoveListener(new ContactInfoFrame.OnRemoveListener() {
            @Override
            public void onRemove(ContactInfoFrame f) {
                removeContactFrame(f);
            }
        });
        frame.findViewById(R.id.txt_contact_frame_import).setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);
        frame.findViewById(R.id.txt_contact_frame_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已填了姓名时, 选中后先确认覆盖当前联系人
                importingFrame = frame;
                IntentLauncher.CommonNavigator.openPhoneContactSelect(CustomerCommonEditActivity.this,
                        !TextUtils.isEmpty(formValue(contactFormMap.get(frame), FIELD_CONTACT_NAME)), REQUEST_PHONE_CONTACT);
            }
        });
        // Checked before the block is added, so the first block never gets edit mode.
        frame.setEditMode(editable && !reasonEdit.isEmpty());
        reasonEdit.add(frame);
        contactFormMap.put(frame, forms);
        contactsLayout.addView(frame);
        return frame;
    }

    private void removeContactFrame(ContactInfoFrame frame) {
        // Remaining blocks are renumbered in order: removing block 2 of 3 retitles the old block 3
        // as block 2.
        reasonEdit.remove(frame);
        contactFormMap.remove(frame);
        contactsLayout.removeView(frame);
        for (int i = 0; i < reasonEdit.size(); i++) {
            reasonEdit.get(i).setTitle(getString(R.string.contact_n, i + 1));
        }
    }

    /**
     * 是否编辑已有客户: 编辑时除第一个外的联系人可以删除
     */
    protected void setEditable(boolean editable) {
        this.editable = editable;
        // Starts at index 1, so the first block is left as it is.
        for (int i = 1; i < reasonEdit.size(); i++) {
            reasonEdit.get(i).setEditMode(editable);
        }
    }

    /** 已删除的客户只读: 不能改字段, 退出前总要确认 */
    protected boolean isReadOnly() {
        return editingCustomer != null && editingCustomer.isDelete == IsDelete.YES;
    }

    protected void setVisibleRangeHidden(boolean hidden) {
        visibleRangeForm.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * 可选字段要显示: 在 getShownFieldTypes 中, 且企业没有关掉
     */
    protected boolean isFieldShown(int fieldType) {
        // A field shows only when the subclass lists it and the enterprise settings do not turn it
        // off. While CustomerPermissions holds no settings, every listed field counts as visible.
        int[] shown = getShownFieldTypes();
        if (shown != null) {
            for (int t : shown) {
                if (t == fieldType) {
                    return CustomerPermissions.getInstance().isFieldVisible(fieldType);
                }
            }
        }
        return false;
    }

    protected boolean isAttrShown(long attrType) {
        return usedAttrs.contains(attrType);
    }

    protected void markAttrUsed(long attrType) {
        usedAttrs.add(attrType);
    }

    protected boolean isFrameModified(ContactInfoFrame frame) {
        return frame.isModified();
    }

    /**
     * 读企业的字段设置: 打开的标签分类进入 overTimeItemManager, 然后加到第一个联系人块后
     */
    private void loadAttrs() {
        CustomerService.loadCustomerAttrs(new LoadCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A closing page, a failed request or empty data leaves the screen without
                        // label fields.
                        if (isFinishing() || isActivityDestroyed() || result.isError || result.data == null) {
                            return;
                        }
                        CustomerAttrVo vo = (CustomerAttrVo) result.data;
                        // The shared settings are replaced, so later visibility checks anywhere in
                        // the process use them.
                        CustomerPermissions.getInstance().update(vo);
                        overTimeItemManager.clear();
                        attrExtraMap.clear();
                        // Categories are indexed by their label ID so that a label setting can be
                        // matched through its attrType.
                        for (CustomerLabelRecord record : vo.labelRecords) {
                            if (record.customerLabel != null) {
                                attrExtraMap.put(record.customerLabel.id, record);
                            }
                        }
                        for (CustomerAttr attr : vo.labelAttrs) {
                            // A label field is kept only when it is switched on and its category
                            // came back in labelRecords; e.g. an enabled setting whose category ID
                            // has no record is dropped.
                            if (attr.onOff == 1 && attrExtraMap.containsKey(attr.attrType)) {
                                overTimeItemManager.add(attr);
                            }
                        }
                        // Passes null when no contact block exists yet.
                        addLabelForms(reasonEdit.isEmpty() ? null : reasonEdit.get(0));
                    }
                });
            }
        });
    }

    /**
     * 标签字段放进哪个块由子类决定
     */
    protected void addLabelForms(ContactInfoFrame contactFrame) {
    }

    private void chooseLabel(final TextImageNormalForm form) {
        // Expects the form's extra to hold the category record. A form without one, or a category
        // with no labels, opens nothing.
        final CustomerLabelRecord category = (CustomerLabelRecord) form.getExtra();
        if (category == null || category.childCustomerLabels.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<String>();
        // names follows childCustomerLabels index by index, so the selected index picks the
        // matching label record. A label without a name shows as an empty entry.
        for (CustomerLabelRecord child : category.childCustomerLabels) {
            names.add(child.customerLabel == null ? "" : child.customerLabel.name);
        }
        String title = category.customerLabel == null ? "" : category.customerLabel.name;
        calendarDialog = new MoaSelectDialog(this, title, names, new MoaSelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index, String text) {
                calendarDialog = null;
                // The chosen record is kept as the form's backup and its name is shown as the
                // value. The contact block is marked modified only when it is the form's direct
                // parent.
                form.setBackup(category.childCustomerLabels.get(index));
                form.setValue(text);
                for (ContactInfoFrame frame : reasonEdit) {
                    if (form.getParent() == frame) {
                        frame.setModified(true);
                    }
                }
            }
        });
        calendarDialog.show();
    }

    /**
     * 由表单组成客户: 客户字段, 有内容的联系人, 空的标签记录(子类填)
     */
    protected Customer buildCustomer() {
        Customer customer = new Customer();
        // The name and address forms are created in initViews, so they are read without null
        // checks.
        customer.name = addTravelTv.getValue().trim();
        customer.addr = addOverTimeTv.getValue().trim();
        // Coordinates are set only when a place was picked on the map; otherwise the new Customer
        // keeps its own defaults.
        if (pickedPlace != null) {
            customer.latitude = pickedPlace[0];
            customer.longitude = pickedPlace[1];
        }
        customer.number = valueOf(scrollView);
        customer.website = valueOf(travelLayout);
        customer.note = valueOf(totalHoursFieldView);
        customer.contacts = new ArrayList<Customer.CusContact>();
        for (ContactInfoFrame frame : reasonEdit) {
            Map<Integer, Form> forms = contactFormMap.get(frame);
            Customer.CusContact contact = new Customer.CusContact();
            contact.name = formValue(forms, FIELD_CONTACT_NAME);
            contact.mobiles = formValues(forms, FIELD_CONTACT_MOBILE);
            contact.phones = formValues(forms, FIELD_CONTACT_PHONE);
            contact.titles = formValues(forms, FIELD_CONTACT_TITLE);
            contact.emails = formValues(forms, FIELD_CONTACT_MAIL);
            contact.qqs = formValues(forms, FIELD_CONTACT_IM);
            contact.faxes = formValues(forms, FIELD_CONTACT_FAX);
            contact.note = formValue(forms, FIELD_CONTACT_NOTE);
            // Blocks whose values are all empty are left out, so an untouched extra contact block
            // adds nothing. Each list holds at most one value, because every field has a single
            // form.
            if (!TextUtils.isEmpty(contact.name) || !contact.mobiles.isEmpty() || !contact.phones.isEmpty()
                    || !contact.titles.isEmpty() || !contact.emails.isEmpty() || !contact.qqs.isEmpty()
                    || !contact.faxes.isEmpty() || !TextUtils.isEmpty(contact.note)) {
                customer.contacts.add(contact);
            }
        }
        customer.labelDoc = new CustomerLabelDoc();
        return customer;
    }

    private static String valueOf(TextImageNormalForm form) {
        // Returns null when the form does not exist, and a trimmed, possibly empty, string when it
        // does.
        return form == null ? null : form.getValue().trim();
    }

    private static String formValue(Map<Integer, Form> forms, int field) {
        // A null forms map and a missing field both give null.
        Form form = forms == null ? null : forms.get(field);
        return form == null ? null : form.getValue().trim();
    }

    private static List<String> formValues(Map<Integer, Form> forms, int field) {
        List<String> values = new ArrayList<String>();
        String value = formValue(forms, field);
        // Missing or blank input gives an empty list, never a list holding "".
        if (!TextUtils.isEmpty(value)) {
            values.add(value);
        }
        return values;
    }

    /**
     * 地图上选中的位置记下, 其地址填入地址栏; 手机通讯录选中的联系人填入发起选择的联系人块: 姓名与第一个号码(手机)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A map result that cannot be parsed leaves place null and falls through to the contact
        // check, which then returns because the request code differs.
        double[] place = requestCode == REQUEST_MAP_LOCATION && resultCode == RESULT_OK && data != null
                ? MapActivity.parse(data.getStringExtra("location")) : null;
        if (place != null) {
            pickedPlace = place;
            // The address text is built from the same location extra and replaces whatever the
            // user had typed.
            addOverTimeTv.setValue(CustomerMapUtils.formatAddress(data.getStringExtra("location"), ""));
            return;
        }
        if (requestCode != REQUEST_PHONE_CONTACT || resultCode != RESULT_OK || data == null
                || !contactFormMap.containsKey(importingFrame)) {
            return;
        }
        SimpleContact contact = data.getParcelableExtra("extra_simple_contact_selected");
        Map<Integer, Form> forms = contactFormMap.get(importingFrame);
        if (contact != null && forms.get(FIELD_CONTACT_NAME) != null) {
            forms.get(FIELD_CONTACT_NAME).setValue(contact.name == null ? "" : contact.name);
        }
        // Only the first account is used, and it goes into the mobile form. The name and mobile
        // forms are filled only when those fields are shown.
        if (contact != null && !contact.accounts.isEmpty() && forms.get(FIELD_CONTACT_MOBILE) != null) {
            forms.get(FIELD_CONTACT_MOBILE).setValue(contact.accounts.get(0).account);
        }
    }

    /** 退出前确认是否放弃填写的内容 */
    protected void confirmExit() {
        // Subclasses override this to ask first; the back key and the title's left text both go
        // through it.
        finish();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                confirmExit();
                break;
            case R.id.view_title_right:
                // A blank or whitespace-only name stops saving and shows a toast.
                if (TextUtils.isEmpty(addTravelTv.getValue().trim())) {
                    showToastRes(R.string.customer_name_empty);
                    return;
                }
                saveCustomer(buildCustomer());
                break;
            case R.id.txt_add_contact:
                // New blocks follow the current editable state and field settings.
                addContactFrame();
                break;
            default:
                break;
        }
    }
}
