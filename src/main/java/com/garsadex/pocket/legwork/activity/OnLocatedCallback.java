/*
 * Callback the sign-in fragment fires when a repeated location fix matches the first.
 */
package com.garsadex.pocket.legwork.activity;

public interface OnLocatedCallback {
    void onLocated();
}
