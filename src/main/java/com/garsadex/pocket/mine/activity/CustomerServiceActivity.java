/*
 * Shows the customer-service phone and QQ contacts, either the private-cloud set or the public set
 * depending on SessionState.isPrivateCloudEnabled. The preference keys are chosen in onCreate
 * before loadSavedContacts and loadPublicMsg, both of which use them. Text comes in three layers:
 * the layout or private-cloud string resources, then any values cached in preferences, then lists
 * fetched by OprtProto.getPublicMsg, which also refresh the cache. Tapping the phone row dials the
 * shown number, and tapping the QQ row opens a QQ chat with the shown number or explains that QQ
 * is missing.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.statistics.net.OprtProto;
import com.garsadex.pocket.statistics.net.PublicContactsRsp;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.List;

public class CustomerServiceActivity extends BaseImageCacheActivity implements View.OnClickListener {

    private String phoneKey;
    private String qqKey;

    private ImageView phoneHead;
    private ImageView qqHead;
    private TextView phoneName;
    private TextView qqName;
    private TextView phoneTxt;
    private TextView qqTxt;
    private View phoneView;
    private View qqView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Separate keys keep private-cloud and public contacts from overwriting each other's
        // cache.
        if (SessionState.isPrivateCloudEnabled()) {
            this.phoneKey = "customer_phone_private";
            this.qqKey = "customer_qq_private";
        } else {
            this.phoneKey = "customer_phone";
            this.qqKey = "customer_qq";
        }

        setContentView(R.layout.activity_customer_service);

        initViews();
        loadSavedContacts();
        loadPublicMsg();
    }

    private void initViews() {

        // The back button arrives in onClick as view_title_left.
        TitleBar.createTitleWithListener(this, R.string.my_customer_service, this,
                ImageButton.class,
                R.drawable.new_back_btn,
                TitleBar.separatorMarker);

        phoneHead = (ImageView) findViewById(R.id.phone_head);
        qqHead = (ImageView) findViewById(R.id.qq_head);

        phoneTxt = (TextView) findViewById(R.id.phone_txt);
        qqTxt = (TextView) findViewById(R.id.qq_txt);

        phoneName = (TextView) findViewById(R.id.phone_name);
        qqName = (TextView) findViewById(R.id.qq_name);

        phoneView = findViewById(R.id.phone);
        qqView = findViewById(R.id.qq);

        phoneView.setOnClickListener(this);
        qqView.setOnClickListener(this);
    }

    private void loadSavedContacts() {
        // In public mode, the texts from the layout stay until a cached or fetched value replaces
        // them.
        if (SessionState.isPrivateCloudEnabled()) {
            phoneName.setText(R.string.phone_service_private);
            qqName.setText(R.string.qq_service_private);
            phoneTxt.setText(R.string.custom_phone_private);
            qqTxt.setText(R.string.custom_qq_private);
        }

        SharePreferenceUtil sf = MoaApplication.getInstance().getPreferences();
        String savedPhone = sf.getString(phoneKey);
        // An empty or missing cached value leaves the resource text in place. The same holds for
        // QQ below.
        if (!TextUtils.isEmpty(savedPhone)) {
            phoneTxt.setText(savedPhone);
        }
        String savedQq = sf.getString(qqKey);
        if (!TextUtils.isEmpty(savedQq)) {
            qqTxt.setText(savedQq);
        }
    }

    private void loadPublicMsg() {
        OprtProto oprt = new OprtProto();
        oprt.getPublicMsg(new ResultCallback() {

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // A response after the activity is destroyed is dropped before any parsing.
                if (isActivityDestroyed()) {
                    return;
                }
                // On error or missing data, the cached or default text stays and nothing is
                // written.
                if (result.isError) {
                    return;
                }
                final PublicContactsRsp publicRsp = (PublicContactsRsp) result.data;
                if (publicRsp == null) {
                    return;
                }

                final List<String> phones;
                final List<String> qqs;
                // Picks the pri_ lists in private-cloud mode and the plain lists otherwise,
                // matching the split used for the keys.
                if (SessionState.isPrivateCloudEnabled()) {
                    phones = publicRsp.pri_phones;
                    qqs = publicRsp.pri_qqs;
                } else {
                    phones = publicRsp.phones;
                    qqs = publicRsp.qqs;
                }
                // Views and preferences are updated on the UI thread, because the callback thread
                // is not assumed.
                AndroidUtils.runOnUiThread(CustomerServiceActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        // A null or empty list leaves both the shown text and the cache untouched.
                        if (phones != null && phones.size() > 0) {
                            StringBuilder contactText = new StringBuilder("");
                            ContactService.appendContacts(phones, contactText);
                            // Only a non-empty joined string is cached and shown, so a list whose
                            // append produces nothing changes nothing.
                            if (!TextUtils.isEmpty(contactText)) {
                                MoaApplication.getInstance().getPreferences().saveString(phoneKey, contactText.toString());
                                phoneTxt.setText(contactText);
                            }
                        }
                        if (qqs != null && qqs.size() > 0) {
                            StringBuilder contactText = new StringBuilder("");
                            ContactService.appendContacts(qqs, contactText);
                            if (!TextUtils.isEmpty(contactText)) {
                                MoaApplication.getInstance().getPreferences().saveString(qqKey, contactText.toString());
                                qqTxt.setText(contactText);
                            }
                        }

                    }
                });

            }

        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.phone:
                CharSequence numberText = phoneTxt.getText();
                if (numberText != null) {
                    // Spaces and hyphens are removed before dialing, so "400 123-4567" dials
                    // "4001234567".
                    PhoneUtils.dial(this, numberText.toString().replaceAll("[ -]", ""));
                }
                break;
            case R.id.qq:
                CharSequence qqText = qqTxt.getText();
                if (qqText != null) {
                    // The QQ text is passed as shown, without stripping, and becomes the uin in
                    // the chat URL.
                    openQq(qqText.toString());
                }
                break;
        }
    }

    private void openQq(String qq) {
        // Builds a QQ chat URL with the number placed in the uin parameter.
        String url = "mqqwpa://im/chat?chat_type=crm&uin=" + qq + "&version=1";
        PhoneUtils.openQqChat(this, url, new PhoneUtils.QqCallback() {

            @Override
            public void onNotInstalled() {
                // Only the not-installed case needs handling here; onInstalled does nothing.
                showQqUninstallDialog();
            }

            @Override
            public void onInstalled() {

            }
        });
    }

    private void showQqUninstallDialog() {
        String message = getString(R.string.qq_uninstall);
        final MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.ONE);
        dialog.setMessage(message);
        // An empty title leaves only the message and the OK button.
        dialog.setTitle("");
        dialog.setPositiveText(getString(R.string.ok));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
