/*
 * Hosts the field-visit sign-in screen: onCreate reads the launch extras, places a
 * SignInLegwrkLocationFragment in frg_container and starts the location flow. Events for the
 * fragment reach it only while it is the fragment in the container. onResume forwards any
 * preselected customer and starts positioning, onPause stops it, each fix arrives through
 * locationCallback, and onLocated restarts positioning. Customer picks come back through
 * onNewIntent or onActivityResult and go to the same fragment, and both cancel and back end in
 * finish, which plays the exit animation.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseLocationActivity;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.FragmentUtils;
import com.garsadex.pocket.workattendance.location.LocationAddress;

/**
 * 外勤定位界面
 */
public class LegwrkLocationActivity extends BaseLocationActivity implements View.OnClickListener, BaseLocationActivity.LocationCallback, OnLocatedCallback {

    /**
     * Extra keys read by initArguments; a missing extra falls back to the default given there.
     */
    public static String extraAnimate = "is_animate";

    public static String extraLocationStatue = "location_statue";

    public static String extraLocationId = "location_id";

    /**
     * 动画
     */
    private boolean animate;

    /**
     * 状态
     */
    protected int statue = 0;

    /**
     * 外勤ID
     */
    private int locationId;

    /**
     * fragment分发器
     */
    protected FragmentManager fragmentManager;

    /**
     * 标题栏
     */
    private TitleBar titleBar;

    /**
     * While this is false, each onResume re-initialises positioning and starts it again.
     */
    public boolean locating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legwrk_location);
        // Extras must be read and fragmentManager assigned before showSignInFragment runs, because
        // that method uses fragmentManager.
        initArguments();
        // 显示界面动画
        if (animate)
            AndroidUtils.applyEnterAnimation(this);

        showSignInFragment();
        setLocateMode(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is handed straight to the sign-in fragment as a customer pick; getIntent()
        // is not replaced here, so forwardCustomerIntent keeps reading the original launch intent.
        if (intent != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.frg_container);
            if (fragment != null) {
                if (fragment instanceof SignInLegwrkLocationFragment) {
                    ((SignInLegwrkLocationFragment) fragment).onCustomerPicked(intent);
                }
            }
        }
    }

    /**
     * 初始化参数
     */
    private void initArguments() {
        Intent intent = getIntent();
        // Defaults when the launcher supplies no extra: animate true, statue 1, locationId 0.
        animate = intent.getBooleanExtra(extraAnimate, true);
        statue = intent.getIntExtra(extraLocationStatue, 1);
        locationId = intent.getIntExtra(extraLocationId, 0);

        fragmentManager = getSupportFragmentManager();

        titleBar = TitleBar.createTitleWithListener(this, R.string.new_leg_location, this, TextView.class, R.string.cancel);
    }

    /**
     * 加载签到界面
     */
    protected void showSignInFragment() {
        SignInLegwrkLocationFragment frag = new SignInLegwrkLocationFragment();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // replace removes whatever fragment is already in the container, so only one sign-in
        // fragment is shown; the back stack entry is named after the class.
        trans.replace(R.id.frg_container, frag);
        trans.addToBackStack(frag.getClass().getSimpleName());
        FragmentUtils.commit(trans);
    }

    /**
     * 处理透传Intent
     */
    private void forwardCustomerIntent() {
        Fragment f = fragmentManager.findFragmentById(R.id.frg_container);
        Intent intent = getIntent();
        if (f != null && intent != null) {
            if (f instanceof SignInLegwrkLocationFragment) {
                // The customer is applied and locked only when the extra exists and holds a
                // positive id, so the -1 default and 0 leave the fragment untouched. This runs on
                // every resume, so the same customer is applied again each time.
                if (intent.hasExtra("extra_customer_sid_selected")) {
                    long serverId = intent.getLongExtra("extra_customer_sid_selected", -1L);
                    if (serverId > 0) {
                        ((SignInLegwrkLocationFragment) f).onCustomerPicked(getIntent());
                        ((SignInLegwrkLocationFragment) f).setCustomerEditable(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        forwardCustomerIntent();
        if (!locating) {
            initLocation();
            setLocationCallback(this);
            // The fragment gets the current time as its last-locate stamp before startLocation, so
            // the stamp is set before any fix from this run can arrive.
            Fragment f = fragmentManager.findFragmentById(R.id.frg_container);
            long time = System.currentTimeMillis();

            if (f instanceof SignInLegwrkLocationFragment) {
                SignInLegwrkLocationFragment frs = (SignInLegwrkLocationFragment) f;
                frs.setLastLocateMillis(time);
            }
            startLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Positioning stops whenever the screen leaves the foreground; onResume starts it again.
        stopLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of popping the sign-in fragment's back stack entry,
        // so back behaves like cancel.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path ends here, so the exit animation is applied after super.finish for each
        // of them.
        AndroidUtils.applyExitAnimation(LegwrkLocationActivity.this);

    }

    @Override
    public void locationCallback(LocationInfo info, LocationAddress address, double radius) {
        // A fix is forwarded only when the container holds the sign-in fragment; otherwise it is
        // dropped.
        Fragment f = fragmentManager.findFragmentById(R.id.frg_container);
        if (f != null) {
            if (f instanceof SignInLegwrkLocationFragment) {
                ((SignInLegwrkLocationFragment) f).locationCallback(info, address);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == Activity.RESULT_OK) {
            Fragment f = fragmentManager.findFragmentById(R.id.frg_container);
            if (f != null) {
                // Request code 1 passes the returned data on as a picked customer, and 2 passes it
                // to applyLocationExtras. Results that are not RESULT_OK, or that carry null data,
                // never reach this switch.
                switch (requestCode) {
                    case 1:
                        if (f instanceof SignInLegwrkLocationFragment) {
                            ((SignInLegwrkLocationFragment) f).onCustomerPicked(data);
                        }
                        break;
                    case 2:
                        if (f instanceof SignInLegwrkLocationFragment) {
                            ((SignInLegwrkLocationFragment) f).applyLocationExtras(data);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onLocated() {
        // Each call restarts positioning through the base class.
        restartLocation();
    }
}
