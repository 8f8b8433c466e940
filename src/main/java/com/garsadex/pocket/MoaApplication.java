/*
 * Process-wide application object holding state shared by screens: the preference store, the
 * logged-in contact, the contact picker's selection, and shared helpers created on first use.
 * onCreate publishes the instance, so getInstance returns null before it runs, and preferences are
 * unusable until then. The login pid and did are read from the preference store on every call,
 * under the keys that ServerClock.saveLogin writes.
 */
package com.garsadex.pocket;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.crash.CrashHandler;
import com.garsadex.pocket.roster.activity.chooser.ChooseSession;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.update.UpdateTask;
import com.garsadex.pocket.utils.bitmap.BitmapCache;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存当前登录用户、偏好存储和选人状态
 */
public class MoaApplication extends Application {

	/**
	 * Set in onCreate; static access goes through getInstance.
	 */
	private static MoaApplication instance;

	/** 主线程Handler */
	public static Handler mainHandler;

	/** 组织架构逐级进入时经过的部门 */
	private static final List<Group> groupStack = new ArrayList<Group>();

	private SharePreferenceUtil preferences;

	private Contact currentContact;

	/** 选人界面已选的人员 */
	private final ChooseSession contactSelection = new ChooseSession();

	/** 选人界面已选的部门/群组 */
	private final List<Group> chosenGroups = new ArrayList<Group>();

	/** 是否选择了全公司 */
	private boolean allMemberChosen;

	/** 正在跳转到外部应用（分享、播放等） */
	private boolean sharing;

	private boolean logToFile;

	private boolean crashed;

	private UpdateTask updateTask;

	/** 发送图片消息时读取本地图片用的缓存 */
	private BitmapCache bitmapCache;

	/** 选人界面交给搜索界面的候选列表 */
	private List<?> contactCache;

	/**
	 * 当前显示的聊天对象，推送到达时用来判断是否需要通知
	 */
	public static class AppCallbacks {
		public TargetType targetType;
		public long targetId;

		public static enum TargetType {
			USER,
			GROUP
		}
	}

	public static MoaApplication getInstance() {
		return instance;
	}

	public static List<Group> getGroupStack() {
		return groupStack;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Bound to the main looper, so anything posted from any thread runs on the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());
		preferences = new SharePreferenceUtil(this);
		// File logging starts from the saved setting; setLogToFile changes only the in-memory
		// flag.
		logToFile = preferences.getBoolean("log_configure");
		// 未捕获的异常写入崩溃日志(下次登录后上传)
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}

	public SharePreferenceUtil getPreferences() {
		return preferences;
	}

	/** 当前登录用户，未登录或通讯录未加载时为null */
	public Contact getCurrentContact() {
		return currentContact;
	}

	public void setCurrentContact(Contact contact) {
		this.currentContact = contact;
	}

	/** 当前登录用户的pid，未登录时为0 */
	public long getCurrentUserId() {
		// Read from preferences on each call rather than cached, so it reflects saveLogin and
		// clearLogin at once.
		return preferences.getLong("login_pid");
	}

	/** 当前登录用户所在公司的did，未登录时为0 */
	public long getCompanyId() {
		return preferences.getLong("login_did");
	}

	public ChooseSession getContactSelection() {
		return contactSelection;
	}

	public List<Group> getChosenGroups() {
		return chosenGroups;
	}

	public boolean isAllMemberChosen() {
		return allMemberChosen;
	}

	public void setAllMemberChosen(boolean allMemberChosen) {
		this.allMemberChosen = allMemberChosen;
	}

	public void beginShare() {
		sharing = true;
	}

	public void endShare() {
		sharing = false;
	}

	public boolean isLogToFile() {
		return logToFile;
	}

	public void setLogToFile(boolean logToFile) {
		this.logToFile = logToFile;
	}

	public void setCrashed(boolean crashed) {
		this.crashed = crashed;
	}

	/** 全应用共用一个升级下载任务，保证同一时间只下载一次 */
	public synchronized UpdateTask getUpdateTask() {
		// synchronized makes concurrent first calls share a single instance.
		if (updateTask == null) {
			updateTask = new UpdateTask(this);
		}
		return updateTask;
	}

	/**
	 * Created on first use, synchronized on the application object, the same lock that
	 * getUpdateTask takes.
	 */
	public synchronized BitmapCache getBitmapCache() {
		if (bitmapCache == null) {
			bitmapCache = new BitmapCache();
		}
		return bitmapCache;
	}

	public void setContactCache(List<?> contacts) {
		this.contactCache = contacts;
	}

	public List<?> getContactCache() {
		return contactCache;
	}
}
