/*
 * Shows the About screen: the app logo with a version label, a support phone, and links to the
 * service agreement and the privacy terms. onCreate picks the preference key for the cached
 * support phone, then builds an AboutViewHelper whose methods lay out the views, load data and
 * bind events. loadData shows the cached phone at once, then fetches the current numbers from the
 * network, saves them under the same key and updates the label on the UI thread. Every click goes
 * to onClick, where tap counters on the title, the logo and a debug button open hidden menus, and
 * other buttons toggle file logging, export the database and logs, or dial the support phone.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ActivityHelper;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.activity.AgreeTeamActivity;
import com.garsadex.pocket.login.activity.LoginMenuHelper;
import com.garsadex.pocket.notify.activity.NoLineClickSpan;
import com.garsadex.pocket.notify.activity.SpanClickListener;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.statistics.net.OprtProto;
import com.garsadex.pocket.statistics.net.PublicContactsRsp;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.AutoFitImageView;
import com.garsadex.pocket.utils.DbExportUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pockettest.activity.LogNavigationActivity;

import java.util.List;

/**
 * 关于界面<br>
 */
public class SettingAboutActivity extends BaseFragmentActivity implements View.OnClickListener,
        SpanClickListener {
    /**
     * Counts down on each debugLogBtn tap with no time limit; reaching 0 opens
     * LogNavigationActivity and starts again at 3.
     */
    private int debugTapCount = 3;// 打开调试点击
    private int logoTapLimit = 3;// 点击logo次数限制
    /**
     * Starts at the limit; the first logo tap arms a 2-second timer that restores it, so the taps
     * must come quickly.
     */
    private int logoTapsLeft = logoTapLimit; // 点击logo剩余次数
    private int titleTapLimit = 3;// 点击标题次数限制
    /**
     * Works like the logo counter but on the title's right-hand view, with a 3-second window.
     */
    private int titleTapsLeft = titleTapLimit; // 点击标题剩余次数

    private CheckBox logCheckBox;
    private Button exportDbButton;
    private TextView versionText;
    private TextView customPhoneText;
    private TextView serviceTypeText;
    private TextView secretInfoText;
    /**
     * Set in onCreate before the helper is built, so loadData reads the cached phone and saves
     * fresh numbers under the same key.
     */
    private String customPhoneKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SessionState.isPrivateCloudEnabled()) {
            customPhoneKey = "customer_phone_private";
        } else {
            customPhoneKey = "customer_phone";
        }
        setContentView(R.layout.activity_about);
        // setContentView runs first because the helper's methods look up views in this layout.
        new AboutViewHelper(this);
    }

    @Override
    public void onSpanClick(View view, String action, Object val) {
        // Values come from the spans built in loadData: 1000 opens the service agreement and 1001
        // the privacy terms, both through AgreeTeamActivity with the value as "agree_type"; any
        // other value, or a value that is not a Long, does nothing.
        if (val != null && val instanceof Long) {
            Intent service = new Intent(SettingAboutActivity.this,
                    AgreeTeamActivity.class);
            if ((Long) val == 1001) {
                service.putExtra("agree_type", 1001);
                startActivity(service);

            } else if ((Long) val == 1000) {
                service.putExtra("agree_type", 1000);
                startActivity(service);
            }
        }

    }

    /**
     * 视图代理
     */
    private class AboutViewHelper extends ActivityHelper {

        AboutViewHelper(Activity activity) {
            super(activity);
        }

        @Override
        public void initViews() {
            // 初始化界面
            TitleBar.createTitleWithListener(SettingAboutActivity.this,
                    R.string.setting_about,
                    SettingAboutActivity.this, ImageButton.class,
                    R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, "       ");
            logCheckBox = (CheckBox) activity.findViewById(R.id.log);
            exportDbButton = (Button) activity.findViewById(R.id.export_db);
            serviceTypeText = (TextView) activity.findViewById(R.id.service_type);
            secretInfoText = (TextView) activity.findViewById(R.id.secret_info);

            AutoFitImageView appInfoImg = (AutoFitImageView) activity.findViewById(R.id.app_info_img);
            appInfoImg.setImageResource(R.drawable.about_background);
            final RelativeLayout logoContainer = (RelativeLayout) activity.findViewById(R.id.rl_logo_container);
            versionText = new TextView(activity);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Before the first layout pass the container height can be 0, in which case the margin
            // falls back to 0; the global layout listener below computes the real position.
            int containHeight = logoContainer.getHeight();
            int offset = (int) (getResources().getDimension(R.dimen.setting_about_version_margin_bottom));
            params.setMargins(0, containHeight > offset ? (containHeight - offset) : 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            versionText.setText("v2.4.4 Build-88374");
            versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_12));
            versionText.setTextColor(getResources().getColorStateList(R.color.setting_about_version_text_color));
            logoContainer.addView(versionText, params);

            versionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int containHeigth = logoContainer.getHeight();
                    int realMarginBottom = (int) (getResources().getDimension(R.dimen.setting_about_version_margin_bottom));
                    RelativeLayout.LayoutParams realParams = (RelativeLayout.LayoutParams) versionText.getLayoutParams();
                    int oldTopMargin = realParams.topMargin;
                    // Here the offset is 1.5 times the dimension: with a 300px container and a
                    // 40px dimension the top margin is 300 - 60 = 240; a container no taller than
                    // 40px gives 0.
                    realParams.setMargins(0, (containHeigth > realMarginBottom ? (int) (containHeigth - Math.round(realMarginBottom * 1.5)) : 0), 0, 0);
                    // Every layout pass calls this listener, so it lays out again only when the margin changes.
                    if (realParams.topMargin != oldTopMargin) {
                        versionText.setLayoutParams(realParams);
                    }
                }
            });
        }

        @Override
        public void initData() {

        }

        @Override
        public void loadData(Activity activity) {
            // 自定义电话
            String customPhones = MoaApplication.getInstance().getPreferences()
                    .getString(customPhoneKey);

            // Precedence runs from the layout text, to the private-cloud label, to the cached
            // phone string when one is saved.
            customPhoneText = (TextView) findViewById(R.id.custom_phone);
            if (SessionState.isPrivateCloudEnabled()) {
                customPhoneText.setText(R.string.custom_phone_private);
            }
            if (!TextUtils.isEmpty(customPhones)) {
                customPhoneText.setText(customPhones);
            }

            // 服务协议
            String serviceTxt = getString(R.string.pocket_service_item);
            SpannableString spannableString = new SpannableString(serviceTxt);
           // The span covers the whole text and carries 1000L, which onSpanClick maps to the
           // service agreement; LinkMovementMethod lets the TextView send taps to clickable spans.
           spannableString.setSpan(
           new NoLineClickSpan(SettingAboutActivity.this, serviceTxt, 1000L,getResources().getColor(R.color.C324C81))
           , 0,
           serviceTxt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
           serviceTypeText.append(spannableString);
           serviceTypeText.setMovementMethod(LinkMovementMethod.getInstance());

            // 隐私条款
            String privateTxt = getString(R.string.secret_protocal);
            SpannableString spannablePrivate = new SpannableString(privateTxt);
           // Same as the service link, but with 1001L, which onSpanClick maps to the privacy
           // terms.
           spannablePrivate.setSpan(
           new NoLineClickSpan(SettingAboutActivity.this, privateTxt, 1001L,getResources().getColor(R.color.C324C81))
           , 0,
           privateTxt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
           secretInfoText.append(spannablePrivate);
           secretInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            // Fetches current support numbers; the label change is posted with runOnUiThread
            // rather than made directly in this callback.
            new OprtProto().getPublicMsg(new ResultCallback() {

                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if (!result.isError) {
                        PublicContactsRsp pubContacts = (PublicContactsRsp) result.data;
                        if (pubContacts != null) {
                            List<String> phones = null;
                            // Private-cloud sessions read pri_phones and others read phones,
                            // matching the choice of customPhoneKey in onCreate.
                            if (SessionState.isPrivateCloudEnabled()) {
                                phones = pubContacts.pri_phones;
                            }else{
                                phones = pubContacts.phones;
                            }
                            if (phones != null && phones.size() > 0) {
                                final StringBuilder phonesBuilder = new StringBuilder("");
                                ContactService.appendContacts(phones, phonesBuilder);
                                // Only a non-empty combined string is cached, so a reply with no
                                // usable numbers keeps the earlier cached value and label.
                                if (!TextUtils.isEmpty(phonesBuilder)) {
                                    MoaApplication.getInstance().getPreferences()
                                            .saveString(customPhoneKey, phonesBuilder.toString());
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            customPhoneText.setText(phonesBuilder);
                                        }
                                    });
                                }
                            }
                        }

                    }
                }
            });
        }

        @Override
        public void restoreState(Activity activity) {

        }

        @Override
        public void bindEvents(Activity activity) {
            // Every listener is this activity, so all taps are routed by view id in onClick.
            versionText.setOnClickListener(SettingAboutActivity.this);
            logCheckBox.setOnClickListener(SettingAboutActivity.this);
            exportDbButton.setOnClickListener(SettingAboutActivity.this);

            findViewById(R.id.debugLogBtn)
                    .setOnClickListener(SettingAboutActivity.this);
            findViewById(R.id.rl_logo_container).setOnClickListener(
                    SettingAboutActivity.this);
            findViewById(R.id.custom_phone).setOnClickListener(
                    SettingAboutActivity.this);
            findViewById(R.id.show_debug).setOnClickListener(
                    SettingAboutActivity.this);
            findViewById(R.id.custom_help).setOnClickListener(
                    SettingAboutActivity.this);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.export_db:
                // The export runs on its own thread to keep database and log file work off the UI
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        DbExportUtils.exportDatabase();
                        DbExportUtils.exportLogs();
                    }
                }).start();
                break;
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right:
                // Trace: the first tap takes the count from 3 to 2 and schedules a reset in 3
                // seconds; the second takes it to 1; a third tap before the reset reaches 0, shows
                // the login method menu and restores 3.
                titleTapsLeft--;
                if (titleTapsLeft == 0) {
                    // 开启登录方式设置
                    LoginMenuHelper loginMenuHelper = new LoginMenuHelper(this);
                    loginMenuHelper.showMenu();
                    titleTapsLeft = titleTapLimit;
                } else if (titleTapsLeft == (titleTapLimit - 1)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            titleTapsLeft = titleTapLimit;
                        }
                    }, 3000);
                }
                break;
            case R.id.rl_logo_container:
                // Three taps within 2 seconds reach 0, which restores the count and reads the
                // current network type.
                logoTapsLeft--;
                if (logoTapsLeft == 0) {
                    logoTapsLeft = logoTapLimit;
                    NetChangeReciver.NetworkType networkType = NetChangeReciver.getNetworkType(SettingAboutActivity.this);
                    if (NetChangeReciver.NetworkType.NETWORK_WIFI != networkType) {
                        if (NetChangeReciver.NetworkType.NETWORK_CLASS_4_G == networkType) {
                        }
                    }
                } else if (logoTapsLeft == (logoTapLimit - 1)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logoTapsLeft = logoTapLimit;
                        }
                    }, 2000);
                }
                break;
            case R.id.log:
                // Flips file logging, saves the new state under "log_configure", and sets the
                // checkbox to match.
                boolean wasLogOn = MoaApplication.getInstance().isLogToFile();
                MoaApplication.getInstance().setLogToFile(!wasLogOn);
                //写入设置
                MoaApplication.getInstance().getPreferences().saveBoolean("log_configure", !wasLogOn);
                //在界面中显示
                logCheckBox.setChecked(!wasLogOn);
                break;
            case R.id.show_debug:
            	//设置log可见
            	logCheckBox.setVisibility(View.VISIBLE);
            	exportDbButton.setVisibility(View.VISIBLE);
                //获取log状态
            	boolean isLogOpen = MoaApplication.getInstance().isLogToFile();
                //在界面中显示
                logCheckBox.setChecked(isLogOpen);
                break;
            case R.id.debugLogBtn: {
                // 调试打印图片信息
                --debugTapCount;
                if (debugTapCount == 0) {
                    Intent onNet = new Intent(this,
                            LogNavigationActivity.class);
                    startActivity(onNet);
                    debugTapCount = 3;
                }
                break;
            }
            case R.id.custom_phone: {
                if (v instanceof TextView) {
                    CharSequence tvtext = ((TextView) v).getText();
                    if (tvtext != null) {
                        // Spaces and hyphens are removed before dialing, so a label "12-34 56"
                        // dials "123456".
                        PhoneUtils.dial(this, tvtext.toString().replaceAll(
                                "[ -]", ""));
                    }
                }
                break;
            }
        }
    }

}
