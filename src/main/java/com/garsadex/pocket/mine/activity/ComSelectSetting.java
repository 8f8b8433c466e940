/*
 * Single-choice list screen whose meaning depends on the extra_setting_select type. Type 11 picks
 * a sex from a string default and returns its name. Type 9 edits a passed contact's sex and
 * uploads it before returning. Type 10 shows a contact's work status, where choosing leave starts
 * a handover check and opens the leave screen. initViews reads the intent and fills options and
 * selectedIndex, and OptionAdapter draws a check mark on the selected row. The title back button
 * and the system back key both go through finishWithResult, which either returns the result
 * directly or, for type 9 with a choice, waits for uploadSelection to close the screen from the
 * server reply.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.activity.AdminSetLeaveActivity;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.net.ContactResponse;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;

import java.util.List;

/**
 * Single-choice setting screen for a contact's sex or work status.
 */
public class ComSelectSetting extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private TitleBar titleBar;
    private CusListView listView;
    private OptionAdapter optionAdapter;
    private String[] options;
    /**
     * Row index of the current choice, or -1 for none; for sex, 0 is MALE and 1 is FEMALE.
     */
    private int selectedIndex = -1;

    /**
     * When true, sex choices are refused while no network is available.
     */
    private boolean checkNet;

    /**
     * Package-visible so ConfirmInputListener can change its work status; required for every type
     * other than 11.
     */
    Contact contact;
    private int settingType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_com_select_setting);

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initViews() {
        View.OnClickListener listener = ComSelectSetting.this;
        titleBar = TitleBar.createTitleWithListener(this, R.string.person_data, listener,
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);

        listView = (CusListView) findViewById(android.R.id.list);
        Intent dataIntent = getIntent();
        // A missing type reads as -1 and falls into the contact branch, where types other than 9
        // and 10 load no options, so the list stays empty.
        settingType = dataIntent.getIntExtra("extra_setting_select", -1);
        checkNet = dataIntent.getBooleanExtra("check_net", false);
        contact = dataIntent.getParcelableExtra("contact");
        if (settingType == 11) {
            String sexType = dataIntent.getStringExtra("extra_setting_select_default");
            titleBar.setCenterTextResource(R.string.sex_title);
            options = getResources().getStringArray(R.array.select_sex);
            if (!TextUtils.isEmpty(sexType)) {
                Sex sex = null;
                // An unknown name makes valueOf throw; the exception is printed and nothing is
                // preselected.
                try {
                    sex = Sex.valueOf(sexType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sex != null) {
                    if (sex == Sex.FEMALE) {
                        // Index 0 maps to MALE and 1 to FEMALE, the same mapping finishWithResult
                        // and uploadSelection use.
                        selectedIndex = 1;
                    } else if (sex == Sex.MALE) {
                        selectedIndex = 0;
                    }
                }
            }
        } else {
            // Types 9 and 10 need the parcelled contact; without it the screen shows an error and
            // closes before the adapter is set.
            if (contact == null) {
                showToastRes(R.string.data_error);
                finish();
                return;
            }
            if (settingType == 9) {
                titleBar.setCenterTextResource(R.string.sex_title);
                options = getResources().getStringArray(R.array.select_sex);
                if (contact.sex == Sex.FEMALE) {
                    selectedIndex = 1;
                } else if (contact.sex == Sex.MALE) {
                    selectedIndex = 0;
                }
            } else if (settingType == 10) {
                titleBar.setCenterTextResource(R.string.statue);
                options = getResources().getStringArray(R.array.select_work_statue);
                // Any status other than LEAVE preselects row 0.
                if (contact.workStatus == WorkStatus.LEAVE) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = 0;
                }
                findViewById(R.id.tv_work_status_tips).setVisibility(View.VISIBLE);
            }
        }
        optionAdapter = new OptionAdapter(this);
        listView.setAdapter(optionAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finishWithResult();
                break;
        }
    }

    public void uploadSelection() {

        // Nothing is sent without a choice, and only type 9 sends anything; the contact's sex is
        // changed locally before the request.
        if (selectedIndex != -1) {
            try {
                if (settingType == 9) {
                    final Sex tempSex = selectedIndex == 1 ? Sex.FEMALE : Sex.MALE;
                    contact.setSex(tempSex);


                    // The partial-update control gets only its sex flag set, marking sex as the
                    // field being changed.
                    PB_PersonContral contral = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
                    contral.sex = true;
                    ContactNetService.updateContact(contact, contral, new ResultCallback() {

                        @Override
                        public <T> void onResult(final CallbackResult<T> result) {

                            if (!result.isError) {
                                List<T> scopeList = result.list;
                                // The server version is kept only when it is newer: a local 4 with
                                // a reply of 5 becomes 5, while a reply of 3 leaves 4.
                                if (scopeList != null && scopeList.size() == 1) {
                                    ContactResponse scope = (ContactResponse) scopeList.get(0);
                                    if (null != scope) {
                                        int version = scope.version;
                                        if (version > contact.version) {
                                            contact.version = version;
                                        }
                                    }
                                }
                                // 新性别和版本也存进本地通讯录
                                ContactService.updateContact(contact);
                                // Marks data as changed for refresh. When the edited person is the
                                // signed-in user, the new sex is also copied onto the in-memory
                                // current contact.
                                DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
                                Contact operatorContact = MoaApplication.getInstance().getCurrentContact();
                                boolean isSelfChange = operatorContact != null
                                        && contact.getServerId() == operatorContact
                                        .getServerId();
                                if (settingType == 9) {

                                    Sex tempSex = selectedIndex == 1 ? Sex.FEMALE : Sex.MALE;
                                    if (isSelfChange) {
                                        operatorContact.setSex(tempSex);
                                    }
                                }
                            }

                            // Called from finishWithResult, which waits for this reply; the
                            // screen closes here, returning the contact only on success.
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Checked again on the UI thread, since the screen may
                                        // begin finishing after the task is posted.
                                        if (isFinishing()) {
                                            return;
                                        }
                                        onRequestFinished();
                                        if (result.isError) {
                                            showToastRes(R.string.change_user_data_error);
                                            setResult(RESULT_CANCELED);
                                        } else {
                                            Intent data = new Intent();
                                            data.putExtra("contact", contact);
                                            setResult(RESULT_OK, data);
                                        }
                                        finish();
                                    }
                                });
                            }

                        }

                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Posted with runOnUiThread because it is called from the check reply; this screen stays open
     * under the leave screen.
     */
    private void openLeaveActivity(final boolean needHandover) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent inToLeave = new Intent(ComSelectSetting.this,
                        AdminSetLeaveActivity.class);

                inToLeave.putExtra("extra_person_to_leave", contact);
                inToLeave.putExtra("extra_need_to_handover", needHandover);

                startActivity(inToLeave);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        if (settingType == 10) { // 员工状态
            // Only the leave row acts; for type 10, tapping row 0 does nothing and selectedIndex
            // is not changed.
            if (position == 1) { // 离职

                showLoading(R.string.loading_now);
                ContactNetService cns = new ContactNetService();

                // first ask the server whether the person's data has to be handed over
                cns.checkTransfer(contact.serverId, new ResultCallback() {

                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        if (isFinishing()) {
                            return;
                        }

                        if (isActivityDestroyed()) {
                            return;
                        }

                        if (!result.isError) {
                            PB_RstCheckTransferRsp rst = (PB_RstCheckTransferRsp) result.data;
                            // need_transfer 1 means a handover is needed; a missing response or
                            // any other value opens the leave screen without one.
                            if (rst == null || rst.need_transfer.intValue() != 1) { // 不需要转交
                                dismissLoadingDialog();
                                openLeaveActivity(false);

                            } else { // 需要转交
                                dismissLoadingDialog();
                                openLeaveActivity(true);
                            }
                        } else {
                            // On error the loading dialog closes and ErrorHandler shows the
                            // message; the leave screen is not opened.
                            dismissLoadingDialog();
                            ErrorHandler errorHandler = new ErrorHandler();
                            errorHandler.showError(ComSelectSetting.this, result.errorCode);
                        }

                    }
                });




            }
        } else { // 性别
            // The network check applies only when the caller asked for it through check_net.
            if (checkNet && !NetChangeReciver.isNetworkAvailable()) {
                showCenterToastRes(R.string.error_no_net);
            } else {
                // The selection is drawn and the screen closes with the result (type 9 after the upload).
                selectedIndex = position;
                optionAdapter.notifyDataSetChanged();
                finishWithResult();
            }
        }
    }

    private class ViewHolder {
        TextView label;
    }

    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public OptionAdapter(Context ctx) {
            context = ctx;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no options the list is empty, as happens for setting types without options.
            return options == null ? 0 : options.length;
        }

        @Override
        public Object getItem(int position) {
            return options == null ? null : options[position];
        }

        @Override
        public long getItemId(int position) {
            return options == null ? -1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;

            // Rows are recycled: the inflated layout root is the TextView itself, and its holder
            // is kept as the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.item_sign_select, null);
                holder.label = (TextView) v;
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.label.setText(options[position]);

            // Only the selected row gets the check drawable on its right; the others clear it,
            // which matters for recycled rows.
            if (selectedIndex == position) {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.selected, 0);
            } else {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return v;
        }

    }

    /** 修改请求结束（界面尚未关闭时）：收起等待框 */
    private void onRequestFinished() {
        dismissLoadingDialog();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        if (settingType == 11) { //finish and return sextype
            // Type 11 returns the chosen sex's enum name, or an empty string when nothing was
            // chosen.
            String sextype = "";
            if (selectedIndex == 0) {
                sextype = Sex.MALE.name();
            } else if (selectedIndex == 1) {
                sextype = Sex.FEMALE.name();
            }
            intent.putExtra("extra_look_sex", sextype);
        } else {
            // Type 9 with a choice waits for the upload and closes from its reply; the other
            // types return the contact right away.
            if (settingType == 9 && selectedIndex != -1) {
                showLoading(R.string.loading_now);
                uploadSelection();
                return;
            }
            // Type 10, any other type, and type 9 with no choice return the contact as it was
            // passed in.
            intent.putExtra("contact", contact);
        }
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

}
