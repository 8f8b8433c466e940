/*
 * Keeps one process-wide AMapLocationClient and runs one-shot, periodic, or age-filtered periodic
 * location requests, passing each result to up to three callbacks. Each public locate method
 * restarts the client, installs the primary callback (optionally wrapped to fill an empty address
 * by reverse geocoding), then applies the shared option object and starts locating. Results reach
 * LocationListenerImpl, which lets MapHelper handlers claim them in a fixed order before falling
 * back to its own success/failure mapping and the cache-age filter. cacheMode, cacheTimeMillis,
 * maxResultAge and lastLocateTime are written by the start methods and read by the listener, and
 * the mock check can cancel any start with a failure result.
 */
package com.garsadex.pocket.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.garsadex.pocket.appservice.AppServiceHolder;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.map.MapHelper;
import com.garsadex.pocket.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * 高德地图定位相关管理
 */
public class AMapLocationManager {
    private static String TAG = "location";

    /**
     * Created lazily by getInstance; only the context passed on the first call is ever used to
     * build it.
     */
    private static AMapLocationManager instance = null;

    /**
     * Reset to 0 by the secure wrapper before each reverse geocoding and raised on each failed
     * attempt, so at most three retries follow the first attempt.
     */
    int reGeocodeCount; // 逆地址解析重试次数

    /**
     * Application context, kept so the locate methods can restart the client without asking the
     * caller for a context.
     */
    private Context appContext;

    /**
     * Null between stopService and the next startService; the start methods skip locating while it
     * is null.
     */
    private AMapLocationClient locationClient; // 定位核心类
    /**
     * Recreated with defaults on every initClient, then overwritten by each start method (once
     * flag, interval, cache flag) before being applied to the client.
     */
    private AMapLocationClientOption clientOption; // 定位选项

    /**
     * Primary callback; every locate method replaces it through wrapWithGeocoding.
     */
    private LocationCallback callback;

    /**
     * Notified after the primary callback with the same LocationInfo object; the locate methods
     * never change these two.
     */
    private LocationCallback secondaryCallback;
    private LocationCallback tertiaryCallback;
    /**
     * Created once with the manager and attached again to each new client in initClient, so
     * restarts keep the same listener.
     */
    private LocationListenerImpl locationListener = new LocationListenerImpl();

    /**
     * NORMAL after startSingleLocation or startContinuousLocation, NO_CACHE after
     * startLocationWithCache; null until a start method runs, in which case the age filter is
     * skipped.
     */
    private CacheMode cacheMode; // 定位缓存模式
    private long cacheTimeMillis; // 可接受的缓存时间范围
    private long maxResultAge; // 超过该时长则直接接受定位结果, -1 表示不限
    private long lastLocateTime; // 上次接受定位结果的时间

    /**
     * 初始化 AMapLocationClient
     *
     * @param context
     */
    private AMapLocationManager(Context context) {
        initClient(context);
    }

    /**
     * Builds a client bound to the application context with high-accuracy mode, address lookup,
     * one-shot mode, active Wi-Fi scan and mock locations disabled; the options only reach the
     * client when a start method calls setLocationOption.
     */
    private void initClient(Context context) {
        appContext = context.getApplicationContext();
        locationClient = new AMapLocationClient(appContext);
        locationClient.setLocationListener(locationListener);
        clientOption = new AMapLocationClientOption();
        clientOption.setLocationMode(AMapLocationMode.Hight_Accuracy); // 设置定位模式
        clientOption.setNeedAddress(true); // 设置是否返回地址信息
        clientOption.setOnceLocation(true); // 设置是否单次定位
        clientOption.setWifiActiveScan(true); // 设置是否强制刷新WIFI
        clientOption.setMockEnable(false); // 设置是否允许模拟位置
    }

    /**
     * Double-checked locking; a later call with a different context still returns the first
     * instance.
     */
    public static AMapLocationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AMapLocationManager.class) {
                if (instance == null) {
                    instance = new AMapLocationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 启动服务
     */
    public synchronized void startService(Context context) {
        AppLogger.log(TAG, "\u542f\u52a8\u5b9a\u4f4d\u670d\u52a1");
        // Creates a client only when none exists, so calling this while a client is alive keeps
        // the current one.
        if (null == locationClient) {
            initClient(context);
        }
    }

    /**
     * 停止服务
     */
    public synchronized void stopService() {
        AppLogger.log(TAG, "\u505c\u6b62\u5b9a\u4f4d\u670d\u52a1");
        // Stops and destroys the client, then clears the reference so the next startService builds
        // a fresh client and a fresh option object.
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * 重启定位服务
     */
    public synchronized void restartService(Context context) {
        // Stop must come first: it nulls the client, which is what makes startService create a new
        // one.
        stopService();
        startService(context);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void setSecondaryCallback(LocationCallback callback) {
        this.secondaryCallback = callback;
    }

    public void setTertiaryCallback(LocationCallback callback) {
        this.tertiaryCallback = callback;
    }

    /**
     * Returns true only when a result should be dropped, and records now in lastLocateTime
     * whenever it accepts one, so the maxResultAge window counts from the last accepted result.
     */
    private boolean isOutOfCacheRange(AMapLocation result) {
        long now = System.currentTimeMillis();
        int locType = result.getLocationType();

        // 这些定位类型的结果直接接受
        if (locType == AMapLocation.LOCATION_TYPE_GPS
                || locType == AMapLocation.LOCATION_TYPE_WIFI
                || locType == AMapLocation.LOCATION_TYPE_CELL
                || locType == 7) {
            lastLocateTime = now;
            return false;
        } else if (maxResultAge == -1 || now - lastLocateTime < maxResultAge) {
            if (now - result.getTime() > cacheTimeMillis) {
                return true;
            } else {
                lastLocateTime = now;
                return false;
            }
        }
        lastLocateTime = now;
        return false;
    }

    /**
     * 定位回调
     */
    public interface LocationCallback {
        /**
         * Receives valid and invalid results alike; implementations must check info.valid.
         */
        public void onLocationResult(LocationInfo li);
    }

    /**
     * 定位结果监听器
     */
    public class LocationListenerImpl implements AMapLocationListener {

        /**
         * MapHelper handlers are tried in a fixed order and the first that returns true decides
         * the result; only results no handler claims go through the success check, the NO_CACHE
         * age filter and recordLocation.
         */
        @Override
        @TargetApi(18)
        public void onLocationChanged(final AMapLocation result) {
            LocationInfo info = new LocationInfo();
            // isNullResult fills info for an empty result; here only a set primary callback causes
            // notification, so the other two are not told unless it is set.
            boolean nullResult = MapHelper.getInstance().isNullResult(result, info);
            if (nullResult) {
                AppLogger.log(TAG, "\u5b9a\u4f4d\u7ed3\u679c\u4e3a\u7a7a");
                if (callback != null) {
                    notifyCallbacks(info);
                }
            } else {
                // A failure code is only logged here; the handlers below may still turn the result
                // into a delivered LocationInfo.
                if (!MapHelper.getInstance().isSuccessCode(result.getErrorCode())) {
                    AppLogger.log(TAG, "\u83b7\u53d6\u5b9a\u4f4d\u7ed3\u679c\u5931\u8d25: \u9519\u8bef\u7801: "
                            + result.getErrorCode() + ", \u9519\u8bef\u539f\u56e0: "
                            + result.getErrorInfo() + ", \u5b9a\u4f4d\u7ec6\u8282: "
                            + result.getLocationDetail());
                }
                if (MapHelper.getInstance().handleWifiResult(result, info)) {
                    notifyCallbacks(info);
                } else if (MapHelper.getInstance().handleLastCacheResult(result, info)) {
                    notifyCallbacks(info);
                } else if (MapHelper.getInstance().handleAbnormalNetworkResult(result, info)) {
                    notifyCallbacks(info);
                } else if (MapHelper.getInstance().handlePhoneResult(result, info)) {
                    notifyCallbacks(info);
                    // 其他情况，执行一些特殊情况的判断
                } else {
                    if (MapHelper.getInstance().isSuccessCode(result.getErrorCode())) {
                        // Only in NO_CACHE mode can a successful result be dropped; the early
                        // return means no callback hears about it.
                        if (cacheMode == CacheMode.NO_CACHE) {
                            // 不接受缓存, 判断缓存是否过期
                            if (isOutOfCacheRange(result)) {
                                // 过期
                                AppLogger.log(TAG, "\u8003\u8651\u7f13\u5b58\u65f6\u95f4\uff0c\u4e14\u5b9a\u4f4d\u7ed3\u679c\u7684\u4f4d\u7f6e\u65f6\u95f4\u5728\u7f13\u5b58\u8303\u56f4\u5916~: \u4f4d\u7f6e\u65f6\u95f4\u662f="
                                        + DateFormat.getInstance().format(new Date(result.getTime())));
                                return;
                            }
                        }
                        // Copies the SDK result into info before it is logged and recorded.
                        MapHelper.getInstance().fillLocationInfo(result, info);

                        AppLogger.log(TAG, "\u83b7\u53d6\u5230\u5b9a\u4f4d\u7ed3\u679c: \u7eac\u5ea6\uff1a " + result.getLatitude()
                                + "\uff1b \u7ecf\u5ea6\uff1a " + info.longitude + "\uff1b \u7cbe\u5ea6\uff1a " + info.accuracy
                                + "\uff1b \u5730\u5740\uff1a " + info.fullAddress + "\uff1b \u7701\u4efd\uff1a " + info.province
                                + "\uff1b \u57ce\u5e02\uff1a " + info.city + "\uff1b \u5730\u5740h\uff08\u53bb\u6389\u7701\u540e\uff09\uff1a " + info.addressWithoutProvince
                                + "\uff1b \u5730\u5740h2\uff08\u53bb\u6389\u5e02\u53bf\u7ea7\u540e\uff09\uff1a " + info.addressWithoutCity
                                + "\uff1b \u5b9a\u4f4d\u7c7b\u578b\uff1a " + CustomerMapUtils.getLocationTypeDesc(info.status, info.errorInfo)
                                + "\uff1b \u5b9a\u4f4d\u7ec6\u8282\uff1a " + info.errorInfo
                                + "\uff1b \u4f4d\u7f6e\u65f6\u95f4\uff1a " + DateUtils.formatDateTime(info.time)
                        );

                        // Only accepted successful results from this fallback path are recorded.
                        CustomerMapUtils.recordLocation(info);
                    } else {
                        // On failure, address holds the SDK error text, locationType the error
                        // code and errorInfo the location detail.
                        info.valid = false;
                        info.address = result.getErrorInfo();
                        info.locationType = result.getErrorCode();
                        info.errorInfo = result.getLocationDetail();
                    }
                    // The raw SDK result is attached only on this fallback path, for both success
                    // and failure.
                    info.rawLocation = result;
                    notifyCallbacks(info);
                }
            }
        }
    }

    /**
     * An invalid result first clears MapHelper's last location, then callbacks run in the order
     * primary, secondary, tertiary on one shared object, so changes made by an earlier callback
     * are seen by later ones.
     */
    private void notifyCallbacks(LocationInfo info) {
        if (!info.valid) {
            MapHelper.getInstance().clearLastLocation();
        }
        if (callback != null) {
            callback.onLocationResult(info);
        }
        if (secondaryCallback != null) {
            secondaryCallback.onLocationResult(info);
        }
        if (tertiaryCallback != null) {
            tertiaryCallback.onLocationResult(info);
        }
    }

    /**
     * 检测到模拟位置时直接返回失败结果, 不再定位
     */
    private boolean tryMockLocation() {
        // Returns false at once when mock checking is off; for OPEN_MOCVK it delivers an invalid
        // ERROR_MOCK result with its message and returns true so the caller never starts the
        // client, and any other state returns false.
        boolean skipLocate = false;
        if (!AppServiceHolder.getInstance().isMockCheckEnabled()) return skipLocate;

        switch (CustomerMapUtils.getMockState()) {
            case OPEN_MOCVK:
                LocationInfo info;
                info = new LocationInfo();
                info.valid = false;
                info.locationType = MapHelper.ERROR_MOCK;
                info.address = MapHelper.getInstance().getErrorMessage(info.locationType);

                notifyCallbacks(info);
                skipLocate = true;
                break;
            default:
                break;
        }
        return skipLocate;
    }

    /**
     * 启动单次定位
     *
     * @param secure 地址为空时是否进行逆地址解析
     * @param locationCallback 定位回调
     */
    public void locateOnce(boolean secure, LocationCallback locationCallback) {
        // Order matters: restart gives a fresh client and default options, the callback must be
        // set before locating starts, and only then is the location started.
        restartService(appContext);
        wrapWithGeocoding(secure, locationCallback);
        startSingleLocation();
    }

    public void locateContinuously(long interval, boolean secure, LocationCallback locationCallback) {
        restartService(appContext);
        wrapWithGeocoding(secure, locationCallback);
        startContinuousLocation(interval);
    }

    /**
     * cacheTime and maxAge go to the age filter described in startLocationWithCache; interval sets
     * the update period.
     */
    public void locateWithCache(long interval, long cacheTime, long maxAge, boolean secure, LocationCallback locationCallback) {
        restartService(appContext);
        wrapWithGeocoding(secure, locationCallback);
        startLocationWithCache(interval, cacheTime, maxAge);
    }

    /**
     * Without secure the callback is used as is; with secure, invalid results and results with a
     * non-empty fullAddress pass straight through, while a valid result with an empty fullAddress
     * reaches the final callback only after reverse geocoding from its latitude and longitude.
     */
    private void wrapWithGeocoding(final boolean secure, final LocationCallback finalCallback) {
        if (!secure) {
            setCallback(finalCallback);
        } else {
            setCallback(new LocationCallback() {
                @Override
                public void onLocationResult(final LocationInfo info) {
                    if (info.valid) {
                        if (TextUtils.isEmpty(info.fullAddress)) {
                            AppLogger.log(TAG, "\u83b7\u53d6\u7684\u5730\u5740\u4e3a\u7a7a\uff0c\u8fdb\u884c\u9006\u5730\u5740\u89e3\u6790");
                            reGeocodeCount = 0;
                            reverseGeocode(info);
                        } else {
                            finalCallback.onLocationResult(info);
                        }
                    } else {
                        finalCallback.onLocationResult(info);
                    }
                }

                private void reverseGeocode(final LocationInfo info) {
                    AddressResolver resolver = new AddressResolver(info.latitude, info.longitude);
                    resolver.resolveDetail(appContext, new AddressResolver.AddressDetailListener() {
                        @Override
                        public void onDetailResolved(boolean isSuccess,
                                                     int errorCode, String errorInfo,
                                                     String addressStr,
                                                     String provinceAddress,
                                                     String cityAddress,
                                                     String province,
                                                     String city) {
                            // With the counter at 0, failures at counts 0, 1 and 2 trigger
                            // retries, so the fourth failed attempt falls to the else branch.
                            if (!isSuccess && reGeocodeCount++ < 3) {
                                AppLogger.log(TAG, "\u9006\u5730\u5740\u89e3\u6790\u5931\u8d25, reGeocodeTimes=" + reGeocodeCount
                                        + " errorCode=" + errorCode + ", errorMsg=" + errorInfo);
                                reverseGeocode(info);
                            } else {
                                AppLogger.log(TAG, "\u9006\u5730\u5740\u89e3\u6790\u6210\u529f, "
                                        + "address=" + addressStr
                                        + ", province=" + province
                                        + ", city=" + city);
                                // Reached on success or once the retries are spent; the resolver's
                                // values overwrite the address fields and the same info object is
                                // delivered.
                                info.fullAddress = addressStr;
                                info.addressWithoutProvince = provinceAddress;
                                info.addressWithoutCity = cityAddress;
                                info.province = province;
                                info.city = city;
                                finalCallback.onLocationResult(info);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 开始定位
     */
    @Deprecated
    public void startSingleLocation() {
        AppLogger.log(TAG, "\u5f00\u59cb\u5355\u6b21\u5b9a\u4f4d");
        // A detected mock location ends the call here after a failure result has already been
        // delivered.
        if (tryMockLocation()) return;

        try {
            // Clears the last known location, uses one-shot mode with the SDK cache off and
            // selects NORMAL mode; SDK exceptions are printed and swallowed, so no callback hears
            // of them.
            if (null != locationClient) {
                MapHelper.getInstance().clearLastLocation();
                clientOption.setOnceLocation(true); // 允许单次定位
                clientOption.setLocationCacheEnable(false);
                locationClient.setLocationOption(clientOption); // 设置定位参数
                cacheMode = CacheMode.NORMAL;
                locationClient.startLocation(); // 启动定位
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始连续定位
     *
     * @param interval 时间间隔单位是ms
     */
    @Deprecated
    public void startContinuousLocation(long interval) {
        AppLogger.log(TAG, "\u5f00\u59cb\u6301\u7eed\u5b9a\u4f4d\uff0c\u95f4\u9694\u65f6\u95f4=" + interval);
        if (tryMockLocation()) return;

        try {
            if (null != locationClient) {
                MapHelper.getInstance().clearLastLocation();
                // Periodic mode with the SDK cache enabled and no age filter of its own.
                clientOption.setOnceLocation(false); // 不允许单次定位
                clientOption.setInterval(interval); // 设置间隔时间
                clientOption.setLocationCacheEnable(true);
                locationClient.setLocationOption(clientOption); // 设置定位参数
                cacheMode = CacheMode.NORMAL;
                locationClient.startLocation(); // 启动位置定位
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 尽量不使用缓存的连续定位
     *
     * @param interval 间隔时间
     * @param cacheTime 可接受的缓存时间范围
     * @param maxAge 超过该时长则直接接受定位结果, -1 表示不限
     */
    @Deprecated
    public void startLocationWithCache(long interval, long cacheTime, long maxAge) {
        AppLogger.log(TAG, "\u6700\u5927\u53ef\u80fd\u65e0\u7f13\u5b58\u7684\u6301\u7eed\u5b9a\u4f4d\uff0c\u95f4\u9694\u65f6\u95f4=" + interval
                + "; \u53ef\u63a5\u53d7\u7684\u7f13\u5b58\u65f6\u95f4\u8303\u56f4=" + cacheTime
                + "; \u6700\u5927\u8fd4\u56de\u5b9a\u4f4d\u7ed3\u679c\u7684\u65f6\u95f4=" + maxAge);
        if (tryMockLocation()) return;

        try {
            if (null != locationClient) {
                MapHelper.getInstance().clearLastLocation();
                clientOption.setOnceLocation(false); // 不允许单次定位
                clientOption.setInterval(interval); // 设置间隔时间
                // SDK cache off plus the local age filter; lastLocateTime starts at now, so the
                // first maxAge window counts from the start call.
                clientOption.setLocationCacheEnable(false);
                locationClient.setLocationOption(clientOption); // 设置定位参数
                cacheMode = CacheMode.NO_CACHE;
                cacheTimeMillis = cacheTime;
                maxResultAge = maxAge;
                lastLocateTime = System.currentTimeMillis();
                locationClient.startLocation(); // 启动位置定位
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束定位
     * 调用 AMapLocationClient.stopLocation() 停止定位过程
     */
    public void stopLocation() {
        // Unlike stopService, this keeps the client and its options, so a start method can reuse
        // it without a restart.
        AppLogger.log(TAG, "\u53d6\u6d88\u5b9a\u4f4d");
        if (null != locationClient) {
            locationClient.stopLocation();
        }
    }

    /**
     * Selects whether the listener applies isOutOfCacheRange to successful results no handler
     * claimed.
     */
    enum CacheMode {
        NORMAL,
        NO_CACHE
    }
}
