/*
 * Shows the recommend-to-friend screen: a header with the recommendation count and a highlighted
 * brief, above a grid of share targets. On create, a background task loads the cached
 * RecommendInfo or the built-in defaults, zeroing its version when the cache is incomplete. It
 * then draws that info on the UI thread and asks the server, retrying every two seconds on error,
 * and a newer server version replaces recommendInfo. Each share action looks up the matching
 * RecommendUrlInfo by way. Scrolling swaps a transparent detail title bar for a second title bar
 * whose white background fades in.
 */
package com.garsadex.pocket.roster.activity.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.reply.service.RecommendRequest;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.share.QQShareUtils;
import com.garsadex.pocket.share.WeChatShareUtils;
import com.garsadex.pocket.share.WeiboShareUtils;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseNoStatusActivity;
import com.garsadex.pocket.uin.common.MoaScrollView;
import com.garsadex.pocket.uin.common.PaintTextView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 推荐给好友：显示推荐结果，发送推荐
 */
public class RecommendActivity extends BaseNoStatusActivity implements View.OnClickListener {

    /**
     * 标题
     */
    private TitleBar titleBar;
    /**
     * Transparent title bar with white text, shown while the scroll view is at the top.
     */
    private TitleBar detailTitleBar;
    /**
     * Backs the translucent status bar while titleBar is shown; its colour follows titleBar's
     * fade.
     */
    private View statusBarBackground;

    private PaintTextView paintText;
    private TextView alertText;
    /**
     * Set on the config-loading thread and by the server callback, and read on the UI thread;
     * every share action does nothing while it is null.
     */
    private RecommendInfo recommendInfo;
    /**
     * Last successful server result; while it is null the progress bar stays visible and
     * refreshViews skips the count.
     */
    private RecommendResult recommendResult;

    /**
     * Read once from an integer resource when the class loads; placeInGrid divides grid positions
     * by it to get the row.
     */
    public static final int recommendRowColumns = MoaApplication.getInstance().getResources()
            .getInteger(R.integer.recommend_row_columns);

    private static final String TAG = "RecommendActivity";
    private ProgressBar progressBar;
    private QQShareUtils qqShare;
    private WeChatShareUtils shareHelper;
    private WeiboShareUtils blogShare;
    private ExecutorService executor;
    private MoaScrollView scrollView;
    private Handler handler;
    private RelativeLayout medalFrame;
    /**
     * Scroll distance over which titleBar fades from transparent to opaque, 22dp in pixels, so
     * 44px at density 2.0.
     */
    private int scrollThresholdPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        qqShare = new QQShareUtils(this);
        shareHelper = new WeChatShareUtils(this);

        scrollThresholdPx = (int) DensityUtils.dpToPx(getResources(), 22);
        setupStatusBar();
        initTitleBars();
        initShareButtons();

        medalFrame = (RelativeLayout) findViewById(R.id.frame_medal);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The medal frame is made half as tall as the screen is wide, and 5px wider than the
        // screen.
        medalFrame.getLayoutParams().height = dm.widthPixels / 2;
        medalFrame.getLayoutParams().width = dm.widthPixels + 5;

        // Runs the background step of loadRecommendConfig; finish shuts it down.
        executor = Executors.newCachedThreadPool();
        scrollView = (MoaScrollView) findViewById(R.id.scrollview);

        // Created on the UI thread, so the delayed retries in requestRecommendInfo run there.
        handler = new Handler();
        // Loads asynchronously; onCreate carries on without waiting for the cache or the server.
        loadRecommendConfig();

        scrollView.setOnScrollChangeListener(new MoaScrollView.ScrollListener() {

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // A scroll event is skipped only when both the new and the old offsets are zero.
                if (t != oldt || oldt != 0) {
                    // Scrolled away from the top: titleBar and its status bar backing replace the
                    // transparent detail bar.
                    if (t > 0) {
                        titleBar.showLayout();
                        titleBar.hideBottomLine();

                        statusBarBackground.setVisibility(View.VISIBLE);
                        statusBarView.setVisibility(View.INVISIBLE);
                        detailTitleBar.invisibleLayout();
                        // Within the threshold the background alpha tracks the offset, so t = 22
                        // with a 44px threshold gives 0.5; offsets beyond it leave the colour
                        // unchanged.
                        if (t <= scrollThresholdPx) {
                            double alphaPercent = (double) t / (double) scrollThresholdPx;
                            updateTitleAlpha(alphaPercent);
                        }
                    } else {
                        detailTitleBar.showLayout();
                        statusBarView.setVisibility(View.VISIBLE);
                        statusBarBackground.setVisibility(View.INVISIBLE);
                        titleBar.invisibleLayout();
                    }
                }
            }
        });

        markRecommended();
    }

    /**
     * Stores a true flag under "recommend" plus the user's serverId, so serverId 42 gives key
     * "recommend42"; nothing is written when there is no current contact.
     */
    public void markRecommended() {
        SharePreferenceUtil pref = MoaApplication.getInstance().getPreferences();
        //当前用户信息
        Contact contact = MoaApplication.getInstance().getCurrentContact();
        if (null != contact) {
            // 按用户保存推荐标记
            String serverId = "" + contact.serverId;
            String recommendKey = "recommend" + serverId;
            pref.saveBoolean(recommendKey, true);
        }
    }

    @Override
    public boolean useDefaultStatusBar() {
        return false;
    }

    /**
     * Builds white with the given opacity: 0.5 gives alpha 127 and colour 0x7FFFFFFF, and 1.0
     * gives 0xFFFFFFFF. The bottom line appears only when alphaPercent is exactly 1, which from
     * the scroll listener means t equals the threshold.
     */
    public void updateTitleAlpha(double alphaPercent) {
        int alpha = (int) (255 * alphaPercent);
        int color = (alpha << 24) + 0xffffff;
        titleBar.setTitleBackgroundColor(color);
        statusBarBackground.setBackgroundColor(color);
        if (alphaPercent == 1) {
            titleBar.showBottomLine();
        }
    }

    /**
     * Creates two title bars with the same back button and reward-detail item. detailTitleBar is
     * transparent with white text and routes clicks to this activity's onClick. titleBar sits in
     * the title container, has its own listener and stays hidden until the page scrolls.
     */
    public void initTitleBars() {
        detailTitleBar = TitleBar.createTitleWithListener(this, R.string.recommend_to_friend, this, //
                ImageButton.class, R.drawable.new_back_btn_white, TitleBar.separatorMarker, //
                TextView.class, R.string.reward_detail);
        detailTitleBar.setTitleBackgroundColor(Color.parseColor("#00ffffff"));
        detailTitleBar.hideBottomLine();
        // Recolouring failures are ignored, and the titles keep their default colour.
        try {
            View titleView = detailTitleBar.getCenterTitleView();
            if (titleView instanceof TextView) {
                ((TextView) titleView).setTextColor(Color.parseColor("#ffffff"));
            }

            titleView = detailTitleBar.getRightItem(0);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setTextColor(Color.parseColor("#ffffff"));
            }
        } catch (Exception | Error e) {

        }

        titleBar = TitleBar.createTitleInContainer(this, R.id.title_container_place, R.string.recommend_to_friend, new View.OnClickListener() {
            // Handles the same back and reward-detail cases as onClick, for the title bar shown
            // after scrolling.
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        finish();
                        break;
                    case R.id.view_title_right:
                        if (null != recommendInfo) {
                            List<RecommendExplainInfo> explainInfos = recommendInfo.getExplainInfo();
                            Intent intent = new Intent(RecommendActivity.this, RewardDetailActivity.class);
                            intent.putExtra("json", gson.toJson(explainInfos));
                            startActivity(intent);
                        }
                        break;
                }
            }
        }, new Object[]{//
                ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, //
                TextView.class, R.string.reward_detail//
        });
        titleBar.hideLayout();

        statusBarBackground = findViewById(R.id.statusBarBackground_place);
        // Hidden until the first scroll away from the top.
        statusBarBackground.setVisibility(View.GONE);

        // From KitKat the status bar is made translucent so content draws under it, and
        // statusBarBackground is sized to the status bar's height to back titleBar there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            if (null != statusBarBackground) {
                statusBarBackground.getLayoutParams().height = 0 + statusBarHeight;
            }
        }
    }

    /**
     * Places each share item on the next free grid cell in a fixed order. An item whose platform
     * flag is off is hidden, and its cell specs are cleared so it takes no slot. The face-to-face
     * and SMS items are always placed, and a blank none_recommend item takes the cell after the
     * last shown one.
     */
    public void initShareButtons() {
        int pos = 0;
        // Passed to placeInGrid as the number of columns subtracted per row when it works out the
        // column.
        int rows = 4;
        View item = findViewById(R.id.ftf_scan_recommend);
        setShareItem(item, R.drawable.ftf_recommend, R.string.ftf_scan_recommend);
        item.setOnClickListener(this);
        pos = placeInGrid(pos, rows, item);

        item = findViewById(R.id.message_recommend);
        setShareItem(item, R.drawable.message_recommend, R.string.message_recommend);
        item.setOnClickListener(this);
        pos = placeInGrid(pos, rows, item);

        item = findViewById(R.id.statement_recommend);
        if (AppConstants.momentsShareEnabled) {
            setShareItem(item, R.drawable.statement_recommend, R.string.statement_recommend);
            item.setOnClickListener(this);
            pos = placeInGrid(pos, rows, item);
        } else {
            clearGridSpan(item);
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.wechat_recommend);
        if (AppConstants.wechatShareEnabled) {
            setShareItem(item, R.drawable.wechat_recommend, R.string.wechat_recommend);
            item.setOnClickListener(this);
            pos = placeInGrid(pos, rows, item);
        } else {
            clearGridSpan(item);
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.qq_recommend);
        if (AppConstants.qqShareEnabled) {
            setShareItem(item, R.drawable.qq_recommend, R.string.qq_recommend);
            item.setOnClickListener(this);
            pos = placeInGrid(pos, rows, item);
        } else {
            clearGridSpan(item);
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.qzone_recommend);
        if (AppConstants.qzoneShareEnabled) {
            setShareItem(item, R.drawable.qzone_recommend, R.string.qzone_recommend);
            item.setOnClickListener(this);
            pos = placeInGrid(pos, rows, item);
        } else {
            clearGridSpan(item);
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.sina_recommend);
        if (AppConstants.weiboShareEnabled) {
            setShareItem(item, R.drawable.sina_recommend, R.string.sina_recommend);
            item.setOnClickListener(this);
            pos = placeInGrid(pos, rows, item);
        } else {
            clearGridSpan(item);
            item.setVisibility(View.GONE);
        }

        item = findViewById(R.id.none_recommend);
        // Transparent background with no icon or text, so it only fills a cell.
        item.setBackgroundColor(0x00ffffff);
        setShareItem(item, 0, 0);
        item.setOnClickListener(this);
        pos = placeInGrid(pos, rows, item);

        paintText = (PaintTextView) findViewById(R.id.txt_pain);
        alertText = (TextView) findViewById(R.id.txt_recommend_alert);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * UNDEFINED specs drop the item's fixed row and column, so the GridLayout no longer reserves
     * that cell for it.
     */
    private void clearGridSpan(View item) {
        ((GridLayout.LayoutParams) item.getLayoutParams()).columnSpec = GridLayout
                .spec(GridLayout.UNDEFINED);
        ((GridLayout.LayoutParams) item.getLayoutParams()).rowSpec = GridLayout
                .spec(GridLayout.UNDEFINED);
    }

    // 把控件放到网格的下一个位置，返回下一个位置
    private int placeInGrid(int pos, int rows, View item) {
        // col holds the row index: if recommendRowColumns is 4, pos 5 gives row 1 and column 5 -
        // 1*4 = 1.
        int col = pos / recommendRowColumns;
        ((GridLayout.LayoutParams) item.getLayoutParams()).rowSpec = GridLayout.spec(
                col);
        if (col >= 1) {
            ((GridLayout.LayoutParams) item.getLayoutParams()).columnSpec = GridLayout.spec(
                    pos - (col * rows));
        } else {
            ((GridLayout.LayoutParams) item.getLayoutParams()).columnSpec = GridLayout.spec(
                    pos);
        }

        // Returns pos + 1, the cell for the next shown item.
        return ++pos;
    }

    /**
     * Sizes the item to a quarter of the display width, then sets its icon and label. An id of 0
     * makes that part INVISIBLE, so it still takes up space.
     */
    public void setShareItem(View item, int imgId, int txtId) {
        WindowManager windowMgr = getWindowManager();
        Display ds = windowMgr.getDefaultDisplay();
        item.getLayoutParams().width = ds.getWidth() / 4;
        ImageView img = (ImageView) item.findViewById(R.id.img_head);
        TextView txt = (TextView) item.findViewById(R.id.txt_name);

        if (img != null) {
            if (imgId != 0) {
                img.setImageResource(imgId);
            } else {
                img.setVisibility(View.INVISIBLE);
            }

        }
        if (txt != null) {
            if (txtId != 0) {
                txt.setText(txtId);
            } else {
                txt.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void finish() {
        // Shutting down after super.finish stops new tasks from starting, but a task already
        // submitted still runs to completion.
        super.finish();
        try {
            if (null != executor) {
                executor.shutdown();
            }
        } catch (Exception ignored) {
        }
    }

    public void loadRecommendConfig() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PersonalConfigure configure = null;
                try {
                    // Runs on the executor thread, so the cache read and the JSON parse stay off
                    // the UI thread.
                    configure = PersonalConfigureService.get(ConfigureModule.RECOMMEND_CACHE, "");
                    if (null != configure) {
                        String json = configure.configureJson;
                        recommendInfo = gson.fromJson(json, RecommendInfo.class);
                    }
                } catch (Exception ignored) {
                }

                // If there is no cache, or the cached JSON is empty or unreadable, the built-in
                // defaults are used.
                if (recommendInfo == null) {
                    recommendInfo = RecommendInfo.buildDefaultRecommendInfo();
                }

                // Runs even when no cache was found; checkConfigure then does nothing, because
                // configure is null.
                checkConfigure(configure);

                // Views are touched only on the UI thread. The progress bar shows only if no
                // server result has arrived, and the server request starts here so that it follows
                // the cache load.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                        if (null == recommendResult) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        requestRecommendInfo();
                    }
                });
            }
        });
    }

    /**
     * Sets recommendInfo's version to 0 when the cached data is incomplete, so any server response
     * with a higher version replaces it in requestRecommendInfo. Incomplete means an empty
     * bried_all, an empty or missing url list, or a QQ entry with an empty title. Nothing happens
     * when pcf or recommendInfo is null.
     */
    public void checkConfigure(PersonalConfigure pcf) {
        if (pcf != null && recommendInfo != null) {
            if (TextUtils.isEmpty(recommendInfo.bried_all)) {
                PersonalConfigureService.getVersion(pcf);
                recommendInfo.setVersion(0);
            } else {
                List<RecommendUrlInfo> urlInfos = recommendInfo.getUrlInfo();
                if (CollectionUtils.isNotEmpty(urlInfos)) {
                    for (RecommendUrlInfo tmp : urlInfos) {
                        if (tmp.getWay() == RecommendUrlInfo.RecommendWay.QQ && TextUtils.isEmpty(tmp.title)) {
                            // 标题为空的时候重拉一遍
                            recommendInfo.setVersion(0);
                            break;
                        }
                    }
                } else {
                    recommendInfo.setVersion(0);
                }
            }
        }
    }

    /**
     * Sends recommendInfo to the server. On error it retries after two seconds, repeating until a
     * call succeeds or the activity is finishing.
     */
    public void requestRecommendInfo() {
        RecommendRequest.fetchRecommendInfo(recommendInfo, new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(final ResultCallback.CallbackResult<?> result) {
                if (result.isError) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Log.i("RecommendActivity", "send recommendInfo request:" + String.valueOf(recommendInfo));
                                requestRecommendInfo();
                            }
                        }
                    }, 2 * 1000);
                } else {
                    // The result is stored even when null. Its recommendInfo replaces the current
                    // one only if its version is strictly higher, so server 3 beats local 0, but 3
                    // does not replace 3.
                    recommendResult = (RecommendResult) result.data;
                    if (recommendResult != null) {
                        if (recommendResult.recommendInfo != null && (recommendInfo == null || recommendInfo.getVersion() < recommendResult.recommendInfo.getVersion())) {
                            recommendInfo = recommendResult.recommendInfo;
                        }
                        // Redrawn whether or not the info was replaced, so the count from the
                        // result appears.
                        refreshViews();
                    }
                }
            }
        });
    }

    /**
     * Draws the count and the brief text. It does nothing while recommendInfo is null, and any
     * exception stops it, leaving the remaining views unchanged.
     */
    public void refreshViews() {
        if (recommendInfo != null) {
            try {
                progressBar.setVisibility(View.GONE);
                if (null != recommendResult) {
                    paintText.setVisibility(View.VISIBLE);
                    paintText.setDrawText("" + recommendResult.count);
                }
                String brief = recommendInfo.getBrief();
                String tmpText = recommendInfo.bried_all;
                SpannableString spanBriefText = new SpannableString(tmpText);
                // Colours the first occurrence of brief inside bried_all yellow. For "Invite
                // friends and earn 10 points" with brief "10 points", from is 24 and the span
                // covers 24 to 33; if brief is not found, the text shows uncoloured.
                int from = tmpText.indexOf(brief);
                if (from != -1) {
                    try {
                        spanBriefText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF00")), //
                                from, from + brief.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                alertText.setText(spanBriefText);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            // Serialises the explanation list to JSON and passes it to RewardDetailActivity under
            // the "json" extra.
            case R.id.view_title_right:
                if (null != recommendInfo) {
                    List<RecommendExplainInfo> explainInfos = recommendInfo.getExplainInfo();
                    Intent intent = new Intent(this, RewardDetailActivity.class);
                    intent.putExtra("json", gson.toJson(explainInfos));
                    startActivity(intent);
                }
                break;
            // Face-to-face sharing opens QRActivity to show the FACE link as a QR code.
            case R.id.ftf_scan_recommend:
                openFaceActivity(QRActivity.class);
                break;
            case R.id.message_recommend:
                sendSms();
                break;
            case R.id.statement_recommend:
                shareToWechatMoments();
                break;
            case R.id.wechat_recommend:
                shareToWechat();
                break;
            case R.id.qq_recommend:
                shareToQq();
                break;
            case R.id.qzone_recommend:
                shareToQzone();
                break;
            case R.id.sina_recommend:
                shareToBlog();
                break;
            default:
                break;
        }

    }

    /**
     * Starts cls with the url of the first FACE entry as the "url" extra, which QRActivity reads;
     * nothing starts if there is no FACE entry.
     */
    public void openFaceActivity(Class<? extends Activity> cls) {
        if (null != recommendInfo) {
            List<RecommendUrlInfo> urlInfos = recommendInfo.getUrlInfo();
            RecommendUrlInfo faceRUI = null;
            for (RecommendUrlInfo tmp : urlInfos) {
                if (tmp.getWay() == RecommendUrlInfo.RecommendWay.FACE) {
                    faceRUI = tmp;
                    break;
                }
            }
            if (null != faceRUI) {
                Intent intent = new Intent(this, cls);
                intent.putExtra("url", faceRUI.getUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * Passes the first SMS entry's url string to PhoneUtils.sendSms; nothing is sent when there is
     * no SMS entry.
     */
    public void sendSms() {
        if (null != recommendInfo) {
            List<RecommendUrlInfo> urlInfos = recommendInfo.getUrlInfo();
            RecommendUrlInfo sms = null;
            for (RecommendUrlInfo ui : urlInfos) {
                if (ui.getWay() == RecommendUrlInfo.RecommendWay.SMS) {
                    sms = ui;
                    break;
                }
            }
            if (null != sms) {
                PhoneUtils.sendSms(this, sms.getUrl());
            }
        }
    }

    /**
     * Shares the QQ entry's url and title as given; unlike shareToQzone, an empty title is not
     * replaced with the app name.
     */
    public void shareToQq() {
        if (null != recommendInfo) {
            RecommendUrlInfo qq = findUrlInfo(RecommendUrlInfo.RecommendWay.QQ);
            if (null != qq) {
                String downloadUrl = qq.getUrl();
                String title = qq.title;
                qqShare.shareWebpageToQQ(title, downloadUrl);
            }
        }
    }

    public void shareToWechat() {
        if (null != recommendInfo) {
            RecommendUrlInfo friends = findUrlInfo(RecommendUrlInfo.RecommendWay.FRIENDS);
            if (null != friends) {
                String downloadUrl = friends.getUrl();
                int from = downloadUrl.indexOf("http");
                String content = "";
                if (from != -1) {
                    downloadUrl = downloadUrl.substring(from, downloadUrl.length());
                    content = from > 0 ? friends.getUrl().substring(0, from - 1) : "";
                } else {
                    downloadUrl = "";
                }
                // If the logo bitmap cannot be decoded, nothing is shared and only an error is
                // logged.
                Bitmap drawable = FragmentUtils.decodeBitmap(getResources(), R.drawable.share_logo);
                if (null != drawable) {
                    String title = friends.title;
                    // Falls back to the app name when the entry has no title.
                    title = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
                    shareHelper.shareWebpageWithDescription(title, content, downloadUrl, 0, drawable);
                } else {
                    Log.e(TAG, "share logo is null!");
                }
            }
        }
    }

    public void shareToWechatMoments() {
        if (null != recommendInfo) {
            // Uses the same text-and-link split as shareToWechat, but the leading text becomes the
            // title, and the share call passes 1 where shareToWechat passes 0.
            RecommendUrlInfo friends = findUrlInfo(RecommendUrlInfo.RecommendWay.CIRCLE_FRIENDS);
            if (null != friends) {
                String downloadUrl = friends.getUrl();
                int from = downloadUrl.indexOf("http");
                String title = "";
                if (from != -1) {
                    downloadUrl = downloadUrl.substring(from, downloadUrl.length());
                    title = from > 0 ? friends.getUrl().substring(0, from - 1) : "";
                } else {
                    downloadUrl = "";
                }
                Bitmap drawable = FragmentUtils.decodeBitmap(getResources(), R.drawable.share_logo);
                if (null != drawable) {
                    shareHelper.shareWebpage(title, downloadUrl, 1, drawable);
                } else {
                    Log.e(TAG, "share logo is null!");
                }
            }
        }
    }

    public void shareToQzone() {
        if (null != recommendInfo) {
            RecommendUrlInfo qzone = findUrlInfo(RecommendUrlInfo.RecommendWay.QZONE);
            if (null != qzone) {
                String downloadUrl = qzone.getUrl();
                String title = qzone.title;
                title = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
                qqShare.shareWebpageToQZone(title, downloadUrl);
            }
        }
    }

    public void shareToBlog() {
        if (null != recommendInfo) {
            // A new WeiboShareUtils is made for each share and kept in blogShare. The link and
            // logo are sent only after authorisation succeeds; otherwise a toast reports the
            // failure.
            RecommendUrlInfo qq = findUrlInfo(RecommendUrlInfo.RecommendWay.BLOG);
            if (null != qq) {
                final String url = qq.getUrl();
                blogShare = new WeiboShareUtils(this);
                final Bitmap bitmap = FragmentUtils.decodeBitmap(getResources(), R.drawable.share_logo);
                blogShare.authorize(new WeiboShareUtils.ShareCallback() {
                    @Override
                    public void onAuthorized() {
                        blogShare.sendWeiboMessage(url, bitmap, false);
                    }

                    @Override
                    public void onAuthFailed() {
                        Toast.makeText(RecommendActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the first entry whose way matches, or null when there is none or recommendInfo is
     * null; openFaceActivity and sendSms do the same search inline.
     */
    public RecommendUrlInfo findUrlInfo(RecommendUrlInfo.RecommendWay way) {
        if (null != recommendInfo) {
            List<RecommendUrlInfo> urlInfos = recommendInfo.getUrlInfo();
            RecommendUrlInfo tmpUrlInfo = null;
            for (RecommendUrlInfo uthir : urlInfos) {
                if (uthir.getWay() == way) {
                    tmpUrlInfo = uthir;
                    break;
                }
            }
            return tmpUrlInfo;
        } else {
            return null;
        }
    }
}
