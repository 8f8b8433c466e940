/*
 * Shows field-visit records as map markers for a time window and a member filter. The launch
 * intent supplies the start and end times, and the base map reports the visible area through
 * loadMapArea. Each change of area, and each changed member pick in the filter bar, sends a query
 * built from the current bounds, contact and times. queryCallback drops any response whose request
 * no longer matches the current bounds or contact, then draws the markers on the UI thread.
 * Tapping a marker's info window opens that record's detail, and createInfoWindow sizes each popup
 * to its content within the screen width.
 */
package com.garsadex.pocket.legwork.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.common.callback.RequestAsyncResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.CustomerMemberFilterLoader;
import com.garsadex.pocket.legwork.request.LegworkRequest;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.CrmMapActivity;
import com.garsadex.pocket.map.CrmMarkerVo;
import com.garsadex.pocket.map.LatLngUtils;
import com.garsadex.pocket.protobuf.PB_MapPostion;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FilterBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LegwrkMapModelActivity extends CrmMapActivity implements View.OnClickListener, CustomerMemberFilterLoader.ContactSelectListener {


    private FilterBar filterBar;

    private CustomerMemberFilterLoader contactSelector;//通讯录客户过滤

    private long contactId = -1;//默认所有联系人

    /**
     * Visible map bounds from the last loadMapArea call; both stay null until that call, and
     * querying is blocked while either is null.
     */
    private PB_MapPostion startPosition;

    private PB_MapPostion endPosition;

    /**
     * Query time window, read once in readTimeRange and sent unchanged with every query.
     */
    private long startTime;

    private long endTime;

    /**
     * Single-thread executor handed to the contact selector; it is shut down in onDestroy.
     */
    private ExecutorService es;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_custm_map_model;
    }

    @Override
    protected int getMapViewId() {
        return R.id.bmapsView;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.location).setOnClickListener(this);
        TitleBar
                .createTitleWithListener(this, R.string.customer_map_model, this, ImageButton.class,
                        R.drawable.new_back_btn, TitleBar.separatorMarker);

        // The time range has to be read before any query can be built; initFilterBar also wires
        // the contact selector's callbacks.
        readTimeRange();
        initFilterBar();
    }

    /**
     * 读取传入的起止时间
     */
    private void readTimeRange() {
        // Each missing extra defaults to the current time, so with no extras the window collapses
        // to about the launch instant.
        startTime = getIntent().getLongExtra("start_time", System.currentTimeMillis());
        endTime = getIntent().getLongExtra("end_time", System.currentTimeMillis());

        AppLogger.info("CrmMapActivity", "接收到传入参数 startTime=" + startTime + " endTime=" + endTime);
    }


    private void initFilterBar() {
        filterBar = (FilterBar) findViewById(R.id.filter_bar);
        filterBar.setBackgroundColor(0xfffafafa);
        filterBar.setLeftBtnShow(true);
        filterBar.init();
        filterBar.setCheckController(new FilterBar.CheckController());
        contactSelector = new CustomerMemberFilterLoader();
        contactSelector.setListener(this);

        // Slot 3 is used in every filter bar and selector call below; all of them must agree, or
        // the title and the selection land on different items.
        es = Executors.newSingleThreadExecutor();
        contactSelector.setActivity(this);
        contactSelector.setFilterIndex(3);
        contactSelector.setExecutor(es);
        filterBar.addFilterItem(contactSelector, 3);
        filterBar.setItemEllipsize(TextUtils.TruncateAt.END, 3);
        filterBar.setItemTitle(R.string.all_member, 3);
        contactSelector.setFilterBar(filterBar);
        filterBar.setOnSingleItemSelectListener(contactSelector);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (contactSelector != null) {
            contactSelector.handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (es != null) {
            // shutdown lets tasks that are already queued finish but accepts no new ones.
            es.shutdown();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_title_left:
                onBackPressed();
                break;
            case R.id.location:
                refreshLocation();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getLocationKey() {
        return "legwrk_map_model_skip_setting";
    }

    @Override
    public void onContactChosen(boolean changed, Contact contact) {
        AppLogger.info("CrmMapActivity", "onContactSelect changed =" + changed + " contact=" + contact);
        // When changed is false, neither the title nor contactId is updated and no query is sent.
        if (changed) {//切换
            if (null == contact) { //全部成员
                contactId = -1;
                filterBar.setItemTitle(R.string.all_member, 3);
            } else {
                contactId = contact.serverId;
                filterBar.setItemTitle(contact.name, 3);
            }
            resetAndLocate();
        }
    }

    private void resetAndLocate() {
        // Nothing is sent until loadMapArea has supplied both bounds. A member change before that
        // only updates contactId, and the first area query then uses it.
        if (null == startPosition || null == endPosition) {
            AppLogger.info("CrmMapActivity", "还未获取的位置，无法请求");
        } else {
            LegworkRequest request = new LegworkRequest(startPosition, endPosition, contactId, startTime, endTime);
            LegWorkService.queryMapLegworks(request, queryCallback);
        }
    }


    ResultCallback queryCallback = new ResultCallback() {
        @Override
        public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
            // Results that arrive after the screen is closing or destroyed are dropped, and so are
            // error results.
            if (isFinishing() || isActivityDestroyed() || result.isError)
                return;
            if (result instanceof RequestAsyncResult) {
                RequestAsyncResult rs = (RequestAsyncResult) result;
                // Example: member A is picked and A's query is in flight, then member B is picked.
                // The A result's contactId no longer equals contactId, so isSameQuery returns true
                // and that result is discarded.
                LegworkRequest request = (LegworkRequest) rs.param;
                // 丢弃与当前查询条件不一致的结果
                if (isSameQuery(request)) {
                    return;
                }
            }
            // Markers are drawn through runOnUiThread, so the view update runs on the UI thread
            // whichever thread delivers the result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMarkers((java.util.List<CrmMarkerVo>) result.data);
                }
            });
        }
    };

    /**
     * Returns true when the request differs from the current state in its start bounds, end bounds
     * or contact, which is the case the callback discards. Times are not compared because they
     * stay fixed for this screen.
     */
    public boolean isSameQuery(LegworkRequest request) {
        return LatLngUtils.isDifferent(request.start, startPosition) || LatLngUtils.isDifferent(request.end, endPosition) || request.contactId != contactId;
    }

    @Override
    protected void loadMapArea(PB_MapPostion start, PB_MapPostion end) {
        // Each area change stores the new bounds and queries again, so panning or zooming
        // refreshes the markers.
        this.startPosition = start;
        this.endPosition = end;
        resetAndLocate();
    }

    @Override
    protected void onMarkerInfoClicked(Marker marker) {
        Object object = marker.getObject();
        // A marker with no CrmMarkerVo attached opens nothing.
        if (null == object) {
            return;
        }
        if (object instanceof CrmMarkerVo) {
            CrmMarkerVo mc = (CrmMarkerVo) object;
            IntentLauncher.LegworkNavigator.openLegworkDetail(LegwrkMapModelActivity.this, mc.legworkId, 0L);
        }
    }


    @Override
    protected View createInfoWindow(CrmMarkerVo markerVo) {
        View contentView = getLayoutInflater().inflate(R.layout.layout_legwrk_map_popup, null);

        TextView topName = (TextView) contentView.findViewById(R.id.d_name);
        // For a deleted customer, a fixed placeholder text is shown instead of the stored name.
        if (markerVo.customerDeleted) {
            topName.setText(R.string.legwrk_customer_has_del);
        } else {
            topName.setText(markerVo.customerName);
        }

        TextView time = (TextView) contentView.findViewById(R.id.time);
        time.setText(DateUtils.formatDateTime(markerVo.time));

        TextView username = (TextView) contentView.findViewById(R.id.user_name);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.head_icon);
        // When applySpecialAvatar returns false, the normal small contact thumbnail and the
        // contact's name are loaded.
        if (!AvatarLoader.applySpecialAvatar(imageView, username, imageWorker, markerVo.contact, markerVo.contactState)) {
            PictureInfo p = PictureInfo.newContactSmall(markerVo.contact.thumbLabel);
            imageWorker.loadImage(p, markerVo.contact.name, imageView);
            username.setText(markerVo.contact.getName());
        }
        // Measuring with UNSPECIFIED gives the natural width of the name line and of the top row,
        // unconstrained by any parent, because the popup has not been laid out yet.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        topName.measure(measureSpec, measureSpec);
        View rootTopView = contentView.findViewById(R.id.root_top_view);
        rootTopView.measure(measureSpec, measureSpec);
        int nameWidth = topName.getMeasuredWidth();
        int userWidth = rootTopView.getMeasuredWidth();
        // The root view width is set from these two measured widths.
        adjustPopupWidth(contentView.findViewById(R.id.root_view),
                userWidth, nameWidth);
        return contentView;
    }


    /**
     * 调整弹出气泡的宽度
     */
    private void adjustPopupWidth(View widgetTopName, int userWidth,
                                  int nameWidth) {
        if (null != widgetTopName) {
            // The cap is computed once and cached: screen width minus 30dp. For example, a 1080px
            // screen at density 3 gives 1080 - 90 = 990px.
            if (popupMaxWidth == 0) {
                int w = DensityUtils.dpToPx(LegwrkMapModelActivity.this, 30.0F);
                popupMaxWidth = AndroidUtils.getScreenSize(this).x - w;
            }
            int maxWidth = popupMaxWidth;
            // With a 990px cap, a 400px top row and a 600px name give a width of 600. If either
            // width is 990 or more, the popup takes the 990 cap.
            if (userWidth < maxWidth && nameWidth < maxWidth) {
                if (userWidth < nameWidth) {
                    userWidth = nameWidth;
                }
            } else {
                userWidth = maxWidth;
            }
            ViewGroup.LayoutParams layoutParams = widgetTopName
                    .getLayoutParams();
            layoutParams.width = userWidth;
            widgetTopName.setLayoutParams(layoutParams);
        }
    }

    /**
     * Popup width cap in pixels; 0 means it has not been computed yet.
     */
    int popupMaxWidth = 0;
}
