/*
 * Builds share requests for QQ and Qzone from the calling activity and hands them to the Tencent
 * SDK objects created in the constructor. Three of the public share methods first look for
 * installed QQ or Qzone package names and show a dialog when none is found; shareAppToQQ skips
 * this check. Each method otherwise fills a Bundle with a request type, target URL, title, summary
 * and image data, usually the bundled logo written to a temporary file so its path can be passed.
 * The Bundle then goes to doShareToQQ or doShareToQZone, which start a new thread, call
 * MoaApplication.beginShare, and call endShare in each of their callback overrides.
 */
package com.garsadex.pocket.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.FileStorage;
import com.garsadex.pocket.utils.FragmentUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * QQ分享的辅助类，生成分享需要的bundle, 接收分享回调等</br>
 */
public class QQShareUtils extends ShareBase {

    /**
     * Used for resources, dialogs and package checks, and passed as the host to the SDK calls;
     * this object holds it for its whole lifetime.
     */
    private Activity activity;
    private com.tencent.connect.auth.d auth;
    private com.tencent.connect.b.a_2 qqShare;
    private com.tencent.tauth.c tencent;

    public QQShareUtils(Activity activity) {
        // Both SDK objects are keyed by AppConstants.QQ_APP_ID, but auth receives the application
        // context while tencent receives the activity itself.
        auth = com.tencent.connect.auth.d.a(AppConstants.QQ_APP_ID, activity.getApplicationContext());
        tencent = com.tencent.tauth.c.a(AppConstants.QQ_APP_ID, activity);
        // qqShare is built only when auth is non-null, so otherwise it stays null.
        if (auth != null) {
            qqShare = new com.tencent.connect.b.a_2(activity, auth.a());
        }
        this.activity = activity;
    }

    /**
     * 将回调转发到qq
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the three result values to tencent unchanged; the host activity calls this from
        // its own onActivityResult, and nothing else in this class forwards results.
        tencent.a(requestCode, resultCode, data);
    }

    /**
     * 分享app给qq
     */
    public void shareAppToQQ() {
        Bundle params = new Bundle();
        // req_type is 1 here, as in shareWebpageToQQ and shareImagesToQZone; only
        // shareWebpageToQZone uses 0.
        params.putInt("req_type", 1);
        params.putString("targetUrl", AppConstants.SHARE_TARGET_URL);
        // Index 0 of the returned array becomes the title and index 1 the summary.
        String inviteText[] = getInviteTexts(activity);
        params.putString("title", inviteText[0]);
        params.putString("summary", inviteText[1]);
        params.putString("appName", activity.getString(R.string.app_name));

        String imagePath = "";
        // The logo is decoded fresh on each call and saved to a temp file, because the Bundle
        // carries the image as a path string, not a Bitmap.
        Bitmap bitmap = FragmentUtils.decodeBitmap(activity.getResources(), com.garsadex.natgas.R.drawable.share_logo);
        // If decoding fails the share still goes ahead without an image; if decoding works but
        // saving fails, the method returns and nothing is shared.
        if (bitmap != null) {
            File f = FileStorage.saveBitmapToTempFile(activity, bitmap);
            if (f == null) {
                return;
            } else {
                imagePath = f.getAbsolutePath();
            }
        }
        // imageUrl is left out entirely, rather than set to an empty value, when no path was
        // produced.
        if (!TextUtils.isEmpty(imagePath)) {
            params.putString("imageUrl", imagePath);
        }
        doShareToQQ(params);

    }

    public void shareWebpageToQQ(String title, String content) {
        // Four package names are accepted here; the Qzone methods below accept three and leave out
        // com.tencent.qqlite.
        if (!isPackageInstalled(activity, "com.tencent.mobileqqi")
                && !isPackageInstalled(activity, "com.tencent.qqlite")
                && !isPackageInstalled(activity, "com.tencent.mobileqq")
                && !isPackageInstalled(activity, "com.qzone")) {
            new AlertDialog.Builder(activity).setMessage(com.garsadex.natgas.R.string.no_install_qq_and_qzone).setNegativeButton(com.garsadex.natgas.R.string.ok, null).show();
        } else {
            // Example: for content "Hi httpAB", index is 3, url becomes "httpAB" and summary
            // becomes "Hi", because index - 1 drops the character just before the URL. Without
            // "http", url and summary both stay empty; with "http" at index 0, Math.max keeps the
            // end at 0 so the summary is empty.
            int index = content.indexOf("http");
            String url = "";
            String summary = "";
            if (index != -1) {
                // Everything from the first "http" to the end goes into the URL, including any
                // text after it.
                url = content.substring(index, content.length());
                summary = content.substring(0, Math.max(0, index - 1));
            }
            String imagePath = "";
            Bitmap bitmap = FragmentUtils.decodeBitmap(activity.getResources(), com.garsadex.natgas.R.drawable.share_logo);
            if (bitmap != null) {
                File f = FileStorage.saveBitmapToTempFile(activity, bitmap);
                if (f == null) {
                    return;
                } else {
                    imagePath = f.getAbsolutePath();
                }
            }
            // The Bundle is built only after the image step, so the early return above leaves
            // nothing half-sent.
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("targetUrl", url);
            params.putString("title", title);
            params.putString("summary", summary);
            params.putString("appName", activity.getString(R.string.app_name));
            if (!TextUtils.isEmpty(imagePath)) {
                params.putString("imageUrl", imagePath);
            }
            doShareToQQ(params);
        }
    }

    public void shareWebpageToQZone(String title, String content) {
        if (!isPackageInstalled(activity, "com.tencent.mobileqqi")
                && !isPackageInstalled(activity, "com.tencent.mobileqq")
                && !isPackageInstalled(activity, "com.qzone")) {
            new AlertDialog.Builder(activity).setMessage(com.garsadex.natgas.R.string.no_install_qq_and_qzone).setNegativeButton(com.garsadex.natgas.R.string.ok, null).show();
        } else {
            int index = content.indexOf("http");
            String url = "";
            String summary = "";
            if (index != -1) {
                url = content.substring(index, content.length());
                summary = content.substring(0, Math.max(0, index - 1));
            }
            String imagePath = "";
            Bitmap bitmap = FragmentUtils.decodeBitmap(activity.getResources(), com.garsadex.natgas.R.drawable.share_logo);
            // Qzone takes imageUrl as a string list, so the path is wrapped in a list; the list
            // stays empty when decoding fails and is still put into the Bundle.
            ArrayList<String> arrayList = new ArrayList<String>();
            if (bitmap != null) {
                File f = FileStorage.saveBitmapToTempFile(activity, bitmap);
                if (f == null) {
                    return;
                } else {
                    imagePath = f.getAbsolutePath();
                    arrayList.add(imagePath);
                }
            }
            Bundle params = new Bundle();
            // req_type is 0 here, unlike the other three share methods.
            params.putInt("req_type", 0);
            params.putString("targetUrl", url);
            params.putString("title", title);
            params.putString("summary", summary);
            params.putStringArrayList("imageUrl", arrayList);
            params.putString("appName", activity.getString(R.string.app_name));

            doShareToQZone(params);
        }
    }


    /**
     * Uses caller-supplied image paths instead of the bundled logo, passes targetUrl as given
     * without splitting, and sets no appName.
     */
    public void shareImagesToQZone(String title, String summary, String targetUrl, ArrayList<String> imagePaths) {
        if (!isPackageInstalled(activity, "com.tencent.mobileqqi")
                && !isPackageInstalled(activity, "com.tencent.mobileqq")
                && !isPackageInstalled(activity, "com.qzone")) {
            new AlertDialog.Builder(activity).setMessage(com.garsadex.natgas.R.string.no_install_qq_and_qzone).setNegativeButton(com.garsadex.natgas.R.string.ok, null).show();
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", summary);
            params.putString("targetUrl", targetUrl);
            // A null list is replaced by an empty one so the Bundle always holds a list.
            params.putStringArrayList("imageUrl", imagePaths == null ? new ArrayList<String>() : imagePaths);
            doShareToQZone(params);
        }

    }

    /**
     * 分享图文到qq
     */
    private void doShareToQQ(final Bundle params) {
        // Each call starts a new thread, so this method returns before the share starts;
        // beginShare runs on that thread before qqShare is called.
        new Thread(new Runnable() {

            @Override
            public void run() {
                MoaApplication.getInstance().beginShare();
                // All three overrides call endShare first, so any of them balances the beginShare
                // above; they differ only in what they log.
                qqShare.a(activity, params, new com.tencent.tauth.b() {

                    @Override
                    public void a() {
                        MoaApplication.getInstance().endShare();
                        AppLogger.info("QQShareUtils", "oncancel");
                    }

                    @Override
                    public void a(com.tencent.tauth.d uiError) {
                        MoaApplication.getInstance().endShare();
                        AppLogger.info("QQShareUtils", "onError: " + uiError.b);
                    }

                    @Override
                    public void a(Object response) {
                        MoaApplication.getInstance().endShare();
                        AppLogger.info("QQShareUtils", "onComplete: " + response.toString());
                    }
                });
            }
        }).start();

    }

    /**
     * 分享图文到qzone中
     */
    private void doShareToQZone(final Bundle params) {
        // When tencent is null, no thread starts and beginShare is not called.
        if (tencent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MoaApplication.getInstance().beginShare();
                    // Same callback shape as doShareToQQ, but the request goes through tencent
                    // instead of qqShare.
                    tencent.a(activity, params, new com.tencent.tauth.b() {

                        @Override
                        public void a(Object response) {
                            MoaApplication.getInstance().endShare();
                            AppLogger.info("QQShareUtils", "onComplete: " + response.toString());
                        }

                        @Override
                        public void a(com.tencent.tauth.d uiError) {
                            MoaApplication.getInstance().endShare();
                            AppLogger.info("QQShareUtils", "onError: " + uiError.b);
                        }

                        @Override
                        public void a() {
                            MoaApplication.getInstance().endShare();
                            AppLogger.info("QQShareUtils", "oncancel");
                        }
                    });

                }
            }).start();
        }
    }

}
