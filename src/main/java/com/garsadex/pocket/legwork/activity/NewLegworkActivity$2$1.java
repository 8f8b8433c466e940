package com.garsadex.pocket.legwork.activity;

import com.garsadex.pocket.location.AddressResolver;

class NewLegworkActivity$2$1 implements AddressResolver.AddressListener {
    final NewLegworkActivity$2 callback;

    NewLegworkActivity$2$1(final NewLegworkActivity$2 callback) {
        this.callback = callback;
    }

    @Override
    public void onResolved(final String address) {
        this.callback.activity.currentLocation.city = address;
        // Finishes as a failure only when exactly five fixes have failed; otherwise the resolved
        // city is only stored.
        if (5 == this.callback.activity.failedTime) {
            this.callback.finishLocate(this.callback.activity.currentLocation, false);
        }
    }
}
