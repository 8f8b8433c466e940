/*
 * Base activity for web app screens: it owns the image loaders and the location manager, forwards
 * pause and resume to the web view, and turns results from native screens back into answers for
 * page scripts. A script-triggered feature records itself with setTempCallback (caller type, host,
 * FetchBaseCaller and optional data). When the launched screen returns, onActivityResult matches
 * the request code and caller type and passes the converted value to fetchCaller.onResult with the
 * stored host. Only one pending request is held, so each setTempCallback replaces the previous
 * one.
 */
package com.garsadex.pocket.webapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.garsadex.natgas.R;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.location.AMapLocationManager;
import com.garsadex.pocket.photo.PhotoPocket;
import com.garsadex.pocket.photo.PhotoStudio;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.ImageCacheManager;
import com.garsadex.pocket.webapp.caller.CallerType;
import com.garsadex.pocket.webapp.caller.FetchBaseCaller;
import com.garsadex.pocket.webapp.caller.MapCaller;
import com.garsadex.pocket.webapp.caller.VoiceCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LightAppBaseActivity extends BaseFragmentActivity {
    /**
     * 缩略图加载器
     */
    private ImageLoader thumbImageLoader;
    /**
     * 原图加载器
     */
    private ImageLoader normalImageLoader;

    private AMapLocationManager locationManager;


    protected LightAppWebView webView;
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathCallbackLollipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader built with true serves full images and the one built with false serves
        // thumbnails, as returned by the two getters below.
        normalImageLoader = new ImageLoaderBuilder(this, true).build();
        thumbImageLoader = new ImageLoaderBuilder(this, false).build();

        locationManager = AMapLocationManager.getInstance(this);

        // In LightAppActivity and WebAppTestActivity the view is inflated after this method
        // returns, so webView is still null here and those classes remove the interface
        // themselves.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        syncWhiteList();
    }

    private Executor executor;

    private void syncWhiteList() {
        // A fresh single-thread executor runs one sync task; calling shutdown right after
        // submission lets that task finish and then ends the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        executor = service;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppCenterService.syncH5WhiteList();//同步H5白名单
            }
        });
        service.shutdown();
    }

    @TargetApi(11)
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // WebView.onPause and onResume exist from API 11 on; any exception is printed and
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(11)
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // 通用方法 域
    // ///////////////////////////////////////////////////////////////////////////////////
    /**
     * 获得图片加载器
     */

    public ImageLoader getNormalImageLoader() {
        return normalImageLoader;
    }

    /**
     * 获得图片加载缩略图加载器
     */
    public ImageLoader getThumbImageLoader() {
        return thumbImageLoader;
    }

    public AMapLocationManager getLocationManager() {
        return locationManager;
    }


    /**
     * Pending request state, set by setTempCallback and read by onNewIntent and onActivityResult;
     * nothing shown here clears it after a result is delivered.
     */
    private CallerType callerType;
    private CallerHost pendingCallback;
    private Object callerData;
    private FetchBaseCaller fetchCaller;

    /**
     * Leaves callerData unchanged, so data from an earlier four-argument call stays attached.
     */
    public void setTempCallback(CallerType type, CallerHost callerHost, FetchBaseCaller fetchCaller) {
        this.callerType = type;
        this.pendingCallback = callerHost;
        this.fetchCaller = fetchCaller;
    }

    public void setTempCallback(CallerType type, CallerHost callerHost, FetchBaseCaller fetchCaller, Object callerData) {
        this.callerType = type;
        this.pendingCallback = callerHost;
        this.fetchCaller = fetchCaller;
        this.callerData = callerData;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A person-selection request is answered on a new intent rather than an activity result,
        // with null as its value.
        if (pendingCallback != null && callerType == CallerType.SELECT_PERSON) {
            fetchCaller.onResult(null, pendingCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shared image cache is cleared whenever this activity stops.
        ImageCacheManager.getInstance().clearCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location manager obtained in onCreate.
        locationManager.stopService();
    }

    @Override
    public void finish() {
        super.finish();
        // After finishing, the page is replaced with a blank one before garbage collection is
        // requested.
        webView.loadUrl("about:blank");
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Each branch acts only when the stored caller type matches its request code, and most
        // also require RESULT_OK; any other result leaves the pending request without an answer.
        switch (requestCode) {
            case 8486:
                // Location arrives as "longitude,latitude[,address]": "120.1,30.2,Gate" gives
                // longitude 120.1, latitude 30.2 and address "Gate". With fewer than two parts,
                // coordinates and address stay unset; pieces after the third are dropped.
                if (callerType == CallerType.SHOW_MAP && resultCode == RESULT_OK) {
                    MapCaller.MapResult mapResult = new MapCaller.MapResult();
                    String location = data.getStringExtra("location");
                    String[] lonAndlat = location.split(",");
                    if (lonAndlat.length >= 2) {
                        mapResult.longitude = Double.valueOf(lonAndlat[0]);
                        mapResult.latitude = Double.valueOf(lonAndlat[1]);
                        if (lonAndlat.length >= 3) {
                            mapResult.address = lonAndlat[2];
                        } else {
                            mapResult.address = "";
                        }
                    }
                    mapResult.city = data.getStringExtra("city");
                    mapResult.province = data.getStringExtra("province");
                    fetchCaller.onResult(mapResult, pendingCallback);
                }
                break;
            case 8485:
                if (callerType == CallerType.BAR_CODE_SCAN && resultCode == RESULT_OK) {
                    String code = data.getStringExtra("key_code");
                    fetchCaller.onResult(code, pendingCallback);
                }
                break;
            case 8483:
                // callerData must be the ArrayList of paths originally shown; paths the viewer
                // reports deleted are removed from it in place, and that same list is returned, so
                // a missing delete extra removes nothing.
                if (callerType == CallerType.SHOW_PHOTO && resultCode == RESULT_OK) {
                    List<String> deletePics = data.getStringArrayListExtra("delete_image");
                    if (deletePics == null) {
                        deletePics = new ArrayList<>();
                    }
                    ArrayList<String> result = (ArrayList<String>) callerData;
                    result.removeAll(deletePics);
                    fetchCaller.onResult(result, pendingCallback);
                }
                break;
            case 8481:
                if (fetchCaller != null
                        && callerType == CallerType.TAKE_PHOTO
                        && callerData instanceof PhotoStudio
                        && resultCode == RESULT_OK
                        ) {
                    // Processing runs off the UI thread; if no picture comes out, a toast is shown
                    // and the script gets no answer, otherwise only the first picture's file key
                    // is returned.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PhotoStudio studio = (PhotoStudio) callerData;
                            PhotoPocket pocket = new PhotoPocket();
                            studio.handleResult(data, pocket, null);
                            if (!CollectionUtils.isNotEmpty(pocket.pictures)) {
                                showToastRes(R.string.memory_low_clean_and_retry);
                                return;
                            }
                            List<String> fileSet = new ArrayList<>();
                            String fileKey = pocket.pictures.get(0).getFileKey();
                            fileSet.add(fileKey);
                            fetchCaller.onResult(fileSet, pendingCallback);
                        }
                    }, "t_take_photo_compress");
                    t.start();
                }
                break;
            case 8482:
                if (fetchCaller != null
                        && callerType == CallerType.SELECT_PHOTO
                        && resultCode == RESULT_OK) {

                    final List<String> selectedPaths = data.getStringArrayListExtra("extra_output_photo_path_selected");
                    boolean hasError = false;
                    // Every selected path must exist as a file; an empty list or any missing file
                    // shows an error and sends no answer at all.
                    if (CollectionUtils.isNotEmpty(selectedPaths)) {
                        for (String path : selectedPaths) {
                            File file = new File(path);
                            if (!file.exists()) {
                                hasError = true;
                            }
                        }
                    } else {
                        hasError = true;
                    }
                    if (hasError) {
                        showToastRes(R.string.pick_pic_err);
                        System.gc();
                        return;
                    }
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> fileSet = new ArrayList<>();
                            for (String path : selectedPaths) {
                                // Each image is compressed into the cache; a failed one is skipped
                                // with a toast, so the answer lists only the successful file keys,
                                // possibly none.
                                BitmapUtils.CompResult result = BitmapUtils.standarCompressToCache(path);
                                if (result == null) {
                                    showToastRes(R.string.error_picture_too_large);
                                    continue;
                                }
                                fileSet.add(result.fileKey);
                                //压缩对应的缩略图
                                File thumbFile = BitmapUtils.compressThumbToCache(result.file.getAbsolutePath(), result).file;
                                if (thumbFile == null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToastRes(R.string.error_cannot_get_thumb);
                                        }
                                    });

                                }
                            }
                            fetchCaller.onResult(fileSet, pendingCallback);
                        }
                    }, "t_select_photo_compress");
                    t.start();
                }
                break;
            case 8484:
                if (callerType == CallerType.VOICE_RECORD && resultCode == RESULT_OK) {
                    String fileKey = data.getStringExtra("key_record_hash");
                    // The length is -1 when the recorder supplies none.
                    long voiceLength = data.getLongExtra("key_record_length", -1);
                    VoiceCaller.VoiceRecordResult voiceResult = new VoiceCaller.VoiceRecordResult();
                    voiceResult.fileKey = fileKey;
                    voiceResult.length = voiceLength;
                    fetchCaller.onResult(voiceResult, pendingCallback);
                }
                break;
            case 30583: {
                // When no single-file callback is waiting, the array callback used from Android
                // 5.0 on is answered through FileChooserParams.parseResult and then cleared.
                if (filePathCallback == null) {
                    if (filePathCallbackLollipop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Android >= 5.0回调
                        filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                        filePathCallbackLollipop = null;
                    }
                    break;
                }
                // 单文件回调
                Uri uri = null;
                if (data != null && resultCode == RESULT_OK) {
                    uri = data.getData();
                }
                // The callback is answered even on cancel, with a null URI, and then cleared so it
                // is used only once.
                filePathCallback.onReceiveValue(uri);
                filePathCallback = null;
                break;
            }
            default:
                break;
        }
    }


}
