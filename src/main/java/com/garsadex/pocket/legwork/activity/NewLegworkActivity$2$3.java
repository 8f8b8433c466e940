package com.garsadex.pocket.legwork.activity;

/**
 * The 8-second timeout of the two-times location check: marks the check as timed out, so the next
 * failed fix gives up.
 */
class NewLegworkActivity$2$3 implements Runnable {
    final NewLegworkActivity$2 callback;

    NewLegworkActivity$2$3(final NewLegworkActivity$2 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.activity.locateTimeout.set(true);
    }
}
