/*
 * Static helpers over Android system services for this app's own process: screen size and density,
 * foreground and background state and the top task, manifest metadata and version strings, network
 * and SIM-operator labels, transition animations, camera capture, and a version comparison built
 * on packVersion. Most methods take a Context and query a service on each call. getDensityScale,
 * getDisplayDensity and getBuildVersion use MoaApplication.getInstance() instead, so the
 * application instance must exist before they run. The shared state is the public clientDevType
 * and skipHuaweiCheck fields and a synchronized list of activities kept by addActivity and
 * removeActivity.
 */
package com.garsadex.pocket.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ClientDevType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidUtils {
	/**
	 * When true, isBackgroundForHuawei returns false without calling HuaweiDetector.
	 */
	public static boolean skipHuaweiCheck = false;//跳过华为系统判断

	/**
	 * Device type read by getClientDevTypeOrdinal; it is public and mutable, so callers can
	 * replace it at runtime.
	 */
	public static PB_ClientDevType clientDevType = PB_ClientDevType.PBCDT_ANDROID;
	public static int getClientDevTypeOrdinal()
	{
		// Returns the enum's declaration position, so reordering the PB_ClientDevType constants
		// changes the value returned.
		return clientDevType.ordinal();
	}
	/**
	 * @return x : width; y: height
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A null window service yields an empty Point (0,0) rather than an exception.
		if(wm == null){
			return new Point();
		}else{
			Display display = wm.getDefaultDisplay();
			Point outPoint = new Point();
			try{
				display.getSize(outPoint);
			}catch(NoSuchMethodError e){
				outPoint.x = display.getWidth();
				outPoint.y = display.getHeight();
			}
			return outPoint;
		}
	}
	
	/**
	 * 屏幕密度大于2时，返回 1 + (密度 - 2) 作为缩放比例，否则返回1。
	 * @return
	 */
	public static float getDensityScale() {
	    float ret = 1.0f;
	    
	    Resources res = MoaApplication.getInstance().getResources();
	    if(res != null) {
	        DisplayMetrics metrics = res.getDisplayMetrics();
	        // Only densities above 2 are scaled, e.g. density 3.0 gives 1 + (3 - 2) = 2.0 and
	        // 2.625 gives 1.625, while 1.5 stays 1.0.
	        if(metrics.density > 2) {
	            ret = 1.0f + (metrics.density - 2);
	        }
	    }
	    
	    return ret;
	}
	/**
	 * 判断应用程序是否在后台
	 * 
	 * @return
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			// Stops at the first process whose name equals the package name, so later entries with
			// the same name are never examined; only IMPORTANCE_BACKGROUND counts as background,
			// and any other importance returns false.
			for (RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess != null&&appProcess.processName.equals(context.getPackageName())) {
					if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
						AppLogger.log("AndroidUtils","应用在后台:"+ appProcess.processName);
						return true;
					} else {
						AppLogger.log("AndroidUtils", "应用在前台:"+ appProcess.processName + appProcess.importance);
						return false;
					}
				}
			}
		}
		//未找到本应用进程时返回false
		return false;
	}
	
	/**
	 * 本应用进程的重要性为前台或可见时返回false,如获取进程失败则返回true
	 * 
	 * @param context
	 * @return
	 */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        boolean ret = true;
        // Unlike isAppInBackground, the loop does not stop at a match, so the last matching entry
        // decides; with no match or a null list, the initial true is returned.
        if (appProcesses != null) {
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess != null && appProcess.processName.equals(context.getPackageName())) {
                    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
                            || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        ret = false;
                        Log.i(String.format("Background App:"), appProcess.processName);
                    } else {
                        Log.i(String.format("Foreground App:"), appProcess.processName);
                    }
                }
            }
        }
        return ret;
    }

   	/**
   	 * 
   	 * 顶部任务是否属于其他应用
   	 * 
   	 * @param context
   	 * @return
   	 */
       @SuppressWarnings("deprecation")
       public static boolean isOtherAppOnTop(Context context) {
           ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
           boolean ret = false;
           if (activityManager != null) {
               try {
                   // getRunningTasks(1) asks for just the top task; a SecurityException is logged
                   // and leaves the result false.
                   List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
                   // True only when a top task exists and its top activity belongs to another
                   // package; an empty or null list gives false.
                   if (taskInfos != null && !taskInfos.isEmpty() &&  taskInfos.get(0) != null
                           && !taskInfos.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                       // 不是在前台
                   	ret=true;
                   }
               } catch (SecurityException e) {
            	   AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
               }
           }
           return ret;
       }
    public static String getTopActivityClassName(Context context)
    {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No SecurityException handling here, unlike isOtherAppOnTop; null is returned when no
        // task info is available.
        List<RunningTaskInfo> taskInfos  = mActivityManager.getRunningTasks(1);
        String activityName = null;
        if (taskInfos != null && !taskInfos.isEmpty()  && taskInfos.get(0) != null) {
        	activityName = taskInfos.get(0).topActivity.getClassName();
		}
        return activityName;
    }
	public static String getMetaDataString(Context context,String key){
		String value = null;
		if(context == null || key == null){
			return null;
		}
		try {
			// Reads the manifest meta-data of this package; null comes back for a null argument, a
			// missing key, a non-string value or a failed lookup.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai != null ? ai.metaData : null;
			value = bundle != null ? bundle.getString(key) : null;
		} catch (NameNotFoundException e) {
			AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
		}
		return value;
	}
	
	public static String getVersionName(Context context)
    {
        if (null == context)
        {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        String version = null;
        try
        {
            // Flag 0 requests no extra package sections, which is enough for versionName; both
            // NameNotFoundException and other runtime failures are logged and yield null.
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null)
            {
                version = packInfo.versionName;
            }
        }
        catch (NameNotFoundException e)
        {
        	AppLogger.log("getPackageInfo", Log.getStackTraceString(e));
        }
        catch (RuntimeException e)
        {
            AppLogger.log("getPackageInfo", Log.getStackTraceString(e));
        }

        return version;
    }
	
	public static String getAppCode() {
		// Fixed value, independent of context or package data.
		return "88374";
	}
	/**
	 * 检测是否激活了“不保留后台活动”选项。
	 * @param context
	 * @return
	 */
	public static boolean isAlwaysFinishActivities(Context context) {
		boolean ret = false;
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// 在 Android 4.2 之前是没有“不保留后台活动”选项。
			ret = false;
		}else {
    		// 判断“不保留后台活动”
    	    int alwaysFinishActivities = Settings.Global.getInt(context.getContentResolver(),
    	    		Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
    	    
    	    // The setting defaults to 0 when absent, so only a stored 1 counts as enabled.
    	    ret = alwaysFinishActivities == 1;
		}
		
		return ret;
	}
	public static ComponentName getTopActivityComponent(Context context){
	    ComponentName componentName = null;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Any exception from the lookup, including SecurityException or an index error, is logged
	    // and leaves the result null.
	    try {
	        List<RunningTaskInfo> taskInfos  = mActivityManager.getRunningTasks(1);
	        if (taskInfos != null && taskInfos.get(0) != null) {
                componentName = taskInfos.get(0).topActivity;
            }
        } catch (Exception e) {
            AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
        }
	    return componentName;
	}
	
	public static String getNetworkType(Context context) {
		String type = "";
		// A null context gives an empty string; every other path returns a label taken from string
		// resources.
		if(context == null)
			return type;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();

		if(info != null && info.isConnected()) {
			int networkType = info.getType();
			int networkSubType = info.getSubtype();

			// Wi-Fi is detected by type; every other connected network is classified by subtype
			// alone, GPRS or EDGE as 2G and any other subtype as 3G, prefixed with the SIM
			// operator label.
			if(networkType == ConnectivityManager.TYPE_WIFI) {
				type = context.getString(R.string.wifi_net);
			} else if(networkSubType == TelephonyManager.NETWORK_TYPE_GPRS || networkSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
				type = getSimOperatorName(context) + "2G";
			} else {
				type = getSimOperatorName(context) + "3G";
			}
		} else {
			type = context.getString(R.string.no_net);
		}
		return type;
	}
	
	private static String getSimOperatorName(Context context) {
		TelephonyManager tem = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String type = "";
		// Only the listed operator codes map to a label; any other code, or null, yields an empty
		// string, so getNetworkType then returns just "2G" or "3G".
		String sim = tem.getSimOperator(); 
		if(sim == null)
			return type;
		if (sim.equals("46000") || sim.equals("46002")) {
			type = context.getString(R.string.mobile_net);
		} else if (sim.equals("46001")) {
			type = context.getString(R.string.unicom_net);
		} else if (sim.equals("46003")) {
			type = context.getString(R.string.telecom_net);
		}
		return type;
	}
	
	/** 应用进入动画 */
	public static void applyEnterAnimation(Activity activity) {
	    // overridePendingTransition takes effect only when called right after startActivity or
	    // finish, so callers must invoke this at that point.
	    if(activity != null) {
	        activity.overridePendingTransition(R.anim.scale_enter, R.anim.scale_enter_nochange);
	    }
	}
	
	/**
	 * Same transition as the Activity overload; both do nothing for null.
	 */
	public static void applyEnterAnimation(FragmentActivity activity) {
		if(activity != null) {
			activity.overridePendingTransition(R.anim.scale_enter, R.anim.scale_enter_nochange);
		}
	}
	
	public static void applyExitAnimation(Activity activity) {
	    if(activity != null) {
	        // Reverse pairing of applyEnterAnimation: the incoming screen stays still while the
	        // outgoing one plays scale_exit.
	        activity.overridePendingTransition(R.anim.scale_enter_nochange, R.anim.scale_exit);
	    }
	}
	
	public static void applyExitAnimation(FragmentActivity activity) {
	    if(activity != null) {
	        activity.overridePendingTransition(R.anim.scale_enter_nochange, R.anim.scale_exit);
	    }
	}

	public static void applyImageOutAnimation(Activity activity) {
	    if(activity != null) {
	        // 0 gives the incoming activity no animation; only the outgoing one plays image_out.
	        activity.overridePendingTransition(0, R.anim.image_out);
	    }
	}
	
	public static boolean isGpsEnabled(Context context) {
		boolean isGpsEnabled = false;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A SecurityException is swallowed and reported as disabled.
			isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
		}
		
		return isGpsEnabled;
	}
    /**
     * Packs three version parts into one long, with a and b masked to 16 bits at bits 48 and 32
     * and c OR-ed in unmasked, e.g. (1,2,3) gives 0x0001000200000003.
     */
    public static long packVersion(long a, long b, long c) {
        long packed = 0;
        packed |= (a << 48) & 0xffff000000000000l;
        packed |= (b << 32) & 0x0000ffff00000000l;
        packed |= (c << 0) & 0xffffffffffffffffl;
        return packed;
    }
    /**
     * 比较版本号versionB是否高于versionA
     * 
     * @param versionA
     * @param versionB
     * @return true: B版本号高于A,否则返回false
     */
    public static boolean isNewerVersion(String versionA, String versionB) {
        
        boolean result = false;
        if (TextUtils.isEmpty(versionA) || TextUtils.isEmpty(versionB)) {
            return result;
        }
        
        String[] vSplitA = versionA.split("\\.");
        String[] vSplitB = versionB.split("\\.");
        
        if (vSplitA.length != 3 || vSplitB.length != 3) {
            return result;
        }
        try {
            // Subtracts packed values, e.g. A "1.2.3" and B "1.3.0" give 0x0001000300000000 -
            // 0x0001000200000003 > 0, so true; equal versions give 0 and false, and a non-numeric
            // part throws NumberFormatException, which is caught and leaves false.
            result = (packVersion(Long.parseLong(vSplitB[0]),
                    Long.parseLong(vSplitB[1]),
                    Long.parseLong(vSplitB[2]))
                    - packVersion(Long.parseLong(vSplitA[0]),
                            Long.parseLong(vSplitA[1]),
                            Long.parseLong(vSplitA[2])) > 0l);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
	
	//获取android_natgas 自身版本号
	public static String getVersionNameOrEmpty(Context context)
	{
		String name = "";
		try
		{
			// Any exception, including one from a null context, is caught and yields an empty
			// string, as does a null or empty versionName.
			name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if(name == null || name.length() <= 0){
				return "";
			}
			
		} catch (Exception e)
		{
			name = "";
			AppLogger.log("VersionInfo", "Exception:" + e.toString());
		}
		return name;
	}
    
    public static void runOnUiThread(final Activity target, final Runnable runnable) {
        // Does nothing for a null runnable, a null activity, or an activity that is already
        // finishing.
        if (runnable == null || target == null || target.isFinishing()) {
            return;
        }
        Looper lp = target.getMainLooper();
        // On the main thread the runnable runs inline on the caller's stack; otherwise it is
        // posted to the main looper and runs later, after isFinishing was checked, so the activity
        // may have finished by then.
        if (Thread.currentThread().getId() == lp.getThread().getId()) {
            runnable.run();
        } else {
            Handler h = new Handler(lp);
            h.post(runnable);
        }
    }
    
    public static float getDisplayDensity() {
        DisplayMetrics metrics = MoaApplication.getInstance().getResources().getDisplayMetrics();
        // Falls back to 1 when metrics are null or density is not positive, so callers never get a
        // zero factor.
        float density = 0;
        if (metrics != null) {
            density = metrics.density;
        } else {
            density = 1;
        }

        if (density <= 0) {
            density = 1;
        }

        return density;
    }
    
    public static String getChannelFromApk(Context context)
    {
        String channel = "";
        if (context == null) {
            return channel;
        }

        ApplicationInfo ai = context.getApplicationInfo();
        if (ai == null) {
            return channel;
        }

        String appSourcePath = ai.sourceDir;
        if (TextUtils.isEmpty(appSourcePath)) {
            return channel;
        }

        ZipFile zf = null;
        try {
            // Opens the installed APK itself as a zip and looks for an entry whose name contains
            // META-INF/channel_; the channel is that name with the prefix removed, e.g.
            // META-INF/channel_abc gives abc.
            zf = new ZipFile(appSourcePath);
            Enumeration<?> entries = zf.entries();// 遍历，获取渠道号
            if (entries == null) {
                return "";
            }
            while (entries.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry == null) {
                    continue;
                }

                String entryName = entry.getName();
                String rePrefix = "META-INF/channel_";
                if (entryName != null && entryName.contains(rePrefix)) {
                    channel = entryName.replace(rePrefix, "");
                    break;
                }
            }

        } catch (IOException e) {
            AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
        } finally {
             if (zf != null) {
                 try {
                    zf.close();
                } catch (IOException e) {
                    AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
                }
            }
        }
        // An empty channel, from no matching entry, an IO failure or an entry named just the
        // prefix, falls back to the fixed default; the earlier early returns give an empty string
        // instead, and the finally block still closes the zip on that path.
        return (channel == null || channel.length() <= 0) ? "kd77" : channel;
    }
        
    public static long getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        
        // maxMemory - totalMemory is heap the VM can still grow into, and freeMemory is unused
        // space in the current heap, e.g. max 256 MB, total 100 MB, free 20 MB gives 176 MB.
        long freeMemory = rt.maxMemory() - rt.totalMemory();
        long vmFree = rt.freeMemory();
        
        return freeMemory + vmFree;
    }
    
    public static String getLauncherActivityName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.setPackage(context.getPackageName());
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Resolves this package's MAIN/LAUNCHER activity among default-category matches first,
        // then retries with no flags; the result is the fully qualified activity class name.
        ResolveInfo info = packageManager.resolveActivity(resolveIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if(info == null) {
            info = packageManager.resolveActivity(resolveIntent, 0);
        }
        return info.activityInfo.name;
    }
    
    public static boolean isBackgroundForHuawei() {
        boolean isBackground = false;
        
        // The result comes only from HuaweiDetector.isHuawei(); no process state is inspected
        // here, and both outcomes are logged.
        if(!skipHuaweiCheck) {
            isBackground = HuaweiDetector.isHuawei();
            if(isBackground) {
                AppLogger.log("AndroidUtils", "[isBackgroundForHuawei]识别为华为后台");
            }else {
                AppLogger.log("AndroidUtils", "[isBackgroundForHuawei]特殊判断已识别为后台，非华为系统，这里需要注意!!!");
            }
        }
        
        return isBackground;
    }
    
    public static boolean isPackageInstalled(Context context,String packageName){

          PackageManager packageManager = context.getPackageManager();
          List<PackageInfo> packages = packageManager.getInstalledPackages(0);
          boolean isExist=false;
          // Scans the full installed-package list and matches names ignoring case.
          for(int i=0; i<packages.size();i++){
              if (packages.get(i).packageName.equalsIgnoreCase(packageName)) {
                  isExist=true;
                  break;
              }
          }
          return isExist;
    }
    public static String getInstalledPackageVersion(Context context, String packageName){

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        String version = null;
        // Same case-insensitive scan as isPackageInstalled; returns the first match's versionName,
        // or null when nothing matches.
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equalsIgnoreCase(packageName)) {
                version = packages.get(i).versionName;
                break;
            }
        }
        return version;
    }

    /** 打开着的需要登记的界面（addActivity 登记，removeActivity 注销） */
    private static final List<Activity> openActivities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        // Locking the list lets activities register from any thread; the contains check keeps each
        // activity listed at most once, so a single removeActivity fully unregisters it.
        synchronized (openActivities) {
            if (!openActivities.contains(activity)) {
                openActivities.add(activity);
            }
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (openActivities) {
            // Removing an activity that was never added leaves the list unchanged.
            openActivities.remove(activity);
        }
    }

    /** 安装包的版本号（versionCode），取不到时为空串 */
    public static String getBuildVersion() {
        Context context = MoaApplication.getInstance();
        try {
            // Reads through the application instance, so no activity context is needed;
            // versionCode is returned as decimal text.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            AppLogger.log("AndroidUtils", Log.getStackTraceString(e));
            return "";
        }
    }

    /**
     * 打开相机拍照，照片存到返回的文件，结果回到 activity 的 onActivityResult(requestCode)。
     * inCache 为 true 时存在应用缓存目录，否则存在图片目录。没有相机应用或建不了目录时返回 null。
     */
    public static File openCamera(Activity activity, int requestCode, boolean inCache) {
        // The cache branch uses a camera subfolder of the external cache; the other branch uses
        // the fixed images path from StoragePaths.
        File dir = inCache ? new File(activity.getExternalCacheDir(), "camera") : new File(com.garsadex.pocket.constants.StoragePaths.IMAGES_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.log("AndroidUtils", "cannot create " + dir);
            return null;
        }
        // The timestamped name gives each call a new file; it is not created here, since the
        // camera app writes it.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When no camera handler exists, the directory may already have been created, but no
        // activity is started.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            AppLogger.log("AndroidUtils", "no camera app");
            return null;
        }
        activity.startActivityForResult(intent, requestCode);
        // The photo appears at this path only after a successful capture; if the user cancels, the
        // file may not exist.
        return file;
    }

    /**
     * 关闭 activity（为 null 或已在关闭时不做任何事）。
     */
    public static void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
