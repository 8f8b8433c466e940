/*
 * Decides whether to request an advert for a named screen type and, when one qualifies, hands it
 * to the inherited SimapleBanner helpers to show as a list header or inside a container.
 * showListAdvert and showBannerAdvert follow the same path: they check three gates, compare
 * today's date with the last stored fetch date for the type, and start an AdvertLoadTask with that
 * type name. The task turns the name into a numeric id through AdvertTypes, queries AdvertService,
 * records today's date when asked to, and passes any advert to a callback. That callback drops
 * closed, expired or module-enabled adverts. The date stored per type and per user in shared
 * preferences is the state kept between calls.
 */
package com.garsadex.pocket.uin.widget.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.advert.pojo.Advert;
import com.garsadex.pocket.advert.service.AdvertService;
import com.garsadex.pocket.base.LoadingSaveActivity;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.ConfigureModuleMapper;
import com.garsadex.pocket.store.util.StoreFeatureChecker;
import com.garsadex.pocket.uin.common.FreeListView;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.List;

/**
 * Its statics build plain SimapleBanner instances through showInList and showInGroup, not
 * AdvertBanner instances.
 */
public class AdvertBanner extends SimapleBanner {

	public AdvertBanner(Context context) {
		super(context);
	}

	public AdvertBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvertBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static void showListAdvert(final Context context, final FreeListView listView, final BaseAdapter adapter, final String advertType) {
		// Read once at request time; the callback compares this value, not the time of the reply,
		// with the advert's lastTime.
		final long serverTime = ServerClock.getServerTime();
		ResultCallback2<Advert> callback = new ResultCallback2<Advert>() {

			@Override
			public void onSuccess(Advert t, List<Advert> listResult) {
				if (t != null) {
					// Shown only if is_closed is 0 and the request time is before lastTime.
					if (t.is_closed == 0 && serverTime < t.lastTime) {
						// Skipped when the store module named by productName is already enabled.
						if(StoreService.isModuleEnabled(ConfigureModuleMapper.getModuleByName(t.productName))){
                            return;
                        }
						showInList(context, listView, adapter, t, null, getHeaderOffset(advertType, listView));
					}
				}
			}

			// Failures leave the list as it is.
			@Override
			public void onFailure(int errCode) {

			}
		};

		// 10 * 24 * 60 * 60 * 1000 is 864,000,000 ms, or ten days, which is within int range;
		// nothing is requested until the server clock is that far past ServerClock.getStartTime.
		// The cast below needs context to be an Activity.
		if (isAdvertAllowed() && serverTime - ServerClock.getStartTime() > 10 * 24 * 60 * 60 * 1000 && AppConstants.advertEnabled) {
			long time = System.currentTimeMillis();
			// True on the first request of a new day: the task then uses the two-argument query
			// and stores today's date once the reply has not failed.
			if (shouldUpdate(advertType, time)) {
				new AdvertLoadTask((Activity) context, true, callback).start(new String[]{advertType});
			} else {
				new AdvertLoadTask((Activity) context, false, callback).start(new String[]{advertType});
			}
		}
	}

	/**
	 * Same gates and filters as showListAdvert; the advert goes to index 0 of the container
	 * instead of the list header.
	 */
	public static void showBannerAdvert(final Context context, final ViewGroup container, final String advertType) {
		final long serverTime = ServerClock.getServerTime();
		ResultCallback2<Advert> callback = new ResultCallback2<Advert>() {
			@Override
			public void onSuccess(Advert t, List<Advert> listResult) {
				if (t != null) {
					if (t.is_closed == 0 && serverTime < t.lastTime) {
						if(StoreService.isModuleEnabled(ConfigureModuleMapper.getModuleByName(t.productName))){
                            return;
                        }
						showInGroup(context, container, t, null);
					}
				}
			}

			@Override
			public void onFailure(int errCode) {

			}
		};
		if (isAdvertAllowed() && serverTime - ServerClock.getStartTime() > 10 * 24 * 60 * 60 * 1000 && AppConstants.advertEnabled) {
			long time = System.currentTimeMillis();
			if (shouldUpdate(advertType, time)) {
				new AdvertLoadTask((Activity) context, true, callback).start(new String[]{advertType});
			} else {
				new AdvertLoadTask((Activity) context, false, callback).start(new String[]{advertType});
			}
		}
	}

	/**
	 * Gives 1 for cloud and imlist when the list reports at least one header, placing the banner
	 * after it; any other type, or a list with no header, gives 0.
	 */
	private static int getHeaderOffset(String advertType, FreeListView listView) {
		int offset = 0;
		// 云文件向下偏移1
		if ("cloud".equals(advertType)) {
			offset = listView.getHeaderViewsCountFake() < 1 ? 0 : 1;
		}
		// 消息列表向下偏移1
		if ("imlist".equals(advertType)) {
			offset = listView.getHeaderViewsCountFake() < 1 ? 0 : 1;
		}
		return offset;
	}

	public static boolean isAdvertAllowed() {
		return !StoreFeatureChecker.isProfessionEnabled(); // 基础版开放广告
	}

	private static boolean shouldUpdate(String type, long currentTime) {
		// A null type or a zero time never asks for an update.
		if (null == type || 0 == currentTime) {
			return false;
		}
		String toUpdateDate = DateUtils.formatDate(currentTime);
		String sclusterLastUpdateTime = getLastUpdateDate(type);
		// No stored date forces an update; otherwise an update happens only when today's formatted
		// date differs from the stored text.
		if (null == sclusterLastUpdateTime) {
			return true;
		} else if (null == toUpdateDate) {
			return false;
		} else {
			return !toUpdateDate.equals(sclusterLastUpdateTime);
		}
	}

	private static String getLastUpdateDate(String type) {
		if (null == type) {
			return "";
		} else {
			SharePreferenceUtil preferenceUtil = MoaApplication.getInstance().getPreferences();
			// The key is per type and per user; for example, type cloud for user id 42 gives
			// advert_update_date_pre_cloud42.
			return preferenceUtil.getString("advert_update_date_pre_" + type + MoaApplication.getInstance().getCurrentUserId());
		}
	}

	/**
	 * shouldUpdate compares this text by equality with DateUtils.formatDate output, so both must
	 * format the same day identically.
	 */
	private static synchronized void saveUpdateDate(String type) {
		if (null != type) {
			SharePreferenceUtil localSharedPreferencesMgr = MoaApplication.getInstance().getPreferences();
			String strLastValidDate = DateUtils.formatToday();
			localSharedPreferencesMgr.saveString("advert_update_date_pre_" + type + MoaApplication.getInstance().getCurrentUserId(), strLastValidDate);
		}
	}

	private static class AdvertLoadTask extends BackgroundTask {

		private long advertId = 0;

		private String advertType = "";

		private Activity activity;

		private boolean updateDateFlag;

		private ResultCallback2<Advert> callback;

		public AdvertLoadTask(Activity activity, boolean updateDateFlag, ResultCallback2<Advert> callback) {
			this.activity = activity;
			this.updateDateFlag = updateDateFlag;
			this.callback = callback;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadAdvert((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			handleResult((BooleanResult<Advert>) o);
		}

		/**
		 * The type must be non-null, as a switch on a null String throws NullPointerException; an
		 * unknown name yields id -1, which is still queried.
		 */
		protected BooleanResult<Advert> loadAdvert(String... types) {
			advertType = types[0];
			advertId = AdvertTypes.getAdvertTypeId(types[0]);
			BooleanResult<Advert> t;
			if (updateDateFlag) {
				t = AdvertService.queryAdvert(advertId, true);
			} else {
				t = AdvertService.queryAdvert(advertId);
			}
			return t;
		}

		protected void handleResult(BooleanResult<Advert> result) {
			// A finishing or destroyed activity, or one that is not a LoadingSaveActivity, drops
			// the result without calling the callback.
			if (activity.isFinishing() || !(activity instanceof LoadingSaveActivity) || ((LoadingSaveActivity) activity).isActivityDestroyed()) {
				return;
			}
			if (null == result) {
				callback.onFailure(CallbackUtils.CODE_EXCEPTION);
				return;
			}
			if (result.failed) {
				callback.onFailure(CallbackUtils.CODE_EXCEPTION);
			} else {
				Advert t = result.data;
				// The date is saved whenever the query did not fail, even with no advert, so an
				// empty answer still counts as today's fetch while onSuccess is skipped.
				if (updateDateFlag) {
					saveUpdateDate(advertType);
				}
				if (null != t) {
					callback.onSuccess(t, null);
				}
			}
		}
	}

	public static class AdvertTypes {
		public static final long ADVERT_NOTIFY = 1;

		public static final long ADVERT_IMLIST = 4;

		public static final long ADVERT_WORKFLOW = 6;

		public static final long ADVERT_LEGWORK = 55;

		public static final long ADVERT_CLOUD = 66;

		public static final long ADVERT_CUSTOMER = 54;

		public static final long ADVERT_WORKATTENDANCE = 17;
		
		public static final long ADVERT_WORKREPORT = 57;
		
		public static final long ADVERT_WORKREPORT_MY_LOOK = 1057;
		
		//"外勤"列表 "我看的"Tab
		public static final long ADVERT_LEGWORK_MY_LOOK = 1055;
		
		//"客户"列表 "我看的"Tab
		public static final long ADVERT_CUSTOMER_MY_LOOK = 1054;

		/**
		 * For example, cloud gives 66 and mylookcustomer gives 1054; a name not listed gives -1.
		 */
		public static long getAdvertTypeId(String type) {
			long id = -1;
			switch (type) {
			case "notify":
				id = ADVERT_NOTIFY;
				break;
			case "imlist":
				id = ADVERT_IMLIST;
				break;
			case "workflow":
				id = ADVERT_WORKFLOW;
				break;
			case "legwork":
				id = ADVERT_LEGWORK;
				break;
			case "customer":
				id = ADVERT_CUSTOMER;
				break;
			case "workattendance":
				id = ADVERT_WORKATTENDANCE;
				break;
			case "cloud":
				id = ADVERT_CLOUD;
				break;
			case "workreport":
				id = ADVERT_WORKREPORT;
				break;
			case "mylookworkreport":
				id = ADVERT_WORKREPORT_MY_LOOK;
				break;
			case "mylooklegwork":
				id = ADVERT_LEGWORK_MY_LOOK;
				break;
			case "mylookcustomer":
				id = ADVERT_CUSTOMER_MY_LOOK;
				break;
			default:
				break;
			}
			return id;
		}

		public static String getAdvertTypeName(Context context, long type) {
			// Starts from the unknown label, so -1 or any unlisted id returns call_advert_unknown.
			String name = context.getString(R.string.call_advert_unknown);
			if (type == ADVERT_WORKREPORT) {
				name = context.getString(R.string.call_advert_workreport);
			} else if (type == ADVERT_LEGWORK) {
				name = context.getString(R.string.call_advert_legwork);
			} else if (type == ADVERT_CUSTOMER) {
				name = context.getString(R.string.call_advert_customer);
			} else if(type == ADVERT_WORKREPORT_MY_LOOK){
				name = context.getString(R.string.call_advert_workreport_mylook);
			} else if(type == ADVERT_LEGWORK_MY_LOOK){
				name = context.getString(R.string.call_advert_legwork_mylook);
			} else if(type == ADVERT_CUSTOMER_MY_LOOK){
				name = context.getString(R.string.call_advert_customer_mylook);
			} else if (type == ADVERT_WORKFLOW) {
				name = context.getString(R.string.call_advert_workflow);
			} else if (type == ADVERT_WORKATTENDANCE) {
				name = context.getString(R.string.call_advert_workattendance);
			} else if (type == ADVERT_CLOUD) {
				name = context.getString(R.string.call_advert_cloud);
			} else if (type == ADVERT_IMLIST) {
				name = context.getString(R.string.call_advert_imlist);
			} else if (type == ADVERT_NOTIFY) {
				name = context.getString(R.string.call_advert_notify);
			}
			return name;
		}
	}
}
