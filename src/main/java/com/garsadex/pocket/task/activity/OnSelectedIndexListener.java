/*
 * Callback that reports a chosen position as an integer index.
 */
package com.garsadex.pocket.task.activity;

public interface OnSelectedIndexListener {
    public void onIndexSelected(int index);
}
