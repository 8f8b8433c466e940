/*
 * Shows one customer's details, either offline from a customer passed in the launching intent or
 * fetched by sid through CustomerService. onCreate reads the intent extras in initViews and then
 * waits for the custom attribute definitions to load before it calls showDetail or loadCustomer.
 * Every load result goes through showDetail, which fills the fixed forms, rebuilds the tag rows
 * and contact views, and sets up the read-only member strip; showDeleted and the retry button
 * cover the other outcomes. Long clicks on forms, tag rows, custom props and contact items all
 * lead to showOperationMenu. The title bar's right button opens a menu that forwards customerVo as
 * an IM card or copies it as text.
 */
package com.garsadex.pocket.customer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.CustomerDetailItem;
import com.garsadex.pocket.customer.CustomerDetailTagItem;
import com.garsadex.pocket.customer.CustomerPermissions;
import com.garsadex.pocket.customer.LongClickCallback;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;
import com.garsadex.pocket.customer.vo.CustomerDetailVo.ContactVo;
import com.garsadex.pocket.customer.wedget.CustomerPropView;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.common.MemberLayout;
import com.garsadex.pocket.uin.widget.Form;
import com.garsadex.pocket.uin.widget.IconForm;
import com.garsadex.pocket.uin.widget.OrangeClassifyTitle;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户详情
 *
 */
public class CustomerDetailActivity extends BaseUmengStatisActivity implements View.OnClickListener, View.OnLongClickListener , CustomerDetailItem.PhoneCallback, CustomerDetailTagItem.LongClickTagCallback, LongClickCallback {

    /****联系信息******/
    private LinearLayout contactContainer;
    /** 标签 父view**/
    private View tagLayout;
    /** ** 标签内容容器 **/
    private LinearLayout tagContainer;
    private OrangeClassifyTitle contactInfoTitle;
    private View contactRoot;
    private TitleBar titleBar;
    /**** 自定义字段 ****/
    private CustomerPropView propView;
    /** 成员布局 **/
    protected MemberLayout memberLayout;

    private IconForm mapForm;// 地图
    private TextImageNormalForm nameForm;// 客户名称
    private TextImageNormalForm noForm;// 客户编号
    private TextImageNormalForm addressForm;// 客户地址
    private TextImageNormalForm websiteForm;//客户网站
    private TextImageNormalForm noteForm;//备注
    private TextImageNormalForm createTimeForm;// 创建日期

    /**
     * Serves both as a status message and as the retry button: it shows the retry prompt, the
     * no-info notice or the deleted notice, and it is enabled only when a tap should reload.
     */
    private TextView tryLoadButton;
    /**
     * Holds every detail view. It stays hidden until showDetail has a non-null customerVo to draw.
     */
    private View showDetailView;

    /**
     * Read from the "customer_sid" extra, which defaults to -1 when absent. Only loadCustomer uses
     * it.
     */
    private long customerSid;
    /**
     * The customer on screen. It is set from the intent in offline mode or from each non-null load
     * result; a result with null data keeps the earlier value. Null means there is nothing to
     * draw.
     */
    private CustomerDetailVo customerVo;
    //是否是离线加载。
    private boolean loadLocal = false;

    /**
     * Used for the dynamically built tag rows. It offers copy only (type 0), because the value is
     * a joined label list.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v instanceof TextImageNormalForm) {
                TextImageNormalForm form = (TextImageNormalForm) v;
                showOperationMenu(form.getValue(), 0);
            }
            return true;
        }
    };


    /**
     * initViews must run before the attribute load, because it sets loadLocal, customerVo and
     * customerSid, which the callback reads.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        initViews();

        CustomerService.loadCustomerAttrs(new LoadCallback() {

            @Override public void onStart() {
            }

            // The result is not inspected, so a failed attribute load still goes on to draw or
            // fetch the customer.
            @Override public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                if (loadLocal) {
                    showDetail();
                } else {
                    loadCustomer();
                }
            }
        });
    }

    /**
     * Refreshes the member strip each time the screen comes back to the foreground, not only after
     * a load.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.memberLayout.refresh();
    }
    @Override protected void onResume() {
        super.onResume();
    }


    @Override protected void onPause() {
        super.onPause();
    }

    @Override public String getPageName() {
        return getString(R.string.umengpage_customer_detail);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by CustomerDetailItem for a contact's phone; null or empty numbers are ignored.
     */
    @Override public void onCall(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dial(this, phone.toString());
        }
    }

    /**
     * Same as onCall, but it opens an SMS to the number instead of dialling.
     */
    @Override public void onSendMessage(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.sendSms(this, phone.toString());
        }
    }

    /**
     * The callback can run once with a LOCALE-sourced result and again with a later one, so each
     * branch redraws from the current customerVo instead of assuming a single answer.
     */
    private void loadCustomer() {
        CustomerService.getCustomerDetail(customerSid, new DataCallback() {

            @Override public <T> void onResult(final DataCallback.DataResult<T> result) {
                // The result can arrive after the user has left the screen; drawing into a
                // finishing activity is skipped.
                if (isFinishing() || isActivityDestroyed()) return;
                // Dismissed before branching, so the dialog shown by the retry tap or by the
                // empty-local case below is cleared whatever the outcome.
                dismissLoadingDialog();
                // 失败
                if (result.isError) {
                    CustomerDetailActivity.this.runOnUiThread(new Runnable() {

                        @Override public void run() {
                            if (isActivityDestroyed()) return;
                            // A deleted customer gets the disabled deleted notice instead of a
                            // retry prompt.
                            if(result.errorCode == ErrorCodes.CUSTOMER_DELETED){
                            	showDeleted();
                            }else{
                            	// Redraws with whatever customerVo already holds: an earlier local
                            	// result stays on screen, and if nothing was loaded the retry
                            	// prompt appears.
                            	showDetail();
                            	// 错误
            					new ErrorHandler().showError(CustomerDetailActivity.this, result.errorCode);
                            }
                        }
                    });
                } else {
                    // Null data does not clear customerVo, so an earlier local copy survives an
                    // empty later result.
                    if (result.data != null) {
                        customerVo = (CustomerDetailVo) result.data;
                    }
                    // When the local store has nothing yet, a loading dialog is shown while
                    // waiting for the next result, instead of flashing the retry view.
                    if (customerVo == null && result.source == DataCallback.ResultSource.LOCALE) {
                        showLoading(R.string.load_data);
                    } else {
                        CustomerDetailActivity.this.runOnUiThread(new Runnable() {

                            @Override public void run() {
                                if (null == CustomerDetailActivity.this || isFinishing()) {
                                    return;
                                }
                                // 如果返回已删除
                                if (customerVo != null && customerVo.deleted) {
                                    showDeleted();
                                    return;
                                }
                                showDetail();
                            }
                        });
                    }
                }
            }

        }, false);
    }

    /**
     * Binds views and wires listeners. It also reads the launching intent, so it must run before
     * any load starts.
     */
    private void initViews() {
        tagLayout = findViewById(R.id.linear_customer_tag);
        tagContainer = (LinearLayout) findViewById(R.id.tag_container);
        contactContainer = (LinearLayout) findViewById(R.id.container);
        propView = (CustomerPropView) findViewById(R.id.customer_prop);
        // Long clicks on custom props come back through onLongClickCallback.
        propView.setLongListener(this); //长按监听

        tryLoadButton = (TextView) findViewById(R.id.try_load);
        showDetailView = findViewById(R.id.show_detail);
        showDetailView.setVisibility(View.GONE);  // 默认先隐藏

        tryLoadButton.setOnClickListener(this);

        contactInfoTitle = (OrangeClassifyTitle) findViewById(R.id.oct_contact_info_title);
        // The back button is on the left and the forward icon on the right; the right side starts
        // hidden and showDetail decides whether to show it.
        titleBar = TitleBar.createTitleWithListener(this,
                R.string.detail, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.forward);
        memberLayout = (MemberLayout) this.findViewById(R.id.ml_member);
        mapForm = (IconForm) this.findViewById(R.id.if_custm_map);
        nameForm = (TextImageNormalForm) findViewById(R.id.tinf_custm_name);

        addressForm = (TextImageNormalForm) findViewById(R.id.tinf_custm_address);
        websiteForm = (TextImageNormalForm) findViewById(R.id.tinf_custm_website);
        noForm = (TextImageNormalForm) findViewById(R.id.tinf_custm_no);
        noteForm = (TextImageNormalForm) findViewById(R.id.tinf_custm_note);
        createTimeForm = (TextImageNormalForm) findViewById(R.id.tinf_create_time);

        contactRoot = findViewById(R.id.contact_root);

        // In offline mode the customer comes parcelled in "customer_obj" and is converted to a
        // detail VO at once. No fetch happens, and showDetail runs right after the attribute load.
        loadLocal = getIntent().getBooleanExtra("load_local", false);
        if (loadLocal) {
            customerVo = CustomerDetailVo.CustomerVoFactory.fromCustomer((Customer) getIntent().getParcelableExtra("customer_obj"));
        }
        customerSid = getIntent().getLongExtra("customer_sid", -1);

        mapForm.setOnClickListener(this);
        // The map form opens the location on click and offers copy on long click.
        mapForm.setOnLongClickListener(this);

        nameForm.setOnLongClickListener(this);
        addressForm.setOnLongClickListener(this);
        websiteForm.setOnLongClickListener(this);
        noForm.setOnLongClickListener(this);
        noteForm.setOnLongClickListener(this);
        createTimeForm.setOnLongClickListener(this);

        titleBar.hideRightView();
    }

    /**
     * Disabled so that tapping the notice does not start another load.
     */
    private void showDeleted() {
        tryLoadButton.setEnabled(false);
        tryLoadButton.setVisibility(View.VISIBLE);
        showDetailView.setVisibility(View.GONE);
        tryLoadButton.setText(R.string.customer_delte);
    }

    /**
     * Safe to call repeatedly: it resets the right button and clears the tag and contact
     * containers before rebuilding, because a later result redraws over an earlier one.
     */
    private void showDetail() {
        if (customerVo == null) {
            tryLoadButton.setEnabled(true);
            tryLoadButton.setVisibility(View.VISIBLE);
            showDetailView.setVisibility(View.GONE);
            // Offline mode has no way to fetch, so the notice is shown disabled instead of as a
            // retry prompt.
            if (loadLocal) {
                tryLoadButton.setText(R.string.no_customer_info);
                tryLoadButton.setEnabled(false);
            } else {
                tryLoadButton.setText(R.string.touch_the_screen_to_retry);
                tryLoadButton.setEnabled(true);
            }
        } else {
            tryLoadButton.setVisibility(View.GONE);
            showDetailView.setVisibility(View.VISIBLE);

            // Hidden first so that a permission granted by an earlier result does not carry over
            // to a redraw.
            titleBar.hideRightView();
            boolean bossPermission = false;
            // The forward/copy menu is available to a boss or to a listed member, never offline. A
            // boss skips the member scan below.
            if (customerVo.isBoss && !loadLocal) {
                titleBar.showRightView();
                bossPermission = true;
            }
            // 如果不是老板权限。
            if (!bossPermission && !loadLocal && customerVo.members != null && customerVo.members.size() > 0) {
                long myUid = MoaApplication.getInstance().getCurrentUserId();
                for (Contact c : customerVo.members) {
                    if (c != null) {
                        // Members are matched to the current user by serverId; null entries are
                        // skipped.
                        if (c.serverId == myUid) {
                            titleBar.showRightView();
                            break;
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(customerVo.name)) {
                nameForm.setValue(customerVo.name);
                nameForm.setVisibility(View.VISIBLE);
            } else {
                nameForm.setVisibility(View.GONE);
            }
            // The number, website and note rows need both a non-empty value and
            // CustomerPermissions field visibility for their keys. The name, address and map rows
            // only need a value.
            if (TextUtils.isEmpty(customerVo.number) || !CustomerPermissions.getInstance().isFieldVisible(12)) {
                noForm.setVisibility(View.GONE);
            } else {
                noForm.setValue(customerVo.number);
                noForm.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(customerVo.website) || !CustomerPermissions.getInstance().isFieldVisible(13)) {
                websiteForm.setVisibility(View.GONE);
            } else {
                websiteForm.setValue(customerVo.website);
                websiteForm.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(customerVo.address)) {
                addressForm.setVisibility(View.GONE);
            } else {
                addressForm.setValue(customerVo.address);
                addressForm.setVisibility(View.VISIBLE);
            }
            // The map row needs a location with a non-empty mapaddr; that address is both the text
            // shown and the text used on click.
            if (customerVo.location != null && !TextUtils.isEmpty(customerVo.location.mapaddr)) {
                mapForm.setVisibility(View.VISIBLE);
                mapForm.setValue(customerVo.location.mapaddr);
            } else {
                mapForm.setVisibility(View.GONE);
            }
            // With no props the prop view is hidden, but it is not shown again here if a later
            // redraw has props.
            if (CollectionUtils.isNotEmpty(customerVo.props)) {
                propView.bindProps(customerVo.props, true);
            } else {
                propView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(customerVo.note) || !CustomerPermissions.getInstance().isFieldVisible(14)) {
                noteForm.setVisibility(View.GONE);
            } else {
                noteForm.setValue(customerVo.note);
                noteForm.setVisibility(View.VISIBLE);
            }
            //标签
            int tagNum = 0;

            // A tag row is added only for a label that has at least one child and passes the label
            // visibility check. The tag section is hidden when no row was added.
            // 本地结果之后还有网络结果, 重画前清掉上次添加的标签和联系人
            tagContainer.removeAllViews();
            contactContainer.removeAllViews();
            // Rows are built only for top-level records; their children supply the row's value,
            // not rows of their own.
            if (null != customerVo.labelDoc && customerVo.labelDoc.labelRecords != null && customerVo.labelDoc.labelRecords.size() > 0) {
                for (CustomerLabelDoc.CustomerLabelRecord clr : customerVo.labelDoc.labelRecords) {
                    if (clr != null && clr.childCustomerLabels != null && clr.childCustomerLabels.size() > 0) {
                        if (clr.customerLabel != null && CustomerPermissions.getInstance().isLabelVisible(clr.customerLabel.id)) {
                            // 名称
                            TextImageNormalForm form = new TextImageNormalForm(this);
                            form.setCenterDividerWidthAndWeight(getResources().getDimensionPixelSize(R.dimen.public_form_margin), 0);
                            form.setLeftWidthAndWeight(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                            form.setRightWidthAndWeight(0, 1);
                            form.setTopDividerIndent(true);
                            form.showTopDivider(true);
                            form.setNameTextColor(getResources().getColor(R.color.form_right_side_normal));
                            form.setValueTextColor(getResources().getColor(R.color.form_text_color_black));
                            form.setValueGravity(Gravity.LEFT);
                            form.showExtraIcon(false);
                            form.setBackgroundColor(Color.WHITE);
                            form.setOnLongClickListener(longClickListener);

                            // The row title comes from the attribute definition for the label id
                            // when one exists, and falls back to the label's own name.
                            CustomerAttr attr = CustomerPermissions.getInstance().getAttr(clr.customerLabel.id);
                            if (attr != null) {
                                form.setName(attr.name);
                            } else {
                                if (null != clr.customerLabel)
                                    form.setName(clr.customerLabel.name);
                            }

                            // Child names are joined with single spaces, and null children or
                            // children without a label are skipped. index counts only names that
                            // were appended, so no leading space appears: children "A", null, "B"
                            // give "A B".
                            if (clr.childCustomerLabels != null) {
                                int index = 0;
                                StringBuilder sb = new StringBuilder();
                                for (CustomerLabelDoc.CustomerLabelRecord vo : clr.childCustomerLabels) {
                                    if (vo != null && vo.customerLabel != null) {
                                        if (index == 0) {
                                            sb.append(vo.customerLabel.name);
                                        } else {
                                            sb.append(" ");
                                            sb.append(vo.customerLabel.name);
                                        }
                                        index++;
                                    }
                                }
                                form.setValue(sb.toString());
                            }

                            //在父亲view的尾部添加
                            int index = tagContainer.getChildCount();
                            tagContainer.addView(form, index);
                            tagNum++;
                        }
                    }

                }
                // Even with records present, the section hides when every record was filtered out.
                tagLayout.setVisibility(tagNum == 0 ? View.GONE : View.VISIBLE);
            } else {
                tagLayout.setVisibility(View.GONE);
            }

            // createdTime is formatted as year-month-day in the time zone DateUtils supplies.
            String dateString = DateUtils.format(customerVo.createdTime, "yyyy-MM-dd", DateUtils.getTimeZone());
            createTimeForm.setValue(dateString); //date->String

            // 联系人信息
            List<ContactVo> contactList = customerVo.contacts;
            // Titles are numbered only when the list has more than one entry, using the list
            // position: [a, null, b] gives the suffixes 1 and 3, because the null entry still uses
            // up a position.
            if (contactList != null && contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    ContactVo vo = contactList.get(i);
                    if (vo != null) {
                        CustomerDetailItem item = new CustomerDetailItem();
                        // Phone taps and long clicks inside each contact item come back to onCall,
                        // onSendMessage and onLongClickCallback.
                        item.setPhoneCallback(this);
                        item.setLongClickCallback(this);
                        View v = item.createView(CustomerDetailActivity.this, vo, contactContainer);
                        if (contactList.size() > 1) {
                            item.setTitle(getString(R.string.contact_info) + (i + 1));
                        }
                        if (v != null) {
                            //在父亲view的尾部添加
                            int index = contactContainer.getChildCount();
                            contactContainer.addView(v, index);
                        }
                    }
                }
            }

            // Without members, the member_layout container keeps whatever visibility the layout
            // file gives it.
            if (CollectionUtils.isNotEmpty(customerVo.members)) {
                setupMemberLayout();
            }
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            finish();
            break;
        // 右侧按钮
        case R.id.view_title_right:
            showMoreMenu();
            break;
        // Retry shows the loading dialog and hides the button; loadCustomer dismisses the dialog
        // when a result arrives.
        case R.id.try_load:
            showLoading(R.string.load_data);
            tryLoadButton.setVisibility(View.GONE);
            loadCustomer();
            break;
        case R.id.if_custm_map:
            if (customerVo != null && customerVo.location != null) {
                // The location is passed as "lon,lat,mapaddr" with an empty title. customerVo is
                // checked because the map form is clickable before any data exists.
                IntentLauncher.CommonNavigator.openShareLocationResult(this, "", customerVo.location.lon + "," + customerVo.location.lat + "," + customerVo.location.mapaddr);
            }
            break;
        }
    }


    /**
     * Positions follow the array order: 0 forwards the card and 1 copies the text.
     */
    private void showMoreMenu() {
        MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.card_type_no_braces,
                new String[] { getString(R.string.forward) , getString(R.string.copy_visiting_card)},
                new MoaSelectDialog.OnItemSelectListener() {

                    @Override
                    public void onItemSelected(int posion, String txt) {
                        switch (posion) {
                            case 0:
                                forwardCustomer();
                                break;
                            case 1:
                                copyCustomer();
                                break;
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * This reads customerVo without a null check. It is reached only from the right title button,
     * which showDetail shows only after a non-null customerVo is drawn.
     */
    private void forwardCustomer() {
        ImJsonParser.ImCustomer customer = new ImJsonParser.ImCustomer();
        customer.customerName = customerVo.name;
        customer.customerSid = customerVo.sid;

        // Contacts without a name are dropped first, so each entry in list is non-null and named.
        List<CustomerDetailVo.ContactVo> list = filterNamedContacts(customerVo.contacts);
        if (list != null && list.size() > 0) {
            // A single contact becomes "name (position)", or just the name when there is no
            // position. Several contacts become names joined by "、", so Li and Wang give
            // "Li、Wang".
            if (list.size() == 1) {
                if (list.get(0) != null) {
                    customer.contactName = list.get(0).name;
                    if(!TextUtils.isEmpty(list.get(0).position)) {
                        customer.contactName += ((" (" + list.get(0).position) + ")") ;
                    }
                }
            } else {
                String contactName = "";
                for (int i = 0; i < list.size(); i++) {
                    CustomerDetailVo.ContactVo vo = list.get(i);
                    if (vo != null) {
                        contactName = i == list.size()-1 ? contactName + vo.name : contactName + vo.name + "、";
                    }
                }
                customer.contactName = contactName;
            }
        }

        // The message is marked as the CUSTOMER content type before it is handed to the share flow
        // as a one-item list.
        IMBaseChatMessage chatMessage = ChatMessageFactory.create(customer);
        chatMessage.setContentType(IMContentType.CUSTOMER);
        ArrayList<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
        messages.add(chatMessage);
        IntentLauncher.ShareNavigator.shareChatMessages(this, messages);
    }

    /**
     * Starts with the customer name and adds one block per named contact; each block starts with a
     * newline, so the name stays on the first line.
     */
    private void copyCustomer() {
        String copyText = customerVo.name;

        List<CustomerDetailVo.ContactVo> list = filterNamedContacts(customerVo.contacts);
        if (list != null && list.size() > 0) {
            if (list.size() == 1) {
                // One contact gets the plain contact label; several get a numbered label built
                // from position i+1.
                String contactinfo = buildContactText(list.get(0), getString(R.string.copy_contact));
                copyText += contactinfo;
            } else {
                for (int i = 0; i < list.size(); i++) {
                    String contactinfo = buildContactText(list.get(i), getString(R.string.copy_contact_num, i+1));
                    copyText += contactinfo;
                }
            }
        }

        ClipboardUtils.copy(copyText);
    }

    /**
     * Returns "" for a null contact. Otherwise every non-empty field goes on its own line behind
     * its label, except the position, which follows the name after a space and gets its own line
     * only when the name is empty.
     */
    private String buildContactText(ContactVo vo, String contactName) {
        String text = "";
        if (vo == null) {
            return text;
        }

        if(!TextUtils.isEmpty(vo.name)) {
            text = "\n" + contactName + vo.name;
        }
        if(!TextUtils.isEmpty(vo.position)) {
            if (TextUtils.isEmpty(vo.name)) {
                text += "\n" + vo.position;
            } else {
                text += " " + vo.position;
            }
        }

        // Mobiles and landlines share one phone line. joinPhones puts a space after each number,
        // so mobiles [a] and phones [b] give "a b ".
        if(CollectionUtils.isNotEmpty(vo.mobiles)) {
            text += "\n" + getString(R.string.copy_phone) + joinPhones(vo.mobiles) + joinPhones(vo.phones);
        } else if(CollectionUtils.isNotEmpty(vo.phones)) {
            text += "\n" + getString(R.string.copy_phone) + joinPhones(vo.phones);
        }
        if(!TextUtils.isEmpty(vo.email)) {
            text += "\n" + getString(R.string.copy_email) + vo.email;
        }
        if(!TextUtils.isEmpty(vo.qq)) {
            text += "\n" + getString(R.string.copy_qq) + vo.qq;
        }
        if(!TextUtils.isEmpty(vo.weixin)) {
            text += "\n" + getString(R.string.copy_weixin) + vo.weixin;
        }
        if(!TextUtils.isEmpty(vo.weibo)) {
            text += "\n" + getString(R.string.copy_weibo) + vo.weibo;
        }
        if(!TextUtils.isEmpty(vo.fax)) {
            text += "\n" + getString(R.string.copy_fax) + vo.fax;
        }
        // Any non-null value other than MALE is written as female.
        if(vo.sex != null) {
            text += "\n" + getString(R.string.copy_sex) + getString(vo.sex == Sex.MALE ? R.string.male : R.string.female);
        }
        if(vo.birthday != null) {
            // Only the birthday's epoch time is passed to DateUtils.formatDate, so its format is
            // whatever that helper uses.
            String bir = DateUtils.formatDate(vo.birthday.getTime());
            text += "\n" + getString(R.string.copy_bir) + bir;
        }
        if(!TextUtils.isEmpty(vo.address)) {
            text += "\n" + getString(R.string.copy_address) + vo.address;
        }
        if(!TextUtils.isEmpty(vo.hobby)) {
            text += "\n" + getString(R.string.copy_hobby) + vo.hobby;
        }
        if(!TextUtils.isEmpty(vo.note)) {
            text += "\n" + getString(R.string.copy_note) + vo.note;
        }
        return text;
    }

    /**
     * A null or empty input is returned as it is, which is why callers check for null and size.
     * Otherwise it returns a new list of the non-null, named entries in their original order.
     */
    private List<CustomerDetailVo.ContactVo> filterNamedContacts(List<CustomerDetailVo.ContactVo> list) {
        if (list == null || list.size() == 0) {
            return list;
        }

        List<CustomerDetailVo.ContactVo> result = new ArrayList<>();
        for (CustomerDetailVo.ContactVo vo : list) {
            if (vo != null && !TextUtils.isEmpty(vo.name)) {
                result.add(vo);
            }
        }
        return result;
    }

    /**
     * Form views give copy-only menus. Any other view must carry an Integer tag holding the id of
     * a child TextView whose text is offered, and the view's own id is passed as the menu type.
     */
    @Override public boolean onLongClick(View v) {
        if (v instanceof Form) {
            showOperationMenu(((Form) v).getValue(), 0);
        } else {
            Integer vId = null;
            try {
                // A tag that is not an Integer throws here, leaving vId null, and the long click
                // then does nothing.
                vId = (Integer) v.getTag();
            } catch (Exception e) {
            }
            if (vId != null) {
                TextView vTv = (TextView) v.findViewById(vId);
                showOperationMenu(vTv.getText(), v.getId());
            }
        }
        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    /**
     * 长按弹出菜单
     */
    private void showOperationMenu(final CharSequence text, int type) {
        // Only type 1 adds call and SMS options to copy. Every other type, including the view ids
        // passed from onLongClick, gets a copy-only menu.
        String[] item = null;
        if (type == 1) {
            item = new String[]{getString(R.string.copy), getString(R.string.send_call), getString(R.string.send_msg)};
        } else {
            item = new String[]{getString(R.string.copy)};
        }
        MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.operation, item,                 
                new MoaSelectDialog.OnItemSelectListener() {
                    @Override               
                    public void onItemSelected(int posion, String txt) {    
                        // Positions match the order of the item array; positions 1 and 2 can occur
                        // only when type was 1.
                        switch (posion) {
                            case 0:
                                ClipboardUtils.copy(text);
                                break;
                            case 1:
                                PhoneUtils.dial(CustomerDetailActivity.this, text.toString());
                                break;
                            case 2:
                                PhoneUtils.sendSms(CustomerDetailActivity.this, text.toString());
                                break;
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Used by contact items and the prop view; their type chooses between the copy-only menu and
     * the copy/call/SMS menu.
     */
    @Override public void onLongClickCallback(String text, int type) {
        showOperationMenu(text, type);
    }


    /**
     * 显示成员信息
     */
    private void setupMemberLayout() {
        // Makes the member strip read-only: adding and removing are both refused, and the add and
        // delete labels are empty.
        this.findViewById(R.id.member_layout).setVisibility(View.VISIBLE);
        this.memberLayout.setActivity(this);
        this.memberLayout.setImageWorker(imageWorker);
        this.memberLayout.setCanSelfDelete(true);
        this.memberLayout.setItemManager(new MemberLayout.ItemManager() {
            @Override
            public boolean canAdd(List<Contact> contacts) {
                return false;
            }

            @Override
            public boolean canRemove(List<Contact> contacts) {
                return false;
            }
        });
        this.memberLayout.setContactWatcher(new MemberLayout.ContactWatcher() {
            @Override
            public void onAdded(Contact contact) {
            }

            @Override
            public void onRemoved(Contact contact) {
            }

            @Override
            public boolean canRemove(Contact contact) {
                return false;
            }
        });
        this.memberLayout.setTextSetter(new MemberLayout.TextSetter() {
            @Override
            public String getAddText() {
                return "";
            }

            @Override
            public String getDeleteText() {
                return "";
            }
        });

        List<Contact> contacts = new ArrayList<Contact>();
        if (CollectionUtils.isNotEmpty(customerVo.members)) {
            for (Contact c : customerVo.members) {
                // Members marked as deleted are left out, so the strip can be empty even though
                // members was not.
                if (c != null && c.isDelete != IsDelete.YES) {
                    contacts.add(c);
                }
            }
        }

        this.memberLayout.setContacts(contacts);
    }

    /**
     * Each number is followed by one space, so ["1", "2"] gives "1 2 "; a null or empty list gives
     * "".
     */
    private String joinPhones(List<String> pList) {
        String phones = "";
        if (CollectionUtils.isNotEmpty(pList)) {
            for (String p : pList) {
                phones += p + " ";
            }
        }
        return phones;
    }
}
