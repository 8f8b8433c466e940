/*
 * Lets another app obtain a login code for an app that is already added here. It reads an app id
 * from the intent, looks up the added app in the local AppDao one second after creation, and shows
 * the app's logo and name. Pressing the login button, when the network is available, asks
 * AppCenterService for the packet info. The returned string goes back to the caller as the
 * "extra_code" extra with RESULT_OK. The content stays hidden until the lookup finds an app that
 * has third-app info, and the screen closes when no such app is found.
 */
package com.garsadex.pocket.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.app.dao.AppDao;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.BitmapUtils;

import java.sql.SQLException;

public class ThirdAppLoginActivity extends BaseImageCacheActivity {

    protected LinearLayout rootLayout;

    protected RelativeLayout topLayout;

    protected ImageView appLogo;

    protected TextView appNameView;

    protected Button loginButton;

    private long appId;

    private AppDao appDao = AppDao.instance;

    /**
     * Holds the string from the last successful request; returnResult puts it into the reply
     * intent.
     */
    private String resultCode = "";

    /**
     * Created as a field, so it posts to the thread that builds the activity, which is the main
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_applogin);

        readAppId();
        initViews();

        // Starts the lookup 1000 ms after creation rather than inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAppInfo();
            }
        }, 1000);

    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED and no code.
        finish();
    }

    /** 检查启动参数 */
    private void readAppId() {
        Intent intent = getIntent();

        if (intent == null) {
            finish();
        }

        try {
            // The value -1 is used when the extra is missing, and loadAppInfo finishes the screen
            // for any negative id.
            appId = intent.getLongExtra("extra_app_id", -1);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void loadAppInfo() {
        if (appId < 0) {
            finish();
        }

        // A login code is requested only while a contact is signed in; without one the screen
        // finishes.
        if (MoaApplication.getInstance().getCurrentContact() == null) {
            finish();
        }

        // Creates the shared DAO if it has not been set up yet, and points this activity's field
        // at it so that loadApp queries that instance.
        if (AppDao.instance == null) {
            AppDao.instance = new AppDao();
            appDao = AppDao.instance;
        }

        // The whole content stays hidden until onAppLoaded has confirmed a suitable app, so the
        // user never sees an empty card.
        rootLayout.setVisibility(View.GONE);

        BackgroundTask task = new BackgroundTask() {

            @Override
            protected void onPostExecute(Object result) {
                onAppLoaded((App) result);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadApp(params);
            }

            // Returns null when the query throws a SQLException, and onAppLoaded treats that the
            // same as an app that was not found.
            protected App loadApp(Object... params) {
                App app = null;
                try {
                    app = appDao.findAddedAppByAppId(appId);
                    AppLogger.log("App", "app=" + app);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return app;

            }

            protected void onAppLoaded(App app) {

                try {

                    AppLogger.log("App", "onPostExecute--->app=" + app);

                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }

                    // Only an added app that carries thirdAppInfo may be shown; anything else
                    // closes the screen.
                    if (app == null || app.thirdAppInfo == null) {
                        finish();
                    } else {
                        // Without attachment bytes the logo view keeps whatever its layout
                        // defines; with bytes the image is decoded and given rounded corners.
                        if (app.attachment != null && app.attachment.attachValue != null) {
                            Bitmap bitmap = BitmapUtils.bytes2Bimap(app.attachment.attachValue);
                            bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap);
                            appLogo.setImageBitmap(bitmap);
                        }
                        appNameView.setText(app.appName);
                        rootLayout.setVisibility(View.VISIBLE);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showCenterToastRes(R.string.third_applogin_fail);
                }
            }
        };

        task.start();

    }

    private void initViews() {
        TitleBar.createTitleWithListener(this, R.string.third_applogin_title,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.view_title_left:
                                finish();
                                break;
                            default:
                                break;
                        }

                    }
                }, new Object[] {
                        TextView.class,
                        R.string.title_cancel, TitleBar.separatorMarker
                });

        rootLayout = (LinearLayout) findViewById(R.id.ll_root_layout);

        appLogo = (ImageView) findViewById(R.id.iv_third_applogo);
        appNameView = (TextView) findViewById(R.id.tv_third_appname);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top_layout);
        loginButton = (Button) findViewById(R.id.btn_applogin);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        int screenHeight = wm.getDefaultDisplay().getHeight();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topLayout.getLayoutParams();

        // The top area takes 56% of the screen height, cut to an int. Example: a screen 1920 px
        // high gives (int) 1075.2, which is 1075 px.
        float ratio = 0.56f;
        params.height = (int) (screenHeight * ratio);
        topLayout.setLayoutParams(params);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks the network before the request, so the loading dialog is not shown when
                // the request cannot be sent.
                if (!NetChangeReciver.isNetworkAvailable()) {
                    showCenterToastRes(R.string.workflow_network_failed_msg);
                    return;
                }
                requestLogin();
            }
        });

    }

    private void returnResult() {
        Intent intent = new Intent();
        // The caller reads the code under the key "extra_code".
        intent.putExtra("extra_code", resultCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void requestLogin() {
        showLoading("");
        // Both callbacks move to the UI thread before dismissing the dialog or finishing, because
        // they are not assumed to run there.
        AppCenterService.getAppPacketInfo(appId, new StoreCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // The code is stored before the finishing check, but it is returned only while the
                // activity is still alive.
                resultCode = result;
                if (isFinishing() || isActivityDestroyed())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        returnResult();
                    }
                });

            }

            @Override
            public void onError(int errorCode, String msg) {
                if (isFinishing() || isActivityDestroyed())
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        showCenterToastRes(R.string.third_applogin_fail);
                    }
                });
            }
        });

    }
}
