/*
 * Shows the moment management screen: a title bar and two touchable rows, one opening label
 * settings and one opening the blacklist. onCreate sets the layout, then initViews binds the views
 * and registers the activity as their click listener, then initData runs. onClick dispatches by
 * view id to protected hooks that hold each action.
 */
package com.garsadex.pocket.moment.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextTouchableLayout;

public class MomentManagementActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private TextTouchableLayout labelSettingsLayout;
    private TextTouchableLayout blacklistLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_management);
        initViews();
        initData();
    }

    protected void initViews() {
        // The activity is passed as the title bar's listener, so title clicks reach onClick as
        // view_title_left or view_title_right.
        titleBar = TitleBar.createTitleWithListener(this, R.string.moment_management, this, new Object[]{ImageButton.class, R.drawable.new_back_btn});
        labelSettingsLayout = (TextTouchableLayout) findViewById(R.id.ttl_label_settings);
        blacklistLayout = (TextTouchableLayout) findViewById(R.id.ttl_blacklist);
        labelSettingsLayout.setOnClickListener(this);
        blacklistLayout.setOnClickListener(this);
    }


    /**
     * Empty hook that onCreate calls after initViews.
     */
    protected void initData() {

    }


    protected void openSettings() {
        IntentLauncher.MomentNavigator.openMomentLabelSetting(this);
    }

    protected void openBlacklist() {
        IntentLauncher.MomentNavigator.openMomentBlacklist(this);
    }

    protected void exitPage() {
        finish();
    }

    /**
     * Empty here; it is what a click on view_title_right runs.
     */
    protected void onRightAction() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                exitPage();
                break;
            case R.id.view_title_right:
                onRightAction();
                break;
            case R.id.ttl_label_settings:
                openSettings();
                break;
            case R.id.ttl_blacklist:
                openBlacklist();
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }

}
