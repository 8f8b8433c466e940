/*
 * Turns a remote file reference into something playable and hands it either to a PlayerView or to
 * an external media app. resolveVideoUrl and resolveAudioUrl ask FileService for a FileInfo, then
 * post every view update to the given Activity's UI thread. For video of type 0, an M3u8CheckTask
 * reads the first line of the stream in the background, and its result code goes through
 * onUrlResolved, which launches an external player or shows a transcoding or error state. External
 * launching walks parallel package and activity tables and starts the first installed entry that
 * accepts an explicit intent; audio falls back to the video table when no audio app starts.
 */
package com.garsadex.pocket.cloud.activity.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.file.pojo.FileInfo;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.AsyncTaskHandle;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaOpener {

    /**
     * Receives the loading, error and playback callbacks; the nested M3u8CheckTask reads this
     * field directly through its presenter reference.
     */
    private PlayerView listener;

    /**
     * Static, so each constructor call replaces the tag for every instance, including the logging
     * inside the static M3u8CheckTask.
     */
    public static String logTag = "MediaResolver";

    /**
     * 视频播放器apk列表
     */
    public static final String videoActivities[] = {"com.android.gallery3d.app.MovieActivity",// 直接使用原生播放器打开视频
            "com.miui.videoplayer.VideoPlayerActivity",// 小米播放器
            "com.samsung.android.video.player.activity.MoviePlayer",// 三星播放器
            "com.sec.android.app.videoplayer.activity.MoviePlayer",// 三星播放器
            "com.huawei.hwvplayer.service.player.FullscreenActivity",// 华为播放器
            "com.android.MediaResolver.MovieViewPublicActivity",
            "com.android.VideoPlayer.MovieViewPublicActivity",
            "com.oppo.video.mycenter.MoviePlayerActivity",// OPPO播放器MoviePlayer
            "com.meizu.media.video.player.ui.VideoWindowActivity",// VideoWindowActivity
            "com.yulong.android.videoplayer.MovieView",// 酷派播放器MovieView
            "com.htc.video.VideoPlayerActivity",// HTCVideoPlayerActivity
            "com.android.videoplayer.PlayerActivity",
            "com.storm.smart.LogoActivity",// 暴风影音 LogoActivity
            "com.pplive.androidphone.ui.VideoPlayerFragmentActivity",// PPTV
            "com.tencent.research.drop.player.activity.PlayerActivity",
            "com.xfplay.play.gui.video.VideoPlayerActivity",
            "com.clov4r.android.nil.MainActivity",
            "com.mxtech.videoplayer.ActivityScreen$WebDelegate" ,// Mx播放器
            "com.kk.xx.player.VideoViewLocal",
            "com.kankan.player.core.PlayerActivity",// 快看影音
            "com.perfect.player.ui.player.VideoActivity"};// 完美影音

    /**
     * Paired with videoActivities by index: tryVideoApps uses entry i of both arrays, so both hold
     * 21 entries and any insertion or removal in one must be mirrored in the other.
     */
    public static final String videoPackages[] = {"com.android.gallery3d",
            "com.miui.video",
            "com.samsung.android.video",
            "com.sec.android.app.videoplayer", "com.huawei.hwvplayer",
            "com.android.MediaResolver",
            "com.android.VideoPlayer",
            "com.oppo.video",
            "com.meizu.media.video",
            "com.yulong.android.videoplayer",
            "com.htc.video",
            "com.letv.android.videoplayer",
            "com.storm.smart",
            "com.pplive.androidphone", "com.tencent.research.drop",
            "com.xfplay.play",
            "com.clov4r.android.nil", "com.mxtech.videoplayer.ad",
            "com.kk.xx.player", "com.kankan.player", "com.perfect.player"};

    public static final String audioActivities[] = {
            "com.miui.player.phone.ui.AudioPreview",// 小米音乐播放器
            "com.sec.android.app.music.common.activity.SoundPlayerActivity",// 三星音乐播放器
            "com.sec.android.mmapp.AudioPreview",
            "com.android.bbkmusic.ui.PlayActivity",
            "com.oppo.music.AuditionActivity",// OPPO播放器
            "com.meizu.media.music.EmptyActivity",// 魅族音乐播放器
            "com.htc.video.VideoPlayerActivity",// HTCVideoPlayerActivity
            "com.android.music.ui.AudioPreview",
            "com.cyanogenmod.eleven.ui.activities.preview.AudioPreviewActivity",
            "com.android.mediacenter.StreamStarter",// 华为音乐播放器
            "com.android.mediacenter.ui.player.oneshot.StreamStarter",// 华为音乐播放器2
            "com.samsung.musicplus.AudioPreview",// 三星
            "com.google.android.music.AudioPreview"}; // 谷歌
    /**
     * Paired with audioActivities by index, like the video tables, with 13 entries each; duplicate
     * package names are allowed, and each duplicate is checked again and tried with the activity
     * at its own index.
     */
    public static final String audioPackages[] = {"com.miui.player",// 小米音乐播放器
            "com.sec.android.app.music",// 三星音乐播放器
            "com.sec.android.mmapp",
            "com.android.bbkmusic",
            "com.oppo.music",// OPPO播放器
            "com.meizu.media.music",// 魅族音乐播放器
            "com.htc.video",// HTCVideoPlayerActivity
            "com.android.music",
            "com.cyanogenmod.eleven",
            "com.android.mediacenter",// 华为音乐播放器
            "com.android.mediacenter",// 华为音乐播放器2
            "com.sec.android.app.music",// 三星
            "com.google.android.music"}; // 谷歌

    /**
     * Stores the view and overwrites the shared static logTag.
     */
    public MediaOpener(PlayerView listener, String logTag) {
        this.listener = listener;
        this.logTag = logTag;
    }

    /**
     * 获取视频的URL
     * 
     * @param url
     *            视频文件的原始url
     */
    public void resolveVideoUrl(final String url, final Activity activity) {
        // The spinner shown here is hidden on each path that reaches the view: an error, a missing
        // FileInfo, direct playback, or later in M3u8CheckTask.onPostExecute.
        listener.showLoading();
        // View work inside this callback is posted through runOnUiThread rather than done
        // directly, because Android views may only be touched on the main thread.
        FileService.getFileUrl(url, 110, null, new DefaultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // A null or finishing Activity drops the result without touching the view, so the
                // loading indicator stays as it is.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (!result.isError) {
                    final CallbackResult<T> r = result;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileInfo info = null;
                            // Any payload that is not a FileInfo is treated the same as a missing
                            // one and ends in showError.
                            if (r.data != null && r.data instanceof FileInfo) {
                                info = (FileInfo) r.data;
                            }
                            if (info == null) {
                                listener.hideLoading();
                                listener.showError();
                                return;
                            }
                            // Type 0 results are checked by fetching info.url in the background,
                            // and loading stays visible until the task's onPostExecute. Any other
                            // type is played in the view, which is passed the url given to this
                            // method rather than info.url.
                            if (info.type == 0) {
                                // 检证m3u8文件是否成功
                                new M3u8CheckTask(MediaOpener.this).execute(info.url);
                            } else {
                                if (null != listener) {
                                    listener.hideLoading();
                                    listener.playUrl(url);
                                }
                            }
                        }
                    });
                } else {
                    final CallbackResult<T> r = result;
                    // A failed lookup is logged and reported through showError; no retry is
                    // attempted.
                    AppLogger.info(logTag, "get url failed: " + r.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listener) {
                                listener.hideLoading();
                                listener.showError();
                            }
                        }
                    });
                }
            }

        });
    }

    public void tryVideoApps(Intent intent, Context context) {
        boolean isCouldStart = false;
        PackageManager pm = context.getPackageManager();

        for (int i = 0; i < videoPackages.length; i++) {
            // Checking installation first means startMediaActivity, which also hides loading on
            // each attempt, is only tried for packages present on the device.
            if (MediaOpener.isPackageInstalled(context, videoPackages[i], pm)) {
                isCouldStart = startMediaActivity(videoPackages[i], videoActivities[i], intent, context);
                if (isCouldStart == true)
                    break;
            }
        }
        if (isCouldStart == false) {
            if ("video/*".equals(intent.getType())) {
                if (null != listener) {
                    listener.hideLoading();
                    listener.showNoVideoPlayer();
                }
            } else if ("audio/*".equals(intent.getType())) {
                if (null != listener) {
                    if (null != listener) {
                        listener.hideLoading();
                        listener.showNoAudioPlayer();
                    }
                }
            }

        }
    }

    /**
     * Returns true when the package manager knows the name. NameNotFoundException is the
     * not-installed case and is printed rather than thrown; flag 0 requests no extra package
     * details.
     */
    public static boolean isPackageInstalled(Context context, String packageName, PackageManager pm) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public void tryAudioApps(Intent intent, Context context) {
        boolean isCouldStart = false;
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < audioPackages.length; i++) {
            if (MediaOpener.isPackageInstalled(context, audioPackages[i], pm)) {
                isCouldStart = startMediaActivity(audioPackages[i], audioActivities[i], intent, context);
                if (isCouldStart == true) {
                    break;
                }
            }
        }
        if (isCouldStart == false) {
            tryVideoApps(intent, context);
        }
    }

    /**
     * Targets one explicit component and reports whether startActivity returned without throwing.
     * For example, with packageName "com.android.music" and componentName
     * "com.android.music.ui.AudioPreview", the intent is aimed at that activity; if it is absent,
     * ActivityNotFoundException is logged and false is returned so the caller moves on to the next
     * table entry.
     */
    public Boolean startMediaActivity(String packageName, String componentName, Intent intent, Context context) {
        Boolean succi = false;
        if (null != listener) {
            listener.hideLoading();
        }

        // beginShare is called before each attempt, whether or not the launch then succeeds.
        MoaApplication.getInstance().beginShare();
        AppLogger.info(logTag, "intent to resolveMedia:" + "packageName = " + packageName + ","
                + "componentName =  " + componentName + "," + "intent = " + intent.toString());
        // The caller's Intent object is changed in place, so each attempt in a loop overwrites the
        // class name set by the previous one.
        intent.setClassName(packageName, componentName);

        try {
            context.startActivity(intent);
            succi = true;
        } catch (ActivityNotFoundException anf) {
            AppLogger.info(logTag, "execption:" + anf);
        } catch (Exception e) {
            AppLogger.info(logTag, "execption:" + e);
        }

        return succi;

    }

    public void onUrlResolved(String url, int type) {
        switch (type) {
        case 0:
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            tryVideoApps(intent, listener.getContext());
            break;
        case 1:
        // Both "still transcoding" and "no file" are passed to showTranscoding rather than shown
        // as errors.
        case 2:
            listener.showTranscoding();
            break;
        case 3:
            listener.showError();
            break;
        default:
            break;
        }
    }

    /**
     * Follows the same flow as resolveVideoUrl with a different request value. Type 0 skips the
     * m3u8 check and hands info.url straight to an external audio app, while other types play the
     * original url in the view. An AUDIO_FILE_UNAVAILABLE error gets its own showAudioError, and
     * any other error shows the generic one.
     */
    public void resolveAudioUrl(final String url, final Activity activity) {
        listener.showLoading();
        FileService.getFileUrl(url, 101, null, new DefaultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (!result.isError) {
                    final CallbackResult<T> r = result;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String playUrl = "";
                            FileInfo info = null;
                            if (r.data != null && r.data instanceof FileInfo) {
                                info = (FileInfo) r.data;
                            }
                            // A missing FileInfo or an empty url ends here with showError before
                            // any launch is attempted.
                            if (info != null && !TextUtils.isEmpty(info.url)) {
                                playUrl = info.url;
                            } else {
                                listener.hideLoading();
                                listener.showError();
                                return;
                            }
                            if (TextUtils.isEmpty(playUrl)) {
                                AppLogger.info(logTag, "url == null");
                                listener.hideLoading();
                                listener.showError();
                                return;
                            }
                            if (info.type == 0) {
                                // PLAY WITH APP
                                Uri uri = Uri.parse(playUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "audio/*");
                                // If no audio or video app is installed, no launch is attempted
                                // and tryVideoApps hides loading itself before showing
                                // showNoAudioPlayer; otherwise startMediaActivity hides loading on
                                // each attempt.
                                tryAudioApps(intent, activity);
                            } else {
                                if (null != listener) {
                                    listener.hideLoading();
                                    listener.playUrl(url);
                                }
                            }
                        }
                    });
                } else {
                    final CallbackResult<T> r = result;
                    if (r.errorCode == ErrorCodes.AUDIO_FILE_UNAVAILABLE) {
                        AppLogger.info(logTag, "get audio`s file failed:" + r);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.hideLoading();
                                listener.showAudioError();
                            }
                        });
                    } else {
                        AppLogger.info(logTag, "get audio`s file failed:" + r.toString());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.hideLoading();
                                listener.showError();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Callbacks the opener drives; getContext supplies the Context used to launch external players
     * from onUrlResolved.
     */
    public static interface PlayerView {
        void showLoading();

        void showTranscoding();

        void playUrl(String url);

        void hideLoading();

        void showError();

        Context getContext();

        void showNoVideoPlayer();

        void showNoAudioPlayer();

        void showAudioError();
    }

    /**
     * 检查m3u8文件：0 已生成，1 转码中，2 地址为空或文件不存在，3 网络异常
     */
    public static class M3u8CheckTask extends AsyncTaskHandle<String, Integer, Integer> {

        private MediaOpener presenter;

        /**
         * Kept from doInBackground so onPostExecute can pass the checked URL on to onUrlResolved;
         * this is info.url, not the url given to resolveVideoUrl.
         */
        private String url = "";

        public M3u8CheckTask(MediaOpener presenter) {
            this.presenter = presenter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Opens the URL and reads only the first line to classify it. A body starting with
         * "#EXTM3U" gives 0, and a body whose first line is anything else gives 1. An empty URL,
         * an empty body, or a FileNotFoundException, which HttpURLConnection throws for a
         * not-found response, gives 2. A malformed URL or any other IOException falls through to
         * 3.
         */
        @Override
        protected Integer doInBackground(String... params) {
            url = params[0];
            if (TextUtils.isEmpty(url)) {
                return 2;
            }
            BufferedReader br = null;
            HttpURLConnection connection = null;
            try {
                URL m3u8url = new URL(url);
                connection = (HttpURLConnection) m3u8url.openConnection();
                InputStream is = connection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer buffer = new StringBuffer();
                String line = br.readLine();
                if (null == line) {
                    return 2;
                }
                if (line.startsWith("#EXTM3U")) {// 已是m3u8文件
                    return 0;
                }
                AppLogger.info(logTag, "视频文件正在转码中");
                return 1;
            } catch (MalformedURLException e) {
                AppLogger.error("exception", e);
                e.printStackTrace();
            } catch (FileNotFoundException fne) {
                AppLogger.error("exception", fne);
                AppLogger.info(logTag, "FileNotFoundException:获取不到视频的m3u8文件");
                fne.printStackTrace();
                return 2;
            } catch (IOException e) {
                AppLogger.error("exception", e);
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        AppLogger.error("exception", e);
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            AppLogger.info(logTag, "NET_EXECPTION：视频播放，出现异常");
            return 3;
        }

        /**
         * Hides the loading indicator kept since resolveVideoUrl, then hands the code to
         * onUrlResolved, which either launches a player or shows a transcoding or error state.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            presenter.listener.hideLoading();
            if (null != presenter) {
                presenter.onUrlResolved(url, result);
            }
        }
    }
}
