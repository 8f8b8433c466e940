package com.garsadex.pocket.legwork.activity;

import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;

class NewLegworkActivity$2$2 implements AddressResolver.AddressListener {
    final LocationInfo val$info;
    final NewLegworkActivity$2 callback;

    NewLegworkActivity$2$2(final NewLegworkActivity$2 callback, final LocationInfo val$info) {
        this.callback = callback;
        this.val$info = val$info;
    }

    @Override
    public void onResolved(final String address) {
        AppLogger.info("NewLegworkActivity", "reverseAddress result :  " + address);
        this.val$info.city = address;
        // The city is stored on info either way, but the fix is finished as a success only while
        // still in twice-locate mode.
        if (this.callback.activity.isTwiceLocate()) {
            this.callback.finishLocate(this.val$info, true);
        }
    }
}
