/*
 * Holds process-wide session data. Static fields keep the logged-in contact, the private cloud
 * credentials and status, and the last sync time, and are used without the instance. A lazily
 * created singleton keeps device info, the three image fetchers with their cache settings, and a
 * request serial number generator. The private cloud status is written to app preferences when set
 * or cleared, but isPrivateCloudEnabled reads only the in-memory value.
 */
package com.garsadex.pocket;

import android.os.Build;

import com.garsadex.pocket.bitmapfun.ImageFetcher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.utils.task.TaskRegistry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 单例用户会话状态信息,直接使用{@link SessionState#getInstance()}获取当前实例
 */
public class SessionState {

	private static Contact currentContact;
	private static String privateCloudToken;
	private static String privateCloudSecret;
	private static byte[] privateCloudKey;
	private static long lastSyncTime;
	private static SessionState instance;

	public static boolean enabled = false;
	public static String pendingModule = null;

	private ClientInfo.DeviceInfo systemInfo;
	public DomainSetting domainSetting;

	/******************** 多功能网络请求流水号功能 begin ************************/
	/** 请求流水号种子 */
	private static AtomicLong idSeed = new AtomicLong(0);

	/******************** 多功能网络请求流水号功能 end ************************/

	/********** 私有云专用 ************/
	private static int privateCloudStatus = -1;
	public ActivityRef activityRef;

	/******************* 图片缓存 begin ****************************/

	/** 缩略图 */
	public ImageFetcher.CacheParams thumbsCacheParams = null;
	/** 压缩图 */
	public ImageFetcher.CacheParams compressionCacheParams = null;
	/** 原图 */
	public ImageFetcher.CacheParams httpOriginalCacheParams = null;

	/**
	 * Each fetcher is built from the matching CacheParams field as it is at first use. initCaches
	 * must therefore run before a fetcher is first requested if it is to get the named cache
	 * settings.
	 */
	private ImageFetcher thumbsFetcher = null;
	public ImageFetcher compressionFetcher = null;
	private ImageFetcher httpOriginalFetcher = null;

	/******************* 图片缓存 end ****************************/

	public MoaApplication.AppCallbacks appCallbacks = null;

	private SessionState() {
	}

	/**
	 * The outer check skips locking once the instance exists. The inner check, made under the
	 * class lock, keeps two threads that both saw null from each creating an instance.
	 */
	public static SessionState getInstance() {
		if (instance == null) {
			synchronized (SessionState.class) {
				if (instance == null) {
					instance = new SessionState();
				}
			}
		}
		return instance;
	}

	public static Contact getCurrentContact() {
		return currentContact;
	}

	public static void setCurrentContact(Contact currentContact) {
		SessionState.currentContact = currentContact;
	}

	public static long getCurrentServerId() {
		// Returns 0 when no contact is set, so callers cannot tell that case from a contact whose
		// server id is 0.
		return getCurrentContact() != null ? getCurrentContact().getServerId() : 0;
	}

	/** 判断当前是否完成私有云验证 */
	public static boolean isPrivateCloudEnabled() {
		// Only status 1 counts. The starting value -1 and the 0 written by clearPrivateCloudStatus
		// both read as not enabled.
		return privateCloudStatus == 1;
	}

	/** 保存私有云状态 */
	public static void setPrivateCloudStatus(int status) {
		SessionState.privateCloudStatus = status;
		// Memory and the "private_cloud_status" preference are updated together, so the stored
		// value matches what isPrivateCloudEnabled sees.
		MoaApplication.getInstance().getPreferences().saveInt("private_cloud_status", status);
	}

	public static void clearPrivateCloudStatus() {
		// Sets 0 in memory and removes the stored key, rather than writing 0 to it.
		privateCloudStatus = 0;
		MoaApplication.getInstance().getPreferences().remove("private_cloud_status");
	}

	public static String getPrivateCloudToken() {
		return privateCloudToken;
	}

	public static void setPrivateCloudToken(String privateCloudToken) {
		SessionState.privateCloudToken = privateCloudToken;
	}

	public static String getPrivateCloudSecret() {
		return privateCloudSecret;
	}

	public static void setPrivateCloudSecret(String privateCloudSecret) {
		SessionState.privateCloudSecret = privateCloudSecret;
	}

	public static byte[] getPrivateCloudKey() {
		return privateCloudKey;
	}

	public static void setPrivateCloudKey(byte[] privateCloudKey) {
		SessionState.privateCloudKey = privateCloudKey;
	}

	public static long getLastSyncTime() {
		return lastSyncTime;
	}

	public static void setLastSyncTime(long lastSyncTime) {
		SessionState.lastSyncTime = lastSyncTime;
	}

	/******************* 图片缓存 begin ****************************/
	public void initCaches() {
		if (thumbsCacheParams == null) {
			thumbsCacheParams = new ImageFetcher.CacheParams("thumbs");
		}
		if (compressionCacheParams == null) {
			compressionCacheParams = new ImageFetcher.CacheParams("compression");
		}
		if (httpOriginalCacheParams == null) {
			httpOriginalCacheParams = new ImageFetcher.CacheParams("http_original");
		}

		// Only the thumbnail fetcher is created here; the compression and original-image fetchers
		// are built on their first getter call.
		if (thumbsFetcher == null) thumbsFetcher = new ImageFetcher(MoaApplication.getInstance(), thumbsCacheParams);
	}

	/** 缩略图 */
	public ImageFetcher getThumbsFetcher() {
		if (thumbsFetcher == null) {
			thumbsFetcher = new ImageFetcher(MoaApplication.getInstance(), thumbsCacheParams);
		}
		return thumbsFetcher;
	}

	/** 压缩图 */
	public ImageFetcher getCompressionFetcher() {
		if (compressionFetcher == null) {
			compressionFetcher = new ImageFetcher(MoaApplication.getInstance(), compressionCacheParams);
		}
		return compressionFetcher;
	}

	/** 原图 */
	public ImageFetcher getHttpOriginalFetcher() {
		if (httpOriginalFetcher == null) {
			httpOriginalFetcher = new ImageFetcher(MoaApplication.getInstance(), httpOriginalCacheParams);
		}
		return httpOriginalFetcher;
	}

	/******************* 图片缓存 end ****************************/

	public void clearCaches() {

		// Every task manager in TaskRegistry is cleared, then only thumbsCacheParams is dropped.
		// thumbsFetcher is not touched, so getThumbsFetcher keeps returning the fetcher already
		// built.
		TaskRegistry.getInstance().getCommonManager().clear();
		TaskRegistry.getInstance().getFileManager().clear();
		TaskRegistry.getInstance().getImManager().clear();
		TaskRegistry.getInstance().getLogManager().clear();
		TaskRegistry.getInstance().getNetRequestManager().clear();
		TaskRegistry.getInstance().getBatchFileManager().clear();

		// 缩略图
		thumbsCacheParams = null;
	}

	public ClientInfo.DeviceInfo getDeviceInfo() {
		// The description is built once and then reused. For example, SDK 30 on model X gives
		// "SystemVersion: Android30  phone info:X  ", with no space before the SDK number.
		if (systemInfo == null) {
			systemInfo = new ClientInfo.DeviceInfo();
			StringBuilder builder = new StringBuilder();
			builder.append("SystemVersion: Android")
			.append(Build.VERSION.SDK_INT)
			.append("  ")
			.append("phone info:")
			.append(Build.MODEL).append("  ");
			systemInfo.description = builder.toString();
		}
		// The network type name is read again on every call, so the shared object always reports
		// the current network.
		systemInfo.network = NetChangeReciver.getNetworkType(MoaApplication.getInstance()).name();
		return systemInfo;
	}

	/********************** 多功能网络请求流水号功能 begin *****************************/

	/** 获取一个消息唯一ID，作为请求的流水号 */
	public long nextMessageId() {
		// The seed comes from server time on first use; for example, a time of 1000 makes the
		// first id 1001 and the next 1002. compareAndSet lets only one thread's time win a race,
		// and incrementAndGet gives each caller a distinct, increasing value.
		if (idSeed.get() == 0L) {
			long time = ServerClock.getServerTime();
			idSeed.compareAndSet(0L, time);
		}
		return idSeed.incrementAndGet();
	}


	/********************** 多功能网络请求流水号功能 end *****************************/

	public static class ActivityRef {
		public String title;
		public Class activityClass;
	}
}
