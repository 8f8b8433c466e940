/*
 * Manages marker files for push keep-alive and exit in a "watchfile" directory under the app data
 * directory, next to the path of the "pocketdog" daemon. The static initializer derives every path
 * once and loads the native PocketDog library. markPushAlive creates push.watch, and
 * markExitRequested creates exitpush.watch and removes push.watch. prepareDaemon removes a
 * leftover exit marker, and checkAppVersion removes push.watch after the app version changes.
 */
package com.garsadex.pocket.appservice;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

import java.io.File;
import java.io.IOException;

/**
 * 看门狗管理类
 * <p/>
 */

public class Watchdog {

    // app的独有数据目录，如：/data/data/com.garsadex.pocket
    private static final String appDataDir;
    // 应用守护进程的二进制文件路径
    public static final String daemonPath;

    // 监视文件所在目录
    private static final String watchDir;
    // 推送保活的监视文件
    private static final String pushWatchFile;
    // 退出标志的监视文件
    private static final String exitWatchFile;

    // libpocketwatchdog.so的源位置
    private static final String watchdogLibPath;

    public void initialize() {
    }

    static {
        // All paths derive from the app's data directory, e.g.
        // /data/data/<package>/watchfile/push.watch on a device. They are computed on first class
        // load, so MoaApplication must already exist.
        appDataDir = MoaApplication.getInstance().getApplicationInfo().dataDir;
        watchDir = appDataDir + "/watchfile";
        pushWatchFile = watchDir + "/push.watch";
        exitWatchFile = watchDir + "/exitpush.watch";
        watchdogLibPath = appDataDir + "/lib/libpocketwatchdog.so";
        daemonPath = appDataDir + "/pocketdog";

        // 加载PocketDog库
        try {
            // Catching Throwable keeps an UnsatisfiedLinkError from failing class initialization,
            // which would otherwise make every later use of Watchdog throw.
            System.loadLibrary("PocketDog");
        } catch (Throwable e) {
            e.printStackTrace();
            AppLogger.log("load library fail!", e);
        }
    }

    public static void prepareDaemon() {
        // 初始化的时候尝试删除退出过的标志文件
        File exitFilePocket = new File(exitWatchFile);
        // Removes an exit marker left behind by an earlier markExitRequested.
        if (exitFilePocket.exists()) {
            exitFilePocket.delete();
        }

        String libPath = watchdogLibPath;
        String daemonFile = daemonPath;
        String cmdChmod = "chmod 777 " + daemonFile;
        String cmdCopy = "dd if=" + libPath + " of=" + daemonFile;

        Watchdog watchdog = new Watchdog();
        watchdog.initialize();

    }

    /**
     * 通知pocketdog进程真正的退出了，无需进程再拉起了。
     */
    public static void markExitRequested() {
        File exitFilePocket = new File(exitWatchFile);
        if (!exitFilePocket.exists()) {
            try {
                File dir = new File(watchDir);
                if (!dir.exists()) {
                    // mkdir creates only the last directory level, so appDataDir itself must
                    // already exist.
                    dir.mkdir();
                }
                exitFilePocket.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.log("create exit file error", e);
                // If the exit marker cannot be created, push.watch is not deleted either.
                return;
            }
        }
        File lock = new File(pushWatchFile);
        if (lock.exists()) {
            lock.delete();
        }
    }

    /**
     * 创建推送保活的监视文件（不存在时）
     */
    public static void markPushAlive() {
        File lock = new File(pushWatchFile);
        // Does nothing when the file already exists, and an IOException is only logged.
        if (!lock.exists()) {
            try {
                File dir = new File(watchDir);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                lock.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.log("create trylock file error", e);
            }
        }
    }

    /**
     * 判断版本是否发生改变
     * 如果发生改变，删除PUSH监听的文件，更新本地存储的版本信息
     */
    public static void checkAppVersion() {
        PackageManager pm = MoaApplication.getInstance().getPackageManager();
        if (pm == null) {
            AppLogger.log("core_service", "checkUpdate: packageManager is null");
            return;
        }

        try {
            PackageInfo info = pm.getPackageInfo(MoaApplication.getInstance().getPackageName(), 0);

            // Example: versionName "2.1" and versionCode 30 give "2.130".
            String versionCode = info.versionName + info.versionCode;
            String localVersionCode = MoaApplication.getInstance().getPreferences().getString("local_app_version");
            // An empty saved value, as before anything was stored, also counts as a change.
            if (TextUtils.isEmpty(localVersionCode) || !versionCode.equals(localVersionCode)) {
                AppLogger.log("core_service", "localVersionName: " + localVersionCode + "; currentVersionName: "
                        + versionCode + ", version change, delete push file");

                MoaApplication.getInstance().getPreferences().saveString("local_app_version", versionCode);
                File lock = new File(Watchdog.pushWatchFile);
                if (lock.exists()) {
                    lock.delete();
                }
            }
        } catch (Exception ex) {
            // Failures here, such as NameNotFoundException from getPackageInfo, are only printed.
            ex.printStackTrace();
        }
    }
}
