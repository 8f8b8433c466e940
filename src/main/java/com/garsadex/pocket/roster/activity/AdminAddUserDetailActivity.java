/*
 * Collects a name and phone number for one new member and asks ContactNetService whether the
 * number's account already belongs to a domain. On success it returns the member to the calling
 * activity as a SimpleContact in the "data" extra, with RESULT_OK. Input checks run first on
 * click. A progress dialog then stays up until the network callback dismisses it. If a single
 * returned account has a status other than NONE_DOMAIN, a message is shown and the screen stays
 * open.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.ContactResultListener;
import com.garsadex.pocket.protobuf.PB_RstAccountStatus;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.utils.InputHelper;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The only view that registers this class as its click listener is the submit button.
 */
public class AdminAddUserDetailActivity extends BaseImageCacheActivity implements View.OnClickListener{
    private EditText nameEdit;
    private EditText phoneEdit;
    private Button submitButton;
    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_admin_add_detail);
        initTitleBar();
        initViews();

    }

    public void initTitleBar(){
        titleBar = TitleBar.createTitleWithListener(this, R.string.admin_add_user_detail, new
                View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickId = view.getId();
                switch (clickId) {
                    case R.id.view_title_left:
                        AdminAddUserDetailActivity.this.finish();
                        break;
                    default:
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
    }



    public void initViews(){
        nameEdit = (EditText) findViewById(R.id.edit_input_user_name);
        phoneEdit = (EditText) findViewById(R.id.edit_input_phone_number);
        submitButton = (Button) findViewById(R.id.btn_user_add_data);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both checks must pass. validateInput shows its own toast, while isNameValid returns
        // false without any message.
        if(validateInput()&& isNameValid()){
            final ContactListActivity.SimpleContact simpleContact = new ContactListActivity.SimpleContact();
            simpleContact.setName(String.valueOf(nameEdit.getText()));

            List<ContactListActivity.SimpleAccount> accounts = new ArrayList<ContactListActivity.SimpleAccount>();
            ContactListActivity.SimpleAccount account = new ContactListActivity.SimpleAccount();
            account.setAccount(phoneEdit.getText().toString());
            // NONE_DOMAIN is set as the initial status. The server's answer is read from the
            // callback's list, not from this object.
            account.setmAccountStatus(PB_RstAccountStatus.NONE_DOMAIN);
            accounts.add(account);
            simpleContact.setAccounts(accounts);
            ProgressUtils.showProgress(this,R.string.sending);
            // The number is trimmed for the request, but the account keeps the untrimmed text that
            // is later returned to the caller.
            ContactNetService.checkAccountStatus(phoneEdit.getText().toString().trim(),simpleContact.getAccounts(),new ContactResultListener(0){
                @Override
                public void onResult(int tag, CallbackResult<?> callbackReslt) {
                    // The progress dialog is dismissed before any branch runs, so it closes on
                    // both error and success.
                    ProgressUtils.dismissProgress();
                    if(callbackReslt.isError){
                        showToastRes(R.string.invite_error);
                    }else{
                        List<?> contactList = callbackReslt.list;
                        // Only a list of exactly one account is checked, and its element is cast
                        // to SimpleAccount. An empty or longer list counts as success and returns
                        // the contact.
                        if(contactList.size()==1){
                            ContactListActivity.SimpleAccount simpleAccount = (ContactListActivity.SimpleAccount)contactList.get(0);
                            switch (simpleAccount.getmAccountStatus()){
                                case NONE_DOMAIN:
                                    finishWithContact(simpleContact);
                                    break;
                                case SAME_NO_AUTH_DOMAIN:
                                    showToastRes(R.string.account_has_add_componey);
                                    break;
                                case SAME_AUTH_DOMAIN:
                                    showToastRes(R.string.account_has_binded_componey);
                                    break;
                                case OTHER_DOMAIN:
                                    showToastRes(R.string.account_has_add_other_componey);
                                    break;
                                default:
                                    break;
                            }
                        } else{
                            finishWithContact(simpleContact);
                        }
                    }

                }
            });

        }
    }

    /**
     * The caller receives the contact in its onActivityResult. Because it passes through putExtra,
     * SimpleContact must be a type an Intent can carry.
     */
    public void finishWithContact(ContactListActivity.SimpleContact contact){
        Intent intent = new Intent();
        intent.putExtra("data", contact);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Checks run in this order: empty name, empty phone, then a one-character name. For example,
     * name "A" with phone "1" passes the first two checks and fails the third with
     * name_short_alert.
     */
    public boolean validateInput(){
        if(nameEdit.length() <= 0){
            showToastRes(R.string.name_input_alert);
            return false;
        } else if(phoneEdit.length() <= 0){
            showToastRes(R.string.number_input_alert);
            return false;
        } else if(nameEdit.length() == 1){
            showToastRes(R.string.name_short_alert);
            return false;
        }
        return true;
    }

    public boolean isNameValid(){
        String text = nameEdit.getText().toString();
        boolean isSpace = InputHelper.isValidName(text);
        if (isSpace) {
            return true;
        } else {
            return false;
        }
    }


}
