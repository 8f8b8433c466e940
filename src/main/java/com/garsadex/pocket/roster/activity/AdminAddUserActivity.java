/*
 * Lets a user add members or send invitations, showing an admin panel or an invite panel depending
 * on an integer read from the launching intent's "extra_tag" extra (1 or 2). onCreate reads that
 * type, wires the click handlers for contacts, manual entry, SMS, WeChat, QQ and web entry, fills
 * the hint texts with the domain type, appends the colored company id, and then sets view
 * visibility. WeChat sharing goes through an IWXAPI registered at start. The activity is also that
 * API's event handler: intents arriving in onCreate or onNewIntent are passed to handleIntent, and
 * the request and response callbacks only write to the log. QQ results come back through
 * onActivityResult into the share helper.
 */
package com.garsadex.pocket.roster.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.WebConsoleActivity;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.share.QQShareUtils;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * Handles clicks for the four text views registered in bindClickListeners and receives the WeChat
 * SDK callbacks onReq and onResp.
 */
public class AdminAddUserActivity extends BaseImageCacheActivity implements View.OnClickListener,
        IWXAPIEventHandler {
    private LinearLayout adminAddLayout;
    private LinearLayout inviteLayout;
    private TextView addFromContactText;
    private TextView addByHandText;
    private TextView wechatInviteText;
    private TextView messageInviteText;
    private TextView alertText;
    private TextView alertContentText;
    private TextView webBashInputText;
    private TextView wechatSubText;
    private TextView qqSubText;
    private TextView webSubText;
    private RelativeLayout wechatInputLayout;
    private RelativeLayout relativeWebInput;

    private QQShareUtils shareHelper;

    private IWXAPI wxApi;

    /**
     * Holds the "extra_tag" value. 1 selects the admin layout and 2 the invite layout. Any other
     * value, including the default 0 left when reading fails, leaves the layout's own visibility
     * and the title from initTitleBar unchanged.
     */
    private int userType;

    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_user_add);
        // The API is registered here, before shareToWechat can call sendReq. The registration
        // result is only logged, so a failed registration does not stop the screen from opening.
        wxApi = WXAPIFactory.createWXAPI(this, AppConstants.WX_APP_ID, false);
        Log.i("AdminAddUserActivity", "register wx app result:" + wxApi.registerApp(AppConstants.WX_APP_ID));

        // Must run before showViewsForUserType and setupCompanyIdSpan, which branch on userType. If
        // it finishes the activity, the rest of onCreate still runs.
        readIntentType();
        initTitleBar();
        shareHelper = new QQShareUtils(this);
        findViewById(R.id.btn_qq_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button accepts either of two QQ packages, while the row below checks only
                // one. The dialog appears only when neither package is installed.
                if(!isPackageInstalled(AdminAddUserActivity.this,"com.tencent.qqlite") && !isPackageInstalled(AdminAddUserActivity.this,"com.tencent.mobileqq")){
                    new AlertDialog.Builder(AdminAddUserActivity.this).setMessage(R.string.no_install_qq).setNegativeButton(R.string.ok, null).show();
                } else {
                    shareHelper.shareAppToQQ();
                }
            }
        });
        findViewById(R.id.relative_qq_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPackageInstalled(AdminAddUserActivity.this,"com.tencent.mobileqq")){
                    shareHelper.shareAppToQQ();
                } else {
                    new AlertDialog.Builder(AdminAddUserActivity.this).setMessage(R.string.no_install_qq).setNegativeButton(R.string.ok, null).show();
                }
            }
        });
        addFromContactText = (TextView) findViewById(R.id.tv_add_user_from_contact);
        addByHandText = (TextView) findViewById(R.id.tv_add_user_with_hand);
        alertContentText = (TextView) findViewById(R.id.tv_alert_content);
        wechatInviteText = (TextView) findViewById(R.id.btn_wechat_invite);
        messageInviteText = (TextView) findViewById(R.id.btn_message_invite);
        webBashInputText = (TextView) findViewById(R.id.btn_web_bash_input);
        adminAddLayout = (LinearLayout) findViewById(R.id.linear_admin_add_user);
        inviteLayout = (LinearLayout) findViewById(R.id.linear_usr_invite);
        wechatSubText = (TextView) findViewById(R.id.wechat_input_sub_text);
        qqSubText = (TextView) findViewById(R.id.qq_input_sub_text);
        webSubText = (TextView) findViewById(R.id.web_input_sub_text);
        alertText = (TextView) findViewById(R.id.txt_alert);
        wechatInputLayout = (RelativeLayout) findViewById(R.id.relative_wechat_input);
        relativeWebInput = (RelativeLayout) findViewById(R.id.relative_web_input);
        // This row and the btn_wechat_invite text both lead to shareToWechat.
        wechatInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToWechat();
            }
        });
        relativeWebInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdminAddUserActivity.this, WebConsoleActivity.class);
                startActivity(intent);
            }
        });
        webBashInputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdminAddUserActivity.this, AiInputPersonActivity.class);
                startActivity(intent);
            }
        });
        // The order of the next calls matters. refreshAlertTexts replaces the sub-text contents
        // with setText, so setupCompanyIdSpan must append the company id after it, or the id would
        // be overwritten.
        bindClickListeners();
        refreshAlertTexts();
        setupCompanyIdSpan();
        onSetupDone();

        // Passes the launching intent to the WeChat SDK, which calls onReq or onResp if the intent
        // carries a WeChat message. Any throwable, including an Error, closes the screen.
        try {
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }

        // Runs last so that the type-specific title replaces the admin_add_member title set by
        // initTitleBar.
        showViewsForUserType();
    }

    /**
     * 根据用户类型设置标题和各区域的显示
     */
    public void showViewsForUserType() {
        // For type 1, a private cloud session also hides alertText and the web bulk-input button,
        // leaving only the add layout.
        if (userType == 1) {
            titleBar.setCenterTextResource(R.string.admin_add_member);
            adminAddLayout.setVisibility(View.VISIBLE);
            alertText.setVisibility(View.VISIBLE);
            webBashInputText.setVisibility(View.VISIBLE);
            inviteLayout.setVisibility(View.GONE);
            alertContentText.setVisibility(View.GONE);
            if (SessionState.isPrivateCloudEnabled()) {
                alertText.setVisibility(View.GONE);
                webBashInputText.setVisibility(View.GONE);
            }
        } else if (userType == 2) {
            titleBar.setCenterTextResource(R.string.invite_part);
            adminAddLayout.setVisibility(View.GONE);
            alertText.setVisibility(View.GONE);
            webBashInputText.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.VISIBLE);
            alertContentText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Formats each hint string with the same DomainService.getDomainType() value as its argument.
     * setupCompanyIdSpan later appends to three of these views.
     */
    public void refreshAlertTexts() {
        alertText.setText(getString(R.string.photo_bash_input_alert, DomainService.getDomainType()));
        wechatSubText.setText(getString(R.string.wechat_alert, DomainService.getDomainType()));
        qqSubText.setText(getString(R.string.wechat_alert, DomainService.getDomainType()));
        webSubText.setText(getString(R.string.upload_picture_bash_input, DomainService.getDomainType()));
        alertContentText.setText(getString(R.string.admin_user_add_alert, DomainService.getDomainType()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the QQ share helper so it receives its share callbacks. No
        // request code is filtered here.
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets userType only when the extras hold "extra_tag" as an Integer. A missing key or another
     * type shows a toast and finishes the activity. With no extras at all, getExtras returns null
     * and containsKey throws, so the catch finishes the activity without the toast.
     */
    public void readIntentType() {
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();

            if (bundle.containsKey("extra_tag")) {
                Object o = bundle.get("extra_tag");
                if (o instanceof Integer) {
                    userType = (Integer) o;
                } else {
                    showParamError();
                    finish();
                }
            } else {
                showParamError();
                finish();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }
    }

    public void showParamError() {
        Toast.makeText(AdminAddUserActivity.this, R.string.param_error, Toast.LENGTH_SHORT).show();
    }

    public void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.admin_add_member, new
                View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int clickId = view.getId();
                switch (clickId) {
                    case R.id.view_title_left:
                        AdminAddUserActivity.this.finish();
                        break;
                    default:
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
    }

    public void onSetupDone() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // setIntent makes getIntent return the new intent, so the SDK call below sees the
            // newly delivered data. userType is not read again.
            setIntent(intent);
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception | Error e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Receives clicks only from the four views in bindClickListeners. The QQ, WeChat-row, web and
     * bulk-input views use their own anonymous listeners.
     */
    @Override
    public void onClick(View view) {
        int clickId = view.getId();
        switch (clickId) {
            case R.id.tv_add_user_from_contact:
                //从通讯录添加
                Intent intentAddMember = new Intent(this, ContactListActivity.class);
                startActivity(intentAddMember);
                break;
            case R.id.tv_add_user_with_hand:
                Intent intentWithHand = new Intent(this, AdminAddUserManualActivity.class);
                startActivity(intentWithHand);
                break;
            case R.id.btn_wechat_invite:
                //微信邀请
                shareToWechat();
                break;
            case R.id.btn_message_invite:
                //短信发送
                PhoneUtils.sendSms(AdminAddUserActivity.this, getString(R.string
                                .weixin_invite_content,
                        new SharePreferenceUtil(this).getString("company"), AppConstants.INVITE_PARAM,
                        MoaApplication.getInstance().getCompanyId(), MoaApplication.getInstance().getCurrentContact().getName()));
                break;
            default:
                break;
        }
    }

    public void shareToWechat() {
        // The install check comes first, so no message is built when the app is missing.
        if(!isPackageInstalled(AdminAddUserActivity.this,"com.tencent.mm")){
            new AlertDialog.Builder(AdminAddUserActivity.this).setMessage(R.string.no_install_wechat).setNegativeButton(R.string.ok, null).show();
            return;
        }
        // The text object and the message description are given the same formatted invite string.
        String appName = new SharePreferenceUtil(this).getString("company");
        WXTextObject textObject = new WXTextObject();
        textObject.text = getString(R.string.weixin_invite_content,
                appName, AppConstants.INVITE_PARAM, MoaApplication.getInstance().getCompanyId(), MoaApplication.getInstance().getCurrentContact().getName());
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = getString(R.string.weixin_invite_content,
                appName, AppConstants.INVITE_PARAM, MoaApplication.getInstance().getCompanyId(), MoaApplication.getInstance().getCurrentContact().getName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("text");
        req.message = msg;
        // WXSceneSession sends the text to a chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        boolean reqResult = wxApi.sendReq(req);
        Log.i("AdminAddUserActivity", "send request result:" + reqResult);
    }

    /**
     * For "text" the result is "text" followed by the current milliseconds, for example
     * "text12345". For null it is the milliseconds alone. The value appears as the transaction
     * field in the onResp log line.
     */
    private String buildTransactionId(String type) {
        return ((type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis());
    }

    public void bindClickListeners() {
        addFromContactText.setOnClickListener(this);
        addByHandText.setOnClickListener(this);
        wechatInviteText.setOnClickListener(this);
        messageInviteText.setOnClickListener(this);
    }

    public void setupCompanyIdSpan() {
        // The spaces on both sides separate the id from the hint text it is appended to. The color
        // span covers the whole padded string, and SPAN_EXCLUSIVE_INCLUSIVE also extends the span
        // over any text later inserted at its end.
        SpannableString spannableString = new SpannableString(" " + MoaApplication.getInstance().getCompanyId() + " ");
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.admin_add_member_center_text_item_company_id_text_color)), 0,
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Type 1 shows the id in the WeChat and QQ sub-texts, and type 2 shows it in the alert
        // content. Other types append it nowhere.
        if (userType == 1) {
            wechatSubText.append(spannableString);
            qqSubText.append(spannableString);
        } else if (userType == 2) {
            alertContentText.append(spannableString);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Both SDK callbacks only write to the log. Nothing is shown to the user.
        AppLogger.log("AdminAddUserActivity", "onReq openId:" + baseReq.openId + " transaction:" + baseReq.transaction + " type:" + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        AppLogger.log("AdminAddUserActivity", "onResp openId:" + baseResp.openId + " transaction:" + baseResp.transaction +
                " type:" + baseResp.getType() + " errorcode:" + baseResp.errCode + " errorStr:" + baseResp.errStr);
    }

    /**
     * Scans every installed package and compares names without regard to case. It returns false
     * when the list is empty.
     */
    private boolean isPackageInstalled(Context context,String packageName){
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for(int i = 0; i < pinfo.size(); i++){
            if((pinfo.get(i).packageName)
                    .equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

}
