/*
 * Makes the status bar translucent on KitKat and later, and gives the layout's statusBarBackground
 * view the bar's height.
 */
package com.garsadex.pocket.uin.common;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;

public class BaseNoStatusActivity extends BaseImageCacheActivity {

    protected View statusBarView;

    public void setupStatusBar() {
        statusBarView = findViewById(R.id.statusBarBackground);
        // On older versions the window flags and the placeholder's height are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            if (null != statusBarView) {
                ViewGroup.LayoutParams lp = statusBarView.getLayoutParams();
                lp.height = statusBarHeight;
            }
        }
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; if it is not found the id
        // is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
