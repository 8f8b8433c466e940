package com.garsadex.pocket.legwork.activity;

import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseLocationActivity;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workattendance.location.LocationAddress;

/**
 * Handles fixes for the two-times location check. Fixes are ignored unless the activity is in
 * twice-locate mode.
 */
class NewLegworkActivity$2 implements BaseLocationActivity.LocationCallback {
    final NewLegworkActivity activity;
    Runnable timeoutRunnable;

    NewLegworkActivity$2(final NewLegworkActivity activity) {
        this.activity = activity;
        this.timeoutRunnable = new NewLegworkActivity$2$3(this);
    }

    @Override
    public void locationCallback(final LocationInfo locationInfo, final LocationAddress locationAddress, final double n) {
        AppLogger.info("NewLegworkActivity", "Location callback  一次定位 ? " + this.activity.isSingleLocate());
        if (this.activity.isTwiceLocate()) {
            AppLogger.info("NewLegworkActivity", "Twice location callback  twoTimeDistance == " + this.activity.twoTimeDistance + "  mFailedTime == " + this.activity.failedTime);
            // keep the fix with the smallest distance seen so far
            if (this.activity.twoTimeDistance == -1.0 || this.activity.twoTimeDistance > n) {
                this.activity.twoTimeDistance = n;
                this.activity.currentLocation = locationInfo;
            }
            // A distance over 500 counts as a failed fix. The 8-second timeout is posted only on
            // the first failure, so later failures do not restart it.
            if (this.activity.twoTimeDistance > 500.0) {
                if (this.activity.failedTime == 0) {
                    this.activity.handler.postDelayed(this.timeoutRunnable, 8000L);
                }
                ++this.activity.failedTime;
                // Gives up after the fifth failure, or earlier once the timeout has set
                // locateTimeout. The flag is cleared before giving up.
                if (4 < this.activity.failedTime || this.activity.locateTimeout.get()) {
                    this.activity.locateTimeout.set(false);
                    // Without a city, the address is resolved first, and its listener finishes on
                    // the fifth failure. A timeout before five failures only shows the failure
                    // text.
                    if (TextUtils.isEmpty(this.activity.currentLocation.city)) {
                        new AddressResolver(this.activity.currentLocation.latitude, this.activity.currentLocation.longitude).resolveAddress(this.activity, new NewLegworkActivity$2$1(this));
                    }
                    else if (5 == this.activity.failedTime) {
                        this.finishLocate(this.activity.currentLocation, false);
                    }
                    this.showLocationFailure();
                }
            }
            else {
                // Within 500, the pending timeout is cancelled, and any failure banner shown after
                // a timeout is hidden.
                this.activity.handler.removeCallbacks(this.timeoutRunnable);
                if (this.activity.locateTimeout.get()) {
                    this.activity.locateTimeout.set(false);
                    this.activity.exceptionLayout.setVisibility(8);
                    this.activity.exceptionLine.setVisibility(8);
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
        this.activity.stopLocate();
        this.activity.exceptionLayout.setVisibility(0);
        this.activity.exceptionLine.setVisibility(0);
        if (this.activity.twoTimeDistance < 1000.0) {
            this.activity.exceptionText.setText(this.activity.getString(R.string.location_two_times_sign_out_exception, new Object[]{String.format("%.0f", this.activity.twoTimeDistance)}));
        }
        else {
            this.activity.exceptionText.setText(this.activity.getString(R.string.location_two_times_sign_out_exception2, new Object[]{String.format("%.1f", this.activity.twoTimeDistance / 1000.0)}));
        }
    }

    /**
     * Resolves the city only when it is missing. Finishes as a success only in twice-locate mode.
     */
    private void reverseAddress(final LocationInfo locationInfo) {
        if (TextUtils.isEmpty(locationInfo.city)) {
            AppLogger.info("NewLegworkActivity", "reverseAddress: lpi.addrStr_h is empty");
            new AddressResolver(locationInfo.latitude, locationInfo.longitude).resolveAddress(this.activity, new NewLegworkActivity$2$2(this, locationInfo));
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
