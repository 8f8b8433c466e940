/*
 * Keeps the enterprise domain setting, company details and launch-screen image config in step with
 * the server. Domain settings live in two places: the SessionState field `domainSetting` and a
 * JSON copy under the DOMAIN_SETTING configure. Reads try the session first, then the database,
 * and writes update both. Launch-screen config is stored as Gson JSON under APP_START_IMAGE, and
 * its `version` decides whether a newer server image is saved and downloaded. App-version changes
 * reset the stored domain version to 0, in the database and in the session.
 */
package com.garsadex.pocket.roster.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.login.protocol.SessionInfo;
import com.garsadex.pocket.common.JsonUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.common.service.StartImageDownloader;
import com.garsadex.pocket.common.vo.StartImageRequest;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_DcStartImage;
import com.garsadex.pocket.protobuf.PB_DcStartImageStatus;
import com.garsadex.pocket.protobuf.PB_DcSyncStartImageRsp;
import com.garsadex.pocket.protobuf.PB_DomainSet;
import com.garsadex.pocket.protobuf.PB_DomainSetContral;
import com.garsadex.pocket.protobuf.PB_DomainSetContralType;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindRsp;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.DomainNetService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Keeps the domain setting in SessionState and in the DOMAIN_SETTING configure, and stores the
 * start image config under APP_START_IMAGE.
 */
public class DomainService extends BaseService {

	public void syncDomainSet(PB_DomainSet dsPB) {
		// DomainSettingCallback receives the server result and updates the session cache and the
		// stored DOMAIN_SETTING copy.
		new DomainNetService().syncDomainSet(dsPB, new DomainSettingCallback());
	}

	public void syncDomainSetPartial(PB_DomainSet dsPB, ResultCallback callback) {
		PB_DomainSetContral contral = new PB_DomainSetContral();
		// Sets only the hide_account flag in the control, and uses the PDSCT_PART op, so the
		// request is a partial update.
		contral.hide_account = 1;
		contral.op = PB_DomainSetContralType.PDSCT_PART.ordinal();
		new DomainNetService().setDomain(dsPB, contral, callback);
	}

	public void syncCompanyCreateTime() {
		// A value of 0 means no creation time has been stored yet. Once one is saved, later calls
		// do nothing. If the server reply has no create_time, nothing is saved and the next call
		// queries again.
		if (MoaApplication.getInstance().getPreferences().getLong("domain_active_time") == 0) {
			AppLogger.log("interface", "登录后第一次同步公司创建时间");
			// The lookup runs on a BackgroundTask, so the caller returns at once. The preferences
			// are written later, from the network callback.
			new BackgroundTask() {
				@Override
				public void doWork() {
					long spTime = SessionInfo.getSpTime();
					new DomainNetService().findDomain(spTime, new ResultCallback() {
						@Override
						public <T> void onResult(ResultCallback.CallbackResult<T> result) {
							if (!result.isError) { // 成功
								PB_SrvmapDomainFindRsp rsp = (PB_SrvmapDomainFindRsp) result.data;
								if (rsp != null && rsp.smdom != null && rsp.smdom.create_time != null) {
									// 存储到本地
									String timeStr;
									timeStr = DateUtils.formatDateTime(rsp.smdom.create_time);
									AppLogger.log("interface", "公司创建时间，rsp.smdom.create_time=" + rsp.smdom.create_time + ", logTime=" + timeStr);
									MoaApplication.getInstance().getPreferences().saveLong("domain_active_time", rsp.smdom.create_time);
								}
								// 公司名称(名片、邀请短信等读 "company")
								if (rsp != null && rsp.smdom != null && rsp.smdom.name != null) {
									MoaApplication.getInstance().getPreferences().saveString("company", rsp.smdom.name);
								}
							} else {
								AppLogger.log("interface", "公司创建时间同步失败，errorCode=" + result.errorCode);
							}
						}
					});
				}
			}.start();
		}
	}

	public void handleStartImageRsp(PB_DcSyncStartImageRsp rsp, StartImageRequest fileConfig) {
		// Widens the int status to long for handleStartImage, which compares it against the
		// ordinals of PB_DcStartImageStatus.
		int status = rsp.status;
		handleStartImage(rsp.start_image, status, fileConfig);
	}

	public void handleStartImage(PB_DcStartImage image, long status, StartImageRequest fileConfig) {
		// An enabled status with no image only logs. It leaves any stored config and image file as
		// they are.
		if (status == PB_DcStartImageStatus.STATUS_ENABLE.ordinal()) { //显示启动屏
			if (image == null) {
				AppLogger.log("DomainService", "PB_DcStartImage is null");
				return;
			}

			// Saves only if there is no stored config or the server version is strictly newer. For
			// example, stored version 3 with server version 4 saves and downloads. Server version
			// 3 does nothing.
			if (fileConfig == null || image.version > fileConfig.version) {
				// 保存启动屏配置到数据库
				StartImageRequest standard = new StartImageRequest();
				List<Attachment> list = AttachmentConverter.toAttachments(image.images);
				if (list == null || list.size() == 0) {
					AppLogger.log("DomainService", "PB_attachment have error data");
				} else {
					standard.version = image.version;
					standard.attachments = list;
					long saveRsp = saveStartImageConfig(standard);
					// The download starts only after the config is saved, and it uses the
					// attachValue of the first attachment as the key.
					if (saveRsp > 0 && list.size() > 0) {
						byte[] key = list.get(0).attachValue;
						new StartImageDownloader().download(key);
					}
				}
			}
		} else if (status == PB_DcStartImageStatus.STATUS_DISABLE.ordinal() ||
				status == PB_DcStartImageStatus.STATUS_EXPIRE.ordinal() ||
				status == PB_DcStartImageStatus.STATUS_NOT_BUY.ordinal()) { //不显示启动屏
			// Any other status value, outside enable and the three listed, is ignored.
			deleteStartImage();
		}
	}

	public long saveStartImageConfig(StartImageRequest param) {
		String paramGsonStr = null;
		try {
			// If Gson throws, paramGsonStr stays null, and null is what gets passed to save.
			paramGsonStr = new Gson().toJson(param);
		} catch (Exception e) {
			AppLogger.log("DomainService", Log.getStackTraceString(e));
		}

		long saveRsp;
		try {
			// A SQLException causes exactly one retry. If the retry also fails, the method returns
			// -1 so callers can test `> 0` for success.
			saveRsp = PersonalConfigureService.save(ConfigureModule.APP_START_IMAGE, paramGsonStr, null);
		} catch (SQLException e) {
			try {
				saveRsp = PersonalConfigureService.save(ConfigureModule.APP_START_IMAGE, paramGsonStr, null);
			} catch (SQLException e1) {
				AppLogger.log("DomainService", Log.getStackTraceString(e));
				saveRsp = -1;
			}
		}
		return saveRsp;
	}

	public StartImageRequest loadStartImageConfig() {
		// Returns null in three cases: no stored row, empty JSON, or JSON that Gson cannot parse.
		PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.APP_START_IMAGE, null);
		if (configure == null) {
			return null;
		}

		String configureJson = configure.configureJson;
		if (TextUtils.isEmpty(configureJson)) {
			AppLogger.log("DomainService", "configureJson is null");
			return null;
		}

		StartImageRequest paramGson = null;
		try {
			paramGson = new Gson().fromJson(configureJson, StartImageRequest.class);
		} catch (Exception e) {
			AppLogger.log("DomainService", Log.getStackTraceString(e));
		}
		return paramGson;
	}

	public long deleteStartImage() {
		long count = -1;
		try {
			// Removes the downloaded image file. A failed or missing delete is only logged.
			File imageFile = new File(StoragePaths.START_IMAGE_DIR + new StoragePaths().START_IMAGE_FILE_NAME);
			boolean deleteRsp = imageFile.delete();
			if (!deleteRsp) {
				AppLogger.log("DomainService", "delete start image failed");
			}
			// The return value is what PersonalConfigureService.count reports for APP_START_IMAGE,
			// or -1 if that throws SQLException.
			count = PersonalConfigureService.count(ConfigureModule.APP_START_IMAGE, null);
		} catch (SQLException e) {
			AppLogger.log("DomainService", Log.getStackTraceString(e));
		}
		return count;
	}

	//回滚启动屏配置的版本号
	public long rollbackStartImageVersion() {
		StartImageRequest startImageRequest = loadStartImageConfig();
		if (startImageRequest != null) {
			// Lowering the stored version makes the next server image with the old version count
			// as newer. For example, stored 5 becomes 4, so server version 5 is saved and
			// downloaded again. Returns 0 when nothing is stored.
			startImageRequest.version--;
			return saveStartImageConfig(startImageRequest);
		}
		return 0;
	}


	// 获取企业域类型
	private static String domainType;

	public static String getDomainType() {
			
		// Lookup order is the session cache, then the DOMAIN_SETTING row (which, once parsed, also
		// fills the cache), then the domain_type_comp resource. The resource is used when there is
		// no setting or its type is empty.
		DomainSetting s = SessionState.getInstance().domainSetting;
		if (s == null) {
			// 从数据库获取域设置信息
			PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
			if (configure != null) {
				s = JsonUtils.fromJson(configure.configureJson, DomainSetting.class);
				if(s != null) {
					SessionState.getInstance().domainSetting = s;
				}
			}
		}
		if (s == null || TextUtils.isEmpty(s.type)) {
			if (TextUtils.isEmpty(domainType)) {
				domainType = MoaApplication.getInstance().getString(R.string.domain_type_comp);
			}
			return domainType;
		} else {
			return s.type;
		}
	}
	public static void updateOrganization(final String organization, final ResultCallback callback) {
		PB_DomainSet domainSet = new PB_DomainSet();
		domainSet.organization = organization;

		PB_DomainSetContral contral = new PB_DomainSetContral();
		contral.organization = 1;
		contral.op = PB_DomainSetContralType.PDSCT_PART.ordinal();
		new DomainNetService().setDomain(domainSet, contral, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if (!result.isError) {
					DomainSetting s = SessionState.getInstance().domainSetting;
					if (s == null) {
						s = new DomainSetting();
					}
					// The organization value is written into `type`, so getDomainType returns it
					// from then on. The caller's callback runs whether the request fails or
					// succeeds.
					s.type = organization;
					DomainService.saveDomainSetting(s);
				}
				callback.onResult(result);
			}
		});
	}

	public static void saveDomainSetting(DomainSetting setting) {
		// 缓存
		SessionState.getInstance().domainSetting = setting;

		// 数据库
		try {
			Gson gson = new Gson();
			String json = gson.toJson(setting);
			PersonalConfigureService.save(ConfigureModule.DOMAIN_SETTING, json);
		} catch (SQLException e) {
			AppLogger.log("DomainService", Log.getStackTraceString(e));
		}
	}

	/**
	 * 检查应用版本是否发生变更，如果出现变更，清空域设置的版本号
	 */
	public static void checkAppVersionChange() {
		AppLogger.log("DomainService", "checkUpdate()");
		PackageManager packageManager = MoaApplication.getInstance().getPackageManager();
		if (packageManager == null) {
			AppLogger.log("DomainService", "checkUpdate: packageManager is null");
			return;
		}
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(MoaApplication.getInstance().getPackageName(), 0);
			//app的version
			String currentVersionName = packageInfo.versionName + packageInfo.versionCode;
			String localVersionName = MoaApplication.getInstance().getPreferences().getString("domain_last_app_version");
			// An empty stored value counts as a change. On the first run, the version is recorded
			// and the domain version is cleared.
			if (!TextUtils.isEmpty(localVersionName) && currentVersionName.equals(localVersionName)) {
				return; // 版本未变化，直接返回
			} else {
				AppLogger.log("DomainService",  "localVersionName: " + localVersionName + "; currentVersionName: " + currentVersionName + ", version change, clearDomainVersion");
				MoaApplication.getInstance().getPreferences().saveString("domain_last_app_version", currentVersionName);
				clearDomainVersion(); // 版本变化，清空版本号
			}
		} catch (Exception e) {
			AppLogger.error("DomainService",  e);
		}
	}

	// 清空域结构版本号
	public static void clearDomainVersion() {
		// 从数据库获取域设置信息
		PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
		if (configure != null) {
			Gson gson = new Gson();
			DomainSetting s = gson.fromJson(configure.configureJson, DomainSetting.class);
			if(s == null) {
				return;
			}
			// Setting the version to 0 forces the domain structure to be treated as out of date.
			// If the stored JSON parses to null, the method returns early and the session copy is
			// left alone.
			s.version = 0;
			// 数据库
			try {
				String json = gson.toJson(s);
				PersonalConfigureService.save(ConfigureModule.DOMAIN_SETTING, json);
			} catch (SQLException e) {
				AppLogger.log("DomainService", Log.getStackTraceString(e));
			}
		}
		if (SessionState.getInstance().domainSetting != null) {
			// The session copy is reset even when no database row exists.
			SessionState.getInstance().domainSetting.version = 0;
		}
	}
	public static void removeLastAppVersion() {
		// Removing the saved app version makes the next checkAppVersionChange treat the version as
		// changed and clear the domain version.
		MoaApplication.getInstance().getPreferences().remove("domain_last_app_version");
	}

	public static ResultCallback.CallbackResult<Long> getDomainNumber() {
		// The returned object is filled in inside the callback. Its fields reflect the server
		// answer only once that callback has run. An exception thrown while sending marks the
		// result as an error.
		final ResultCallback.CallbackResult<Long> result = new ResultCallback.CallbackResult<Long>();
		try {
			logStart("DomainService", "getDomainNumber", "");
			ContactNetService.getDomainNumber(new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> r) {
					result.isError = r.isError;
					if(!r.isError) {
						result.data = (Long)r.data;
					}
				}
			});
		} catch (Exception e) {
			logException(e);
			result.isError = true;
		}
		return result;
	}

	public static class DomainSettingCallback implements ResultCallback {

		@Override
		public <T> void onResult(CallbackResult<T> result) {
			if (!result.isError) { // 成功
				DomainSetting ds = (DomainSetting) result.data;
				if (ds != null) {
					// 缓存
					SessionState.getInstance().domainSetting = ds;
					// 数据库
					try {
						Gson gson = new Gson();
						String json = gson.toJson(ds);
						PersonalConfigureService.save(ConfigureModule.DOMAIN_SETTING, json);
					} catch (SQLException e) {
						AppLogger.log("DomainService", Log.getStackTraceString(e));
					}
				} else {
					// 从数据库获取域设置信息
					PersonalConfigure configure = PersonalConfigureService.get(ConfigureModule.DOMAIN_SETTING, null);
					if (configure != null) {
						DomainSetting s = new Gson().fromJson(configure.configureJson, DomainSetting.class);
						if(s != null) {
							SessionState.getInstance().domainSetting = s;
						}
					} else {
						AppLogger.log("DomainService", "query domain setting from local is null");
					}
				}
			} else {
				AppLogger.log("DomainService", "get domain setting failed");
			}
		}

	}
}
