/*
 * Creates, signs out or edits a legwork record. onCreate reads the intent extras and builds the
 * form in code. loadBase then either starts locating at once or first reads the base record, which
 * is the sign-in draft or the record to edit, on a worker thread. Single locating finishes on the
 * first fix. Sign-out wraps TwiceLocateCallback in DistanceCallback to measure each fix against
 * the sign-in position, finishing on a close fix or giving up after repeated far fixes or the
 * timeout. submit then modifies the base record in edit mode, or fills a new or draft record with
 * the fix and creates it.
 */
package com.garsadex.pocket.legwork.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseLocationActivity;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workattendance.location.LocationAddress;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 新建外勤: 选择客户、填写内容、定位后提交. 签退(extra_legwork_draft_id 的草稿, 两次定位)时, 签退位置与签到位置
 * 相距超过500米算定位失败(TwiceLocateCallback); 修改时(extra_edit_state)改已提交记录 extra_legwrk_sid_to_edit 的内容.
 */
public class NewLegworkActivity extends BaseLocationActivity {

    private static final int REQUEST_CUSTOMER = 1;

    /**
     * Carries the locate timeout; stopLocate clears everything queued on it.
     */
    final Handler handler = new Handler();
    /**
     * Set by LocateTimeoutRunnable, and cleared when the check gives up or when a close fix
     * arrives.
     */
    final AtomicBoolean locateTimeout = new AtomicBoolean(false);
    /**
     * The fix that submit and showLocateResult use; it stays null until a fix is accepted.
     */
    LocationInfo currentLocation;
    /** 签退时各次定位与签到位置的最小距离(米), -1 为还没有 */
    double twoTimeDistance = -1;
    /**
     * Counts fixes for which the best distance so far was still over 500; it is only ever
     * incremented.
     */
    int failedTime;
    /**
     * Failure banner, shown by showLocationFailure or by showLocateResult on a failed result.
     */
    View exceptionLayout;
    View exceptionLine;
    TextView exceptionText;

    /**
     * draftId above 0 marks sign-out of a draft; together with a nonzero positionType it selects
     * two-times locating.
     */
    private int draftId;
    private int positionType;
    private boolean editState;
    private long legworkSid;
    private long customerSid;
    /** 签到的草稿或要修改的记录 */
    private LegWork base;
    private TextView customerView;
    private TextView locationView;
    private EditText contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0, which means there is no draft.
        draftId = intent.getIntExtra("extra_legwork_draft_id", 0);
        positionType = intent.getIntExtra("extra_location_times", 0);
        editState = intent.getBooleanExtra("extra_edit_state", false);
        legworkSid = intent.getLongExtra("extra_legwrk_sid_to_edit", 0);
        // A customer passed in the intent takes precedence over the base record's customer in
        // loadBase.
        customerSid = intent.getLongExtra("key_customer", 0);
        setTitle(R.string.new_legwork_title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        customerView = new TextView(this);
        customerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a customer from the nearby list; the choice comes back through
                // onActivityResult with REQUEST_CUSTOMER, or through onNewIntent.
                IntentLauncher.CustomerNavigator.openCustomerListNearby(NewLegworkActivity.this, NewLegworkActivity.class,
                        false, null, true, REQUEST_CUSTOMER);
            }
        });
        contentView = new EditText(this);
        contentView.setHint(R.string.new_legwork_content_hint);
        locationView = new TextView(this);
        LinearLayout exception = new LinearLayout(this);
        exception.setOrientation(LinearLayout.VERTICAL);
        exceptionLine = new View(this);
        exceptionText = new TextView(this);
        exception.addView(exceptionLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        exception.addView(exceptionText);
        exceptionLayout = exception;
        // The banner and its line start hidden until a failure is shown.
        exceptionLayout.setVisibility(View.GONE);
        exceptionLine.setVisibility(View.GONE);
        Button submit = new Button(this);
        submit.setText(R.string.new_legwork_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(customerView);
        root.addView(contentView);
        root.addView(locationView);
        root.addView(exceptionLayout);
        root.addView(submit);
        setContentView(root);
        // Shows the incoming customer before the base record loads; loadBase shows it again once a
        // record is read.
        showCustomer();
        loadBase();
    }

    /** 签退或修改时先读出原记录, 之后(非修改时)开始定位 */
    private void loadBase() {
        // With neither a draft nor a record to edit, locating starts at once with no base;
        // editState with a sid of 0 also takes this path and locates.
        if (draftId <= 0 && !(editState && legworkSid > 0)) {
            startLocate();
            return;
        }
        // Database reads run off the UI thread, and their results are handed back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LegWork lw = null;
                boolean failed = false;
                try {
                    // A draft id takes precedence over the sid when both are set.
                    lw = draftId > 0 ? LegWorkService.getLegWork(draftId) : LegWorkService.getLegWorkBySid(legworkSid);
                } catch (SQLException e) {
                    AppLogger.error("NewLegworkActivity", "load: " + e);
                    failed = true;
                }
                final LegWork loaded = lw;
                final boolean loadFailed = failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results arriving after the activity starts closing are dropped.
                        if (isFinishing()) {
                            return;
                        }
                        base = loaded;
                        // Outside edit mode, a failed read stops here with the failure text and
                        // never starts locating; in edit mode a failure falls through with base
                        // null.
                        if (loadFailed && !editState) {
                            locationView.setText(R.string.new_legwork_locate_failed);
                            return;
                        }
                        if (base != null) {
                            // Fills the customer from the record only when none came with the
                            // intent.
                            if (customerSid <= 0) {
                                customerSid = base.customerId;
                            }
                            if (base.content != null) {
                                contentView.setText(base.content);
                            }
                            showCustomer();
                        }
                        // Edit mode shows the stored address and never locates; submit then
                        // changes only content and customer, so the stored position stays.
                        if (editState) {
                            // A null address leaves the location view empty.
                            locationView.setText(base != null && base.mapPosition != null ? base.mapPosition.mapaddr : null);
                        } else {
                            startLocate();
                        }
                    }
                });
            }
        }).start();
    }

    private void startLocate() {
        locationView.setText(R.string.new_legwork_locating);
        // For sign-out, each fix is turned into a distance from the sign-in position before the
        // check sees it; setLocateMode receives 1 here and 2 in the other branch.
        if (isTwiceLocate()) {
            setLocationCallback(new DistanceCallback(new TwiceLocateCallback(this)));
            setLocateMode(1);
        } else {
            setLocationCallback(new LocationCallback() {
                @Override
                public void locationCallback(LocationInfo info, LocationAddress address, double radius) {
                    // Single locating keeps the first fix, stops, and shows it as a success.
                    if (isSingleLocate()) {
                        currentLocation = info;
                        stopLocate();
                        showLocateResult(true);
                    }
                }
            });
            setLocateMode(2);
        }
        // The callback and mode are set before initLocation and startLocation so the first fix
        // goes to the right callback.
        initLocation();
        startLocation();
    }

    /** 把每次定位换算成与签到位置的距离后交给两次定位的检查 */
    private class DistanceCallback implements LocationCallback {
        private final LocationCallback check;

        DistanceCallback(LocationCallback check) {
            this.check = check;
        }

        @Override
        public void locationCallback(LocationInfo info, LocationAddress address, double radius) {
            // Without a base position the distance stays 0, which passes the 500 check on the
            // first fix.
            double distance = 0;
            if (base != null && base.mapPosition != null) {
                float[] result = new float[1];
                // distanceBetween writes the distance in meters into result[0].
                Location.distanceBetween(base.mapPosition.lat, base.mapPosition.lon, info.latitude, info.longitude, result);
                distance = result[0];
            }
            // The radius reported by the location layer is replaced by this distance.
            check.locationCallback(info, address, distance);
        }
    }

    /**
     * Handles fixes for the two-times location check. Fixes are ignored unless the activity is in
     * twice-locate mode.
     */
    static class TwiceLocateCallback implements BaseLocationActivity.LocationCallback {
        final NewLegworkActivity activity;
        Runnable timeoutRunnable;

        TwiceLocateCallback(final NewLegworkActivity activity) {
            this.activity = activity;
            this.timeoutRunnable = new LocateTimeoutRunnable(this);
        }

        @Override
        public void locationCallback(final LocationInfo locationInfo, final LocationAddress locationAddress, final double distance) {
            AppLogger.info("NewLegworkActivity", "Location callback  一次定位 ? " + this.activity.isSingleLocate());
            if (this.activity.isTwiceLocate()) {
                AppLogger.info("NewLegworkActivity", "Twice location callback  twoTimeDistance == " + this.activity.twoTimeDistance + "  mFailedTime == " + this.activity.failedTime);
                // keep the fix with the smallest distance seen so far
                if (this.activity.twoTimeDistance == -1.0 || this.activity.twoTimeDistance > distance) {
                    // Only a strictly smaller distance replaces the kept fix, so an equal distance
                    // keeps the earlier fix.
                    this.activity.twoTimeDistance = distance;
                    this.activity.currentLocation = locationInfo;
                }
                // A distance over 500 counts as a failed fix. The 8-second timeout is posted only on
                // the first failure, so later failures do not restart it.
                if (this.activity.twoTimeDistance > 500.0) {
                    if (this.activity.failedTime == 0) {
                        this.activity.handler.postDelayed(this.timeoutRunnable, 8000L);
                    }
                    // For example, fixes at 700, 650, 620, 610 and 600 keep the best distance
                    // above 500 and raise failedTime to 1 through 5, and the fifth gives up; a
                    // later fix at 400 would instead take the close branch.
                    ++this.activity.failedTime;
                    // Gives up after the fifth failure, or earlier once the timeout has set
                    // locateTimeout. The flag is cleared before giving up.
                    if (4 < this.activity.failedTime || this.activity.locateTimeout.get()) {
                        this.activity.locateTimeout.set(false);
                        // Without a short address, the address is resolved first, and its listener finishes on
                        // the fifth failure. A timeout before five failures only shows the failure
                        // text.
                        if (TextUtils.isEmpty(this.activity.currentLocation.addressWithoutProvince)) {
                            new AddressResolver(this.activity.currentLocation.latitude, this.activity.currentLocation.longitude).resolveAddress(this.activity, new FailedAddressListener(this));
                        }
                        else if (5 == this.activity.failedTime) {
                            this.finishLocate(this.activity.currentLocation, false);
                        }
                        // The failure banner is shown on every give-up, even while an address is
                        // still being resolved.
                        this.showLocationFailure();
                    }
                }
                else {
                    // Within 500, the pending timeout is cancelled, and any failure banner shown after
                    // a timeout is hidden.
                    this.activity.handler.removeCallbacks(this.timeoutRunnable);
                    if (this.activity.locateTimeout.get()) {
                        this.activity.locateTimeout.set(false);
                        this.activity.exceptionLayout.setVisibility(View.GONE);
                        this.activity.exceptionLine.setVisibility(View.GONE);
                    }
                    // Uses the location carried by locationAddress when it has one.
                    this.reverseAddress((locationAddress.getLocationInfo() != null) ? locationAddress.getLocationInfo() : locationInfo);
                }
            }
        }

        /**
         * Stops locating and shows the distance. Below 1000 it is shown as a whole number (734.6 gives
         * "735"); otherwise it is divided by 1000 to one decimal (1520 gives "1.5").
         */
        final void showLocationFailure() {
            // Stopping also removes the pending timeout, since stopLocate clears every callback on
            // the handler.
            this.activity.stopLocate();
            this.activity.exceptionLayout.setVisibility(View.VISIBLE);
            this.activity.exceptionLine.setVisibility(View.VISIBLE);
            if (this.activity.twoTimeDistance < 1000.0) {
                this.activity.exceptionText.setText(this.activity.getString(R.string.location_two_times_sign_out_exception, new Object[]{String.format("%.0f", this.activity.twoTimeDistance)}));
            }
            else {
                this.activity.exceptionText.setText(this.activity.getString(R.string.location_two_times_sign_out_exception2, new Object[]{String.format("%.1f", this.activity.twoTimeDistance / 1000.0)}));
            }
        }

        /**
         * Resolves the short address only when it is missing. Finishes as a success only in twice-locate mode.
         */
        private void reverseAddress(final LocationInfo locationInfo) {
            if (TextUtils.isEmpty(locationInfo.addressWithoutProvince)) {
                AppLogger.info("NewLegworkActivity", "reverseAddress: lpi.addrStr_h is empty");
                new AddressResolver(locationInfo.latitude, locationInfo.longitude).resolveAddress(this.activity, new ReverseAddressListener(this, locationInfo));
            }
            else if (this.activity.isTwiceLocate()) {
                this.finishLocate(locationInfo, true);
            }
        }

        /**
         * Stores the chosen fix as the current location before stopping updates and showing the
         * result.
         */
        final void finishLocate(final LocationInfo location, final boolean success) {
            this.activity.currentLocation = location;
            this.activity.stopLocate();
            this.activity.showLocateResult(success);
        }
    }

    static class FailedAddressListener implements AddressResolver.AddressListener {
        final TwiceLocateCallback callback;

        FailedAddressListener(final TwiceLocateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResolved(final String address) {
            // The resolved address is written onto currentLocation, the fix that the give-up path
            // kept.
            this.callback.activity.currentLocation.addressWithoutProvince = address;
            // Finishes as a failure only when exactly five fixes have failed; otherwise the resolved
            // address is only stored.
            if (5 == this.callback.activity.failedTime) {
                this.callback.finishLocate(this.callback.activity.currentLocation, false);
            }
        }
    }

    static class ReverseAddressListener implements AddressResolver.AddressListener {
        final LocationInfo info;
        final TwiceLocateCallback callback;

        ReverseAddressListener(final TwiceLocateCallback callback, final LocationInfo info) {
            this.callback = callback;
            this.info = info;
        }

        @Override
        public void onResolved(final String address) {
            AppLogger.info("NewLegworkActivity", "reverseAddress result :  " + address);
            this.info.addressWithoutProvince = address;
            // The address is stored on info either way, but the fix is finished as a success only while
            // still in twice-locate mode.
            if (this.callback.activity.isTwiceLocate()) {
                this.callback.finishLocate(this.info, true);
            }
        }
    }

    /**
     * The 8-second timeout of the two-times location check: marks the check as timed out, so the next
     * failed fix gives up.
     */
    static class LocateTimeoutRunnable implements Runnable {
        final TwiceLocateCallback callback;

        LocateTimeoutRunnable(final TwiceLocateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            this.callback.activity.locateTimeout.set(true);
        }
    }

    /** 签退(有签到草稿且为两次定位)时为两次定位 */
    boolean isTwiceLocate() {
        // For example, draftId 12 with positionType 2 is two-times locating, while draftId 0 is
        // single locating whatever positionType is.
        return draftId > 0 && positionType != 0;
    }

    boolean isSingleLocate() {
        return !isTwiceLocate();
    }

    void stopLocate() {
        // Passing null removes every callback and message, including the locate timeout.
        handler.removeCallbacksAndMessages(null);
        stopLocation();
    }

    void showLocateResult(boolean success) {
        // With no fix yet, only the failure text is shown and the banner is left alone.
        if (currentLocation == null) {
            locationView.setText(R.string.new_legwork_locate_failed);
            return;
        }
        String addr = locatedAddress();
        // Falls back to latitude and longitude when no address is known.
        locationView.setText(addr != null ? addr
                : getString(R.string.new_legwork_lat_lon, currentLocation.latitude, currentLocation.longitude));
        // A banner already visible from showLocationFailure keeps its distance text instead of
        // being overwritten.
        if (!success && exceptionLayout.getVisibility() != View.VISIBLE) {
            exceptionLayout.setVisibility(View.VISIBLE);
            exceptionLine.setVisibility(View.VISIBLE);
            exceptionText.setText(R.string.new_legwork_locate_failed);
        }
    }

    /** 定位的地址; 没有时为逆地址解析填入 addressWithoutProvince 的地址, 都没有时为 null */
    private String locatedAddress() {
        return !TextUtils.isEmpty(currentLocation.address) ? currentLocation.address
                : TextUtils.isEmpty(currentLocation.addressWithoutProvince) ? null : currentLocation.addressWithoutProvince;
    }

    private void showCustomer() {
        // A sid above 0 shows the selected customer's name, looked up by sid; otherwise the pick
        // prompt is shown.
        customerView.setText(customerSid > 0 ? getString(R.string.new_legwork_customer_selected,
                CustomerService.getCustomerName(customerSid))
                : getString(R.string.new_legwork_select_customer));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity receives a new intent, a customer selected in it is applied.
        pickCustomer(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CUSTOMER && resultCode == RESULT_OK) {
            pickCustomer(data);
        }
    }

    private void pickCustomer(Intent data) {
        // Intents without the extra are ignored, so an unrelated intent keeps the current
        // customer.
        if (data != null && data.hasExtra("extra_customer_sid_selected")) {
            customerSid = data.getLongExtra("extra_customer_sid_selected", 0);
            showCustomer();
        }
    }

    private void submit() {
        // Whitespace-only content is trimmed to empty and rejected.
        String content = contentView.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.new_legwork_content_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ResultCallback done = new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (result.isError) {
                            Toast.makeText(NewLegworkActivity.this, R.string.new_legwork_submit_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // RESULT_OK tells the caller that the record was saved.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        };
        if (editState) {
            // Edit mode needs the loaded record; if it could not be read, the callback is reported
            // as an invalid response.
            if (base == null) {
                CallbackUtils.invalidResponseCallback(done);
                return;
            }
            base.content = content;
            base.customerId = customerSid;
            LegWorkService.modify(base, done);
            return;
        }
        // Outside edit mode a fix is required, and until one exists the locating hint is shown.
        if (currentLocation == null) {
            Toast.makeText(this, R.string.new_legwork_locating, Toast.LENGTH_SHORT).show();
            return;
        }
        // A loaded draft is reused as the record to submit; otherwise a new record is filled.
        LegWork lw = base != null ? base : new LegWork();
        if (base == null) {
            // A new record gets the creator, the server time, the fix as its position, and the
            // location-times setting from the intent.
            lw.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
            lw.lwtime = ServerClock.getServerTime();
            lw.mapPosition = new MapPosition(currentLocation.latitude, currentLocation.longitude, locatedAddress());
            lw.locationTimes = positionType;
        } else if (isTwiceLocate()) {
            // 签退: 第二次定位的时间与位置
            lw.signOutTime = ServerClock.getServerTime();
            lw.signOutPosition = new MapPosition(currentLocation.latitude, currentLocation.longitude, locatedAddress());
            // locationTimes becomes 2 on sign-out, whatever nonzero value positionType had.
            lw.locationTimes = 2;
        }
        // For a draft with single locating, only customer and content change before create.
        lw.customerId = customerSid;
        lw.content = content;
        LegWorkService.create(lw, done);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and pending timeouts before the activity goes away.
        stopLocate();
        super.onDestroy();
    }
}
