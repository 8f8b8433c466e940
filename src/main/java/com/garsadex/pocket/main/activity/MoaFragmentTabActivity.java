/*
 * Builds the main screen as a FragmentTabHost with one tab per MainTabListener.Tab value. Index i
 * pairs TAB_FRAGMENTS[i] with TAB_LABELS[i], so the enum and both arrays must keep the same order
 * and length. The tab comes from the Intent on create and again on each onNewIntent. On a fresh
 * start, or when no current contact survived a restore, it starts the push and maintain services.
 * It then runs the post-login sync on a background thread named roster-sync. hideTabBar and
 * showTabBar toggle only the tab strip.
 */
package com.garsadex.pocket.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.app.activity.AppListFragment;
import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.base.BaseLaunchActivity;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.mine.activity.SettingFragment;
import com.garsadex.pocket.roster.activity.CoStructFragment;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.store.util.ConfigureModuleMapper;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.utils.ImRefresher;

/**
 * 主界面：按MainTabListener.Tab的顺序排列消息、应用、通讯录、我四个tab
 */
public class MoaFragmentTabActivity extends BaseLaunchActivity {

	/** 各tab的Fragment，顺序与MainTabListener.Tab一致 */
	private static final Class<?>[] TAB_FRAGMENTS = { MessageFragment.class, AppListFragment.class,
	        CoStructFragment.class, SettingFragment.class };

	/**
	 * String resources for the tab titles, parallel to TAB_FRAGMENTS.
	 */
	private static final int[] TAB_LABELS = { R.string.main_tab_message, R.string.main_tab_app,
	        R.string.main_tab_addressbook, R.string.main_tab_setting };

	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.main_tab_content);
		// If the enum had more values than the arrays, the loop would throw an
		// ArrayIndexOutOfBoundsException.
		MainTabListener.Tab[] tabs = MainTabListener.Tab.values();
		for (int i = 0; i < tabs.length; i++) {
			// Each tab's tag is the enum constant's name.
			tabHost.addTab(tabHost.newTabSpec(tabs[i].name()).setIndicator(getString(TAB_LABELS[i])),
			        TAB_FRAGMENTS[i], null);
		}
		selectTab(getIntent());
		// 没登录时从系统分享打开的界面(拷贝到云盘): 登录后带着它的文件路径再打开
		SessionState.ActivityRef ref = SessionState.getInstance().activityRef;
		if (ref != null) {
			// Cleared before starting the screen, so the shared file is reopened only once.
			SessionState.getInstance().activityRef = null;
			startActivity(new Intent(this, ref.activityClass).putExtra("transfor_data", ref.title));
		}
		// 登录后同步通讯录(得到当前用户的名片, “我”页等要用)和公司的域设置; 名片也可能已由重连后的校验(LoginFailHandler.relogin)同步
		if (savedInstanceState == null || MoaApplication.getInstance().getCurrentContact() == null) {
			// 登录后开启锁屏推送(上报推送token)和保活的核心服务
			ServiceDispatcher.start(ServiceAction.LOCK_PUSH);
			ServiceDispatcher.start(ServiceAction.MAINTAIN);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This runs first because the refresh and the crash-log upload below rely on
					// the user's own card.
					StructureService.syncForOwnCard();
					// 有了当前用户的名片，消息列表重新加载
					ImRefresher.refreshAll();
					// 上次运行留下的崩溃日志, 有了当前用户的名片后上传
					new CrashLogUploader().uploadPendingLogs(getApplicationContext());
					// Null callbacks here and in queryConfigure mean the results are only stored
					// and no one is notified.
					new DomainService().syncDomainSet(null);
					// 公司的名称和开通时间(登录后第一次)
					new DomainService().syncCompanyCreateTime();
					// 专业版等模块的开关, 商店与“我”页按它显示
					for (String module : ConfigureModuleMapper.getDefaultModuleNames()) {
						StoreService.queryConfigure(ConfigureModuleMapper.getModuleByName(module), null);
					}
				}
			}, "roster-sync").start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest Intent instead of the launching
		// one.
		setIntent(intent);
		selectTab(intent);
	}

	private void selectTab(Intent intent) {
		int index = intent.getIntExtra(MainIntentManager.EXTRA_TAB_INDEX, 0);
		// An index outside 0 to 3, such as -1 or 4, is ignored and the current tab stays.
		if (index >= 0 && index < TAB_FRAGMENTS.length) {
			tabHost.setCurrentTab(index);
		}
	}

	/**
	 * Hides only the tab strip; the current fragment stays visible.
	 */
	public void hideTabBar() {
		tabHost.getTabWidget().setVisibility(View.GONE);
	}

	public void showTabBar() {
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
	}
}
