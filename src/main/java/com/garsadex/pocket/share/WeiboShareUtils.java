/*
 * Posts text, optionally with an image, to Weibo using an access token loaded from WeiboTokenStore
 * at construction. Each send branches on accessToken.a(): when it is false, authorize runs with a
 * callback that repeats the same send. WeiboAuthListener replaces the token from the returned
 * Bundle, saves it when accessToken.a() is true, and reports to the callback stored by authorize.
 * Sending shows a progress dialog and calls the statuses API with a text or text-and-bitmap
 * overload; each outcome dismisses the dialog and shows a centered toast, and success can also
 * finish the activity.
 */
package com.garsadex.pocket.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.utils.ProgressUtils;

/**
 * 微博分享实现类</br>
 */
public class WeiboShareUtils extends ShareBase {

    private Activity activity;
    /**
     * Loaded in the constructor and replaced by WeiboAuthListener after authorization; both the
     * send methods and authorize read it.
     */
    private com.sina.weibo.sdk.auth.a_2 accessToken = null;
    private com.sina.weibo.sdk.auth.b ssoHandler = null;
    private String content;
    /**
     * Set by authorize and read by WeiboAuthListener; each authorize call replaces it, so only the
     * latest caller hears the outcome.
     */
    private ShareCallback callback;

    public WeiboShareUtils(Activity activity) {
        this.activity = activity;
        accessToken = WeiboTokenStore.loadAccessToken(activity);
    }

    public void authorize(ShareCallback callback) {
        this.callback = callback;
        // When accessToken.a() is true the callback fires at once, with no SSO step.
        if (!accessToken.a()) {
            ssoHandler = new com.sina.weibo.sdk.auth.b(activity, "YOUR_WEIBO_APP_KEY", "http://share.example/d/",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            // Only a(Bundle) on this listener stores a token; its other two overrides just report
            // failure.
            ssoHandler.a(new WeiboAuthListener());
        } else {
            callback.onAuthorized();
        }
    }

    /**
     * Always finishes the activity after a successful post.
     */
    public void shareToWeibo(final String content, final Bitmap bitmap) {
        sendWeiboMessage(content, bitmap, true);
    }

    public void sendWeiboMessage(final String content, final Bitmap bitmap, final boolean finishAfterSend) {
        this.content = content;
        // When accessToken.a() is false, authorization runs first and onAuthorized repeats this
        // call with the same arguments; onAuthFailed does nothing here.
        if (!accessToken.a()) {
            authorize(new ShareCallback() {
                @Override
                public void onAuthorized() {
                    sendWeiboMessage(content, bitmap, finishAfterSend);
                }

                @Override
                public void onAuthFailed() {

                }
            });
        } else {
            // Both callbacks below dismiss this progress dialog.
            ProgressUtils.showProgress(activity, R.string.sending);
            if (bitmap != null) {
                com.sina.weibo.sdk.b.b statusesApi = new com.sina.weibo.sdk.b.b(accessToken);
                statusesApi.a(content, bitmap, "0.0", "0.0", new com.sina.weibo.sdk.net.c() {
                    @Override
                    public void a(String response) {
                        ProgressUtils.dismissProgress();
                        CustomToast sucessToast = CustomToast.makeText(activity, R.string.share_success);
                        sucessToast.setGravity(Gravity.CENTER, 0, 0);
                        sucessToast.show();
                        // Only success finishes the activity; on failure it stays open.
                        if (finishAfterSend) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void a(com.sina.weibo.sdk.a.c exception) {
                        ProgressUtils.dismissProgress();
                        CustomToast failToast = CustomToast.makeText(activity, R.string.share_failed);
                        failToast.setGravity(Gravity.CENTER, 0, 0);
                        failToast.show();
                        AppLogger.info("WeiboShareUtils", "weiboexception:" + exception.getMessage());
                    }
                });
            } else {
                // A null bitmap falls through to the text-only overload.
                sendWeiboText(content, finishAfterSend);
            }
        }
    }

    public void sendWeiboText(final String content, final boolean finishAfterSend) {
        this.content = content;
        if (!accessToken.a()) {
            // Same authorize-then-retry pattern as sendWeiboMessage.
            authorize(new ShareCallback() {
                @Override
                public void onAuthorized() {
                    sendWeiboText(content, finishAfterSend);
                }

                @Override
                public void onAuthFailed() {

                }
            });
        } else {
            ProgressUtils.showProgress(activity, R.string.sending);

            com.sina.weibo.sdk.b.b statusesApi = new com.sina.weibo.sdk.b.b(accessToken);
            statusesApi.a(content, "0.0", "0.0", new com.sina.weibo.sdk.net.c() {
                @Override
                public void a(String response) {
                    ProgressUtils.dismissProgress();
                    CustomToast sucessToast = CustomToast.makeText(activity, R.string.share_success);
                    sucessToast.setGravity(Gravity.CENTER, 0, 0);
                    sucessToast.show();
                    // finishAfterSend applies only on success, as in sendWeiboMessage.
                    if (finishAfterSend) {
                        activity.finish();
                    }
                }

                @Override
                public void a(com.sina.weibo.sdk.a.c exception) {
                    ProgressUtils.dismissProgress();
                    CustomToast failToast = CustomToast.makeText(activity, R.string.share_failed);
                    failToast.setGravity(Gravity.CENTER, 0, 0);
                    failToast.show();
                    AppLogger.info("WeiboShareUtils", "weiboexception:" + exception.getMessage());
                }
            });

        }
    }

    class WeiboAuthListener implements com.sina.weibo.sdk.auth.c {

        @Override
        public void a(Bundle values) {
            // The field is replaced by a token built from values even when the check below fails.
            accessToken = com.sina.weibo.sdk.auth.a_2.a(values);
            if (accessToken.a()) {
                WeiboTokenStore.saveAccessToken(activity, accessToken);
                callback.onAuthorized();
            } else {
                // When a() is false, a non-empty code from the Bundle is appended to the failure
                // message and shown as a toast; with no code no toast appears, but onAuthFailed
                // still fires.
                String code = values.getString("code");
                String message = "分享失败:";
                if (!TextUtils.isEmpty(code)) {
                    message = message + code;
                    AppLogger.info("WeiboShareUtils", "\nObtained the code: " + code);
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                callback.onAuthFailed();
            }
        }

        @Override
        public void a() {
            // Cancelling reports through onAuthFailed just like an error.
            Log.i("WeiboShareUtils", "onCancel:weibosdk_demo_toast_auth_canceled");
            callback.onAuthFailed();
        }

        @Override
        public void a(com.sina.weibo.sdk.a.c e) {
            AppLogger.info("WeiboShareUtils", "Auth exception : " + e.getMessage());
            callback.onAuthFailed();
        }

    }

    /**
     * Implemented by callers of authorize; sendWeiboMessage and sendWeiboText use it to retry
     * after a token is obtained.
     */
    public interface ShareCallback {
        public void onAuthorized();

        public void onAuthFailed();
    }
}
