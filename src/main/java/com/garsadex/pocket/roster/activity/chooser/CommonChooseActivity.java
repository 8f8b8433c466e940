/*
 * Hosts the chooser screen. It reads the ChooserParamHolder from the launching Intent, shows the
 * title, wires the confirm button to OnChooseCompleteListener, and adds CompanyChooseFragment with
 * the same parameters. A receiver for the count-changed and choose broadcasts keeps the confirm
 * button's label and enabled state in step with the app-level selection. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garsadex.pocket.common.interfaces.FragmentHost;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.fragments.CompanyChooseFragment;

/**
 * 选人界面: 标题、[确定]按钮和选择列表(CompanyChooseFragment)。
 * 参数为 Intent 中的 "choose_param"(ChooserParamHolder); [确定]交给 OnChooseCompleteListener 按用途处理
 */
public class CommonChooseActivity extends FragmentActivity implements FragmentHost {

    private static final String TAG = "CommonChooseActivity";

    /** 已选人数或部门变化时发出 */
    public static final String BROADCAST_CHOOSE_COUNT_CHANGED = "com.garsadex.pocket.roster.action.CHOOSE_COUNT_CHANGED";

    private ChooserParamHolder params;
    private Button confirmButton;

    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getIntent().getParcelableExtra("choose_param");
        // Without parameters the screen finishes before any view or receiver is set up; onDestroy
        // relies on params being null in exactly this case to skip unregistering.
        if (params == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_common_choose);
        TextView titleView = (TextView) findViewById(R.id.choose_title);
        titleView.setText(TextUtils.isEmpty(params.getTitleName()) ? getString(R.string.choose_member_title) : params.getTitleName());
        findViewById(R.id.choose_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton = (Button) findViewById(R.id.choose_confirm);
        confirmButton.setOnClickListener(new OnChooseCompleteListener(this, params, new ChooserCallback(this), true));
        // On recreation the fragment manager restores the existing list fragment, so adding one
        // here would stack a second list.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable("choose_param", params);
            Fragment fragment = new CompanyChooseFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.choose_container, fragment).commit();
        }
        IntentFilter filter = new IntentFilter(BROADCAST_CHOOSE_COUNT_CHANGED);
        filter.addAction(ChooserActions.ACTION_CHOOSE);
        registerReceiver(countReceiver, filter);
        // Sets the button from any selection that already exists, before the first broadcast
        // arrives.
        refreshCount();
    }

    @Override
    protected void onDestroy() {
        if (params != null) {
            unregisterReceiver(countReceiver);
        }
        super.onDestroy();
    }

    /**
     * [确定]上显示已选的人数和部门数
     */
    private void refreshCount() {
        // Contacts and groups are counted together: 2 contacts and 1 group show 3. With nothing
        // chosen, the plain label is shown, and the button stays usable only if the caller allowed
        // an empty result.
        int count = params.getChooseSession().getSelectedContacts().size() + params.getCheckedGroups().size();
        confirmButton.setText(count > 0 ? getString(R.string.choose_confirm_count, count) : getString(R.string.choose_confirm));
        confirmButton.setEnabled(count > 0 || params.isAllowEmpty());
        AppLogger.d(TAG, "chosen " + count);
    }

    /**
     * 选择列表建好时调用: 按已带入的选择刷新[确定]
     */
    @Override
    public void attachFragment(Fragment fragment) {
        // Skips the refresh when called before onCreate has found the button; onCreate refreshes
        // once on its own afterwards.
        if (confirmButton != null) {
            refreshCount();
        }
    }
}
