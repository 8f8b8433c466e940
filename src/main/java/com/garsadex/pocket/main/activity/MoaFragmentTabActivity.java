package com.garsadex.pocket.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseLaunchActivity;
import com.garsadex.pocket.main.MainIntentManager;

/**
 * 主界面：按MainTabListener.Tab的顺序排列消息、应用、通讯录、我四个tab
 */
public class MoaFragmentTabActivity extends BaseLaunchActivity {

	/**
	 * 各tab的Fragment类名，顺序与MainTabListener.Tab一致。
	 * 这些Fragment由各自模块提供，全部能编译后应改为直接引用类
	 */
	private static final String[] TAB_FRAGMENTS = {
	        "com.garsadex.pocket.IM.activity.message.MessageFragment",
	        "com.garsadex.pocket.app.activity.AppListFragment",
	        "com.garsadex.pocket.roster.activity.CoStructFragment",
	        "com.garsadex.pocket.mine.activity.SettingFragment" };

	private static final int[] TAB_LABELS = { R.string.main_tab_message, R.string.main_tab_app,
	        R.string.main_tab_addressbook, R.string.main_tab_setting };

	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.main_tab_content);
		MainTabListener.Tab[] tabs = MainTabListener.Tab.values();
		for (int i = 0; i < tabs.length; i++) {
			Class<?> fragmentClass;
			try {
				fragmentClass = Class.forName(TAB_FRAGMENTS[i]);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("tab fragment missing: " + TAB_FRAGMENTS[i], e);
			}
			tabHost.addTab(tabHost.newTabSpec(tabs[i].name()).setIndicator(getString(TAB_LABELS[i])),
			        fragmentClass, null);
		}
		selectTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectTab(intent);
	}

	private void selectTab(Intent intent) {
		int index = intent.getIntExtra(MainIntentManager.EXTRA_TAB_INDEX, 0);
		if (index >= 0 && index < TAB_FRAGMENTS.length) {
			tabHost.setCurrentTab(index);
		}
	}

	public void hideTabBar() {
		tabHost.getTabWidget().setVisibility(View.GONE);
	}

	public void showTabBar() {
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
	}
}
