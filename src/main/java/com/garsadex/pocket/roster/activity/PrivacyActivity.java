/*
 * Shows a contact's personal details as tappable rows and lets the user edit them. onCreate reads
 * the Contact extra and has PrivacyHelper build the rows. The basic rows always go into the first
 * container. Custom attribute rows go into the second container, but only when the domain setting
 * lists detail statuses. A tap reaches clickCallback with the row's integer tag and opens a date
 * wheel, a text dialog, the nation picker or another activity. Each edit is written to both the
 * row and the contact through updateContactField. Both back paths return the contact to the caller
 * with RESULT_OK.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.acl.activity.SelectSaleStepDialog;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.customer.activity.CustomerManagerSwitchActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.EmergencyContactActivity;
import com.garsadex.pocket.mine.activity.ItemPrivacyInfo;
import com.garsadex.pocket.protobuf.PB_PersonDataStatusDetail;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.DateWheelDialog;
import com.garsadex.pocket.uin.widget.WheelDialog;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.PrivacyHelper;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Answers its own title bar clicks and the basic row taps through IClick. Custom attribute taps
 * use a separate anonymous listener.
 */
public class PrivacyActivity extends BaseFragmentActivity implements View.OnClickListener, ItemPrivacyInfo.IClick{
	/** Activity名字*/
	private static final String logTag=PrivacyActivity.class.getSimpleName();
    /**
     * Holds the basic rows that PrivacyHelper inflates.
     */
    private LinearLayout privacyInfoContainer;
    /**
     * Holds the custom attribute rows; it stays empty when the domain setting has no details.
     */
    private LinearLayout customAttributesContainer;
    private PrivacyHelper privacyHelper;
    private Contact contact;
    private DateWheelDialog dateDialog;
    private DomainSetting domainSetting;
    /**
     * Indexed by the same positions as the row tags, so basicItems.get(4) is the row behind tag 4
     * and request code 104.
     */
    private List<ItemPrivacyInfo> basicItems = new ArrayList<ItemPrivacyInfo>();
    /**
     * Never null once loaded, because loadDetailStatuses falls back to an empty list.
     */
    private List<PB_PersonDataStatusDetail> detailStatuses = null;
    /**
     * Parallel to detailInfos: index i in each list refers to the same custom attribute.
     */
    private List<ItemPrivacyInfo> detailItems = new ArrayList<>();
    /**
     * Set only when detail statuses exist, so applyDetailResult checks it for emptiness before
     * use.
     */
    private List<PB_PersonDataStatusDetail> detailInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Must run before initViews, since the rows are filled from the contact.
        readContactExtra();
        initViews();
    }

    private void readContactExtra() {
        contact = getIntent().getParcelableExtra("contact");
        if (contact == null) {
            AppLogger.log(logTag, "");
            showToastRes(R.string.data_error);
            finish();
        }
    }

    private void initViews(){
        TitleBar.createTitleWithListener(this, R.string.privacy_info_title, this, ImageButton.class, Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
        privacyInfoContainer = (LinearLayout) findViewById(R.id.privacy_info);
        customAttributesContainer = (LinearLayout) findViewById(R.id.custom_attributes);
        privacyHelper = new PrivacyHelper();
        initPrivacyItems();
    }

    private void initPrivacyItems() {
        detailStatuses = loadDetailStatuses();
        // With no detail statuses, the basic rows are built without status data and no custom rows
        // are added.
        if (CollectionUtils.isNotEmpty(detailStatuses)) {
            fillDetailItems();
        } else {
            fillBasicItems();
        }
    }

    private void fillBasicItems(){
        privacyHelper.addPrivacyItems(this, contact, privacyInfoContainer, basicItems, R.layout.item_privacy_info, true, this);
    }

    private void fillDetailItems() {
        // Same basic rows as fillBasicItems, but the detail statuses are passed along as well.
        privacyHelper.addPrivacyItems(this, contact, privacyInfoContainer, basicItems, R.layout.item_privacy_info, true, detailStatuses, this);
        // The position of each entry here later becomes part of the request code, so this list
        // must stay in step with detailItems.
        detailInfos = privacyHelper.buildCustomDetails(detailStatuses);
        privacyHelper.addPrivacyItems(this, contact, detailInfos, customAttributesContainer, detailItems, R.layout.item_privacy_info, true, new ItemPrivacyInfo.IClick() {
            @Override
            public void clickCallback(View v) {
                // Finds the attribute whose key equals the tapped view's tag. Its index sets the
                // request code; for example, the third attribute (i = 2) uses 10002, which
                // applyDetailResult maps back to index 2.
                for (int i = 0; i < detailInfos.size(); i++) {
                    if (detailInfos.get(i).key.equals(v.getTag())) {
                        ItemPrivacyInfo item = detailItems.get(i);
                        // 自定义属性的请求码从10000开始
                        privacyHelper.showEditDialog(PrivacyActivity.this, item.getPrivacyTxt(), getString(R.string.enter_text_hint,  item.getPrivacyTxt()),
                                item.getPrivacyContent(), 3, 100, 2, 10000 + i, -1);
                        break;
                    }
                }
            }
        });
    }

    private List<PB_PersonDataStatusDetail> loadDetailStatuses() {
        List<PB_PersonDataStatusDetail> detailStatuses = new ArrayList<>();
        // Tries the session's domain setting first and falls back to the persisted configuration
        // JSON. If neither exists, an empty list is returned.
        domainSetting = SessionState.getInstance().domainSetting;
        if (domainSetting == null) {
            PersonalConfigure pc = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
            if (pc != null) {
                // Caches the parsed setting in the field so that getDomainDetails can read it.
                domainSetting = new Gson().fromJson(pc.configureJson, DomainSetting.class);
                detailStatuses = getDomainDetails();
            }
        } else {
            detailStatuses = getDomainDetails();
        }
        return detailStatuses;
    }

    private List<PB_PersonDataStatusDetail> getDomainDetails() {
        List<PB_PersonDataStatusDetail> detailStatuses = new ArrayList<>();
        // Null checks at both levels mean a setting without person data status still gives an
        // empty list.
        if (domainSetting.personDataStatus != null && domainSetting.personDataStatus.details != null) {
            detailStatuses = domainSetting.personDataStatus.details;
        }
        return detailStatuses;
    }

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.view_title_left:
			saveAndFinish();
			break;
		}		
	}
	
	@Override
	public void onBackPressed(){
        // Back is routed through saveAndFinish, so leaving this way still returns RESULT_OK with
        // the contact, not a cancel.
        saveAndFinish();
	}
	
	/** 返回联系人并关闭界面*/
	 private void saveAndFinish(){
		 Intent data =new Intent();
		 data.putExtra("contact", contact);
		 setResult(RESULT_OK, data);
		 finish();		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data change nothing.
        if (RESULT_OK != resultCode) {
            return;
        }
        if (data == null) {
            return;
        }
        // Basic request codes are 100 plus the row index, so each branch updates the row it names,
        // e.g. 104 updates row 4 (marital). The list screens return "index_text" and the text
        // dialogs return "content".
        if (requestCode == 104) {
            String maritalResult = data.getStringExtra("index_text");
            basicItems.get(4).setPrivacyContent(maritalResult);
            privacyHelper.updateContactField(contact, basicItems.get(4).getPrivacyTxt(), basicItems.get(4).getPrivacyContent());
        } else if (requestCode == 105) {
            String childResult = data.getStringExtra("index_text");
            basicItems.get(5).setPrivacyContent(childResult);
            privacyHelper.updateContactField(contact, basicItems.get(5).getPrivacyTxt(), basicItems.get(5).getPrivacyContent());
        } else if (requestCode == 101) {
            String locationResult = data.getStringExtra("content");
            basicItems.get(1).setPrivacyContent(locationResult);
            privacyHelper.updateContactField(contact, basicItems.get(1).getPrivacyTxt(), basicItems.get(1).getPrivacyContent());
        } else if (requestCode == 103) {
            String nativePlaceResult = data.getStringExtra("content");
            basicItems.get(3).setPrivacyContent(nativePlaceResult);
            privacyHelper.updateContactField(contact, basicItems.get(3).getPrivacyTxt(), basicItems.get(3).getPrivacyContent());
        } else if (requestCode == 106) {
            String identityResult = data.getStringExtra("content");
            basicItems.get(6).setPrivacyContent(identityResult);
            privacyHelper.updateContactField(contact, basicItems.get(6).getPrivacyTxt(), basicItems.get(6).getPrivacyContent());
        } else if (requestCode == 107) {
            String emergencyContactName = data.getStringExtra("emergency_name");
            String emergencyContactPhone = data.getStringExtra("emergency_phone");
            // The emergency row holds two values. refreshContent redraws the row after both are
            // set, because setPrivacyContent is not used here.
            basicItems.get(7).setValue(0, emergencyContactName);
            basicItems.get(7).setValue(1, emergencyContactPhone);
            basicItems.get(7).refreshContent();
            // The name is stored under the row's label and the phone under its own EMERGENCY_PHONE
            // field.
            privacyHelper.updateContactField(contact, basicItems.get(7).getPrivacyTxt(), emergencyContactName);
            privacyHelper.updateContactField(contact, PrivacyHelper.EMERGENCY_PHONE, emergencyContactPhone);
        } else{
            // Any other code is treated as a possible custom attribute code of 10000 + index.
            applyDetailResult(requestCode, data);
        }
    }

	 
	 
	@Override
	public void clickCallback(View v){
		if(v==null){
			return;
		}
		Object tagObj=v.getTag();
		// Only integer tags map to a basic row position; any other tag is ignored here.
		if(tagObj==null||!(tagObj instanceof Integer)){
			return;
		}
        int position = (Integer) tagObj;
        // Tags 0, 8 and 9 open date wheels; 1, 3 and 6 open text dialogs; 2 opens the nation
        // picker; 4 and 5 open list screens; 7 opens the emergency contact screen.
        switch (position) {
		case 0:
            showDatePicker(0, getString(R.string.select_date_of_born), getString(R.string.birthday_time_illegal), true);
			break;
		case 1:
			ItemPrivacyInfo itemPostLocation = basicItems.get(1);
            // The request code passed here (101) comes back through onActivityResult to update row
            // 1.
            privacyHelper.showEditDialog(this, itemPostLocation.getPrivacyTxt(), getString(R.string.enter_text_hint,  itemPostLocation.getPrivacyTxt()),
                    itemPostLocation.getPrivacyContent(), 1, 20, 2, 101, 1);
			break;
		case 3:
			ItemPrivacyInfo itemNativePlace = basicItems.get(3);
            privacyHelper.showEditDialog(this, itemNativePlace.getPrivacyTxt(), getString(R.string.enter_text_hint,  itemNativePlace.getPrivacyTxt()),
                    itemNativePlace.getPrivacyContent(), 1, 18, 15, 103, 1);
			break;
		case 4:{
            Intent intent = new Intent();
            ItemPrivacyInfo item = basicItems.get(4);
            intent.setClass(this, CustomerManagerSwitchActivity.class);
            // The list screen gets the resource array to show, the current value to preselect and
            // the row label as its title.
            intent.putExtra("string_data_id", R.array.marital);
            intent.putExtra("index_text", item.getPrivacyContent());
            intent.putExtra("title_name", item.getPrivacyTxt());
            intent.putExtra("check_net", true);
            startActivityForResult(intent, 104);
			break;
         }
		case 2:
			showSaleStepDialog(2);
			break;
		case 5:{
            Intent childIntent = new Intent();
            ItemPrivacyInfo item = basicItems.get(5);
            childIntent.setClass(this, CustomerManagerSwitchActivity.class);
            childIntent.putExtra("string_data_id", R.array.has_none);
            childIntent.putExtra("index_text", item.getPrivacyContent());
            childIntent.putExtra("title_name", item.getPrivacyTxt());
            childIntent.putExtra("check_net", true);
            startActivityForResult(childIntent, 105);
            break;
		  }
        case 8:{
            showDatePicker(8, getString(R.string.select_date_of_entry), getString(R.string.entry_time_illegal), false);
            break;
        }
        case 9:{
            showDatePicker(9, getString(R.string.select_date_of_graduate), getString(R.string.graduate_time_illegal), false);
            break;
        }
        case 6:
            ItemPrivacyInfo itemIdentity = basicItems.get(6);
            privacyHelper.showEditDialog(this, itemIdentity.getPrivacyTxt(), getString(R.string.enter_text_hint,  itemIdentity.getPrivacyTxt()),
                    itemIdentity.getPrivacyContent(), 3, 100, 5, 106, -1);
            break;
        case 7:{
            Intent intent = new Intent();
            ItemPrivacyInfo item = basicItems.get(7);
            intent.setClass(this, EmergencyContactActivity.class);
            // Passes both current values so the emergency screen opens already filled in.
            intent.putExtra("emergency_name", item.getValue(0));
            intent.putExtra("emergency_phone", item.getValue(1));
            startActivityForResult(intent, 107);
        }
		}
	}

    /**
     * A request code matches index i only when it equals 10000 + i. Codes outside the current list
     * size fall through and return false.
     */
    private boolean applyDetailResult(int requestCode, Intent data) {
        if (CollectionUtils.isNotEmpty(detailInfos)) {
            for (int i = 0; i < detailInfos.size(); i++) {
                if (requestCode == 10000 + i) {
                    String result = data.getStringExtra("content");
                    detailItems.get(i).setPrivacyContent(result);
                    // The contact field is keyed by the row's tag, not its display label as with
                    // the basic rows.
                    privacyHelper.updateContactField(contact, (String) detailItems.get(i).getTag(), detailItems.get(i).getPrivacyContent());
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void showDatePicker(final int type, String title, final String errorMsg, final boolean isBirthday) {
        // Dismisses any date dialog still open, so only one is ever showing.
        if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
        }
        boolean isWideItem = false;
        Calendar date = Calendar.getInstance();
        // By default the wheel starts at the current time, shifted by the stored server time
        // offset.
        long dateTime = MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range") + System.currentTimeMillis();
        date.setTimeInMillis(dateTime);
        try {
            // If the row's value can't be parsed, the exception is only logged. The wheel then
            // keeps the server-adjusted time, and isWideItem keeps whatever value it had reached.
            isWideItem = PrivacyHelper.isBirthdayChecked(this, basicItems.get(type).getPrivacyContent());
            date.setTimeInMillis(DateUtils.parse(PrivacyHelper.getDateText(type, basicItems.get(type).getPrivacyContent())));
        } catch (Exception ex) {
            AppLogger.log(logTag, ex.toString());
        }
        // The year range is centred on the preset date, not on today. A birthday spans the 100
        // years up to it; other dates span 60 years before to 10 after. For example, a stored 2015
        // entry date gives 1955 to 2025.
        int currYear = date.get(Calendar.YEAR);
        int startYear = currYear - 100;
        int endYear = currYear;
        if (!isBirthday) {
            startYear = currYear - 60;
            endYear = currYear + 10;
        }

        dateDialog = new DateWheelDialog(this, 56, date, false,
                0, startYear, endYear);
        dateDialog.setCanceledOnTouchOutside(true);
        dateDialog.setTitle(title);

        // Only the birthday picker swaps the default header for a check view. Its checked state is
        // read back through birthdayCheckLayout when the user confirms.
        if (type == 0) {
            dateDialog.setDefaultHeaderVisible(false);
            View birthdayView = PrivacyHelper.createBirthdayCheckView(PrivacyActivity.this, isWideItem ? 1 : 0);
            dateDialog.setHeaderView(birthdayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            dateDialog.setHeaderEnabled(true);
        }

        dateDialog.setOnConfirmListener(new WheelDialog.OnWheelConfirmListener() {
            @Override
            public boolean onConfirm(Context context, WheelDialog dialog, int... values) {
                // The listener returns true after a no-network toast or a successful save, and
                // false only when birthday validation fails.
                boolean result = false;
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.error_no_net);
                    result = true;
                } else {
                    if (isBirthday && !isValidDate(dateDialog, errorMsg)) {
                        return result;
                    }
                    Calendar calendar = dateDialog.getCalendar();
                    String resultStr = "";

                    // Builds a zero-padded year-month-day string; for example, year 2001, month
                    // index 2, day 7 gives "2001-03-07".
                    resultStr += calendar.get(Calendar.YEAR) + "-";

                    int month = calendar.get(Calendar.MONTH) + 1;
                    if (month < 10) {
                        resultStr += "0";
                    }
                    resultStr +=  month + "-";

                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    if (day < 10) {
                        resultStr += "0";
                    }
                    resultStr +=  + day;
                    if (type == 0) {
                        // The birthday string is marked with the checkbox state before it is
                        // stored.
                        resultStr = PrivacyHelper.markBirthday(resultStr, ((Checkable) dateDialog.findViewById(R.id.birthdayCheckLayout)).isChecked());
                    }
                    // For a birthday, the row shows the formatted text while the contact gets the
                    // marked raw string. Other dates use the same string for both.
                    if (CollectionUtils.isValidIndex(basicItems, type)) {
                        String showResult = resultStr;
                        if (type == 0) {
                            showResult = PrivacyHelper.formatBirthday(context, 0, resultStr);
                        }
                        basicItems.get(type).setPrivacyContent(showResult);
                        privacyHelper.updateContactField(contact, basicItems.get(type).getPrivacyTxt(), resultStr);
                    }
                    result = true;
                }
                return result;
            }
        });
        dateDialog.show();
    }

    /**
     * Only birthdays are checked here. The chosen date at local midnight is rejected if it falls
     * after midnight today in GMT+0, and then errorMsg is shown as a toast.
     */
    private boolean isValidDate(DateWheelDialog dateDialog, String errorMsg) {
        boolean isValidDate = false;
        Calendar currCalendar = dateDialog.getCalendar();
        // Clearing the time fields means only the date is compared.
        currCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currCalendar.set(Calendar.MINUTE, 0);
        currCalendar.set(Calendar.SECOND, 0);
        currCalendar.set(Calendar.MILLISECOND, 0);
        long currentBirthday = currCalendar.getTimeInMillis();
        Calendar gmt  = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        gmt.set(Calendar.HOUR_OF_DAY, 0);
        gmt.set(Calendar.MINUTE, 0);
        gmt.set(Calendar.SECOND, 0);
        gmt.set(Calendar.MILLISECOND, 0);
        long currTime = gmt.getTimeInMillis();
        if (currentBirthday > currTime) {
            showCenterToast(errorMsg);
        } else {
            isValidDate = true;
        }
        return isValidDate;
    }

    private void showSaleStepDialog(final int type) {
        // The options come from the helper's nation list.
        final SelectSaleStepDialog dialog = new SelectSaleStepDialog(this, privacyHelper.nations);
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
            public void onClick(List<BaseTimeSelectDialog.TimeItem> indexes) {
                // With no network the dialog closes without saving anything.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.error_no_net);
                    dialog.dismiss();
                    return;
                }
                // An empty selection leaves the dialog open and the row unchanged.
                if (indexes == null || indexes.size() <= 0) {
                    return;
                }
                if (CollectionUtils.isValidIndex(basicItems, type)) {
                    // Only the first selected item is used.
                    String selectStep = String.valueOf(indexes.get(0).value);
                    if (selectStep.contains("")) {
                        selectStep = selectStep.replace("", "");
                    }
                    basicItems.get(type).setPrivacyContent(selectStep);
                    privacyHelper.updateContactField(contact, basicItems.get(type).getPrivacyTxt(), basicItems.get(type).getPrivacyContent());
                    // The dialog closes only after the value has been written to the row and the
                    // contact.
                    dialog.dismiss();
                }
            }
        });
        String match = "";
        // The row's current value is used to preselect an entry before the dialog is shown.
        if (CollectionUtils.isValidIndex(basicItems, type)) {
            match = basicItems.get(type).getPrivacyContent();
            if (!match.contains("")) {
                match += "";
            }
        }
        dialog.selectItem(match);
        dialog.show();
    }

}
