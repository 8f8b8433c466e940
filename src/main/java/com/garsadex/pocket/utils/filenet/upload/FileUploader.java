/*
 * Uploads one file per call and reports through a single ResultCallback, with errorCode 3 for
 * progress, 1 for success and 2 for failure. Unless the caller supplies a token, it first asks
 * FileService for one, then hands the path, key and token to the upload library, and reports a
 * successful transfer to the server before delivering success. tokenCallback.result is read right
 * after getUploadToken returns, so that call must deliver its callback before it returns. An
 * interrupt flag per key in finishedFlags is reset when an upload starts, set by markFinished,
 * read through isFinished and removed when the completion handler runs.
 */
package com.garsadex.pocket.utils.filenet.upload;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qiniu.android.a.m;
import com.qiniu.android.b.f;
import com.qiniu.android.b.g;
import com.qiniu.android.b.h;
import com.qiniu.android.b.j;
import com.qiniu.android.b.k;
import com.qiniu.android.b.l;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImPictureOrFile;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.file.pojo.FileUploadResult;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.crypto.HashUtils;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;
import com.garsadex.pocket.utils.filenet.model.UploadStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class FileUploader implements UploadListener {
    /** 获取token失败时使用的标记值 */
    private final String nullToken = "NULL";

    /** 存放任务的map */
    private Map<String, Integer> pendingUploads = new HashMap<String, Integer>();
    /** 上传中断标记，true表示需要中断对应的上传 */
    private final Map<String, Boolean> finishedFlags = new ConcurrentHashMap<String, Boolean>();

    @Override
    public void upload(final FileInfo fileInfo, final ResultCallback callback) {
        uploadWithResult(fileInfo, null, callback);
    }

    /**
     * A non-empty uploadResult.token skips both the token request and the duplicate check. Its
     * zoneType and uploadHost still choose the upload configuration below.
     */
    public void uploadWithResult(final FileInfo fileInfo, FileUploadResult uploadResult,
            final ResultCallback callback) {
        final String key = fileInfo.fileKey;// 文件給服务器分配的key

        String token = "";
        if (uploadResult != null)
            token = uploadResult.token;
        // do not get token if we have got one
        if (TextUtils.isEmpty(token)) {
            TokenCallback tokenCallback = new TokenCallback(key);
            try {
                // 图片的属性
                ImPictureOrFile pic = null;
                // Only fileType 1 sends an empty ImPictureOrFile with the token request; other
                // types send null.
                if (fileInfo.fileType == 1) {
                    pic = new ImPictureOrFile();
                }
                // 获取上传参数
                FileService.getUploadToken(key, fileInfo.size, pic, tokenCallback);

                // 没有拿到token，直接按成功返回
                if (tokenCallback.result == null || TextUtils.isEmpty(tokenCallback.result.token)) {
                    CallbackResult<FileNetRequest> retuSucc = new CallbackResult<FileNetRequest>();
                    retuSucc.isError = false;
                    retuSucc.errorCode = 1;

                    FileNetRequest retuSuccInfo = new FileNetRequest();
                    retuSuccInfo.key = key;
                    retuSuccInfo.status = UploadStatus.SUCCESS;
                    retuSucc.data = retuSuccInfo;

                    callback.onResult(retuSucc);
                    return;
                }
            } catch (IOException e) {
                // Marking the token as failed makes the check below report errorCode 2.
                if (tokenCallback.result != null) {
                    tokenCallback.result.token = nullToken;
                }
                AppLogger.log("", Log.getStackTraceString(e));
            }

            if (tokenCallback.result == null || nullToken.equals(tokenCallback.result.token)) {
                CallbackResult<FileNetRequest> errorResult = new CallbackResult<FileNetRequest>();
                errorResult.isError = true;
                errorResult.errorCode = 2;
                callback.onResult(errorResult);
                return;
            }
            token = tokenCallback.result.token;
            uploadResult = tokenCallback.result;

            // 判断是否正在上传，防止重复上传
            if (pendingUploads != null && pendingUploads.containsKey(key)) {
                return;
            }
        }

        Boolean finishedFlag = finishedFlags.get(key);
        // A missing or true flag becomes false, so an interrupt requested for an earlier upload of
        // the same key can't stop this one.
        if (finishedFlag == null || finishedFlag) {
            // reset the flag
            finishedFlags.put(key, false);
        }

        final FileNetRequest request = new FileNetRequest();
        request.key = key;

        // Progress and completion both mutate this one result and request in place and pass the
        // same object to callback each time.
        final CallbackResult<FileNetRequest> callbackResult = new CallbackResult<FileNetRequest>();

        k options = new k(new HashMap<String, String>(), null, false,
                new h() {

                    // Each progress call sends errorCode 3 with the fraction stored as a float on
                    // the shared request. UploadDispatcher turns this into onProcess.
                    @Override
                    public void a(String key, double percent) {
                        callbackResult.isError = false;
                        callbackResult.errorCode = 3;

                        request.progress = (float) percent;
                        callbackResult.data = request;

                        callback.onResult(callbackResult);
                    }
                }, new f() {

                    @Override
                    public boolean a() {
                        // This is true only after markFinished has set the flag for this key
                        // during the current upload.
                        return isFinished(key);
                    }
                });

        try {
            // 分片上传
            String config_path = StoragePaths.UPLOAD_BLOCK_DIR;
            com.qiniu.android.b.a.a_2 record = new com.qiniu.android.b.a.a_2(config_path);
            com.qiniu.android.b.c key_gen = new com.qiniu.android.b.c() {

                @Override
                public String a(String filesKey, File file) {
                    // The record key is the file key, "_._", and the hash of the reversed absolute
                    // path. For key "abc" and path "/sdcard/a.jpg", that gives "abc_._" plus the
                    // hash of "gpj.a/dracds/", so the same key uploaded from different paths gets
                    // separate records.
                    return filesKey + "_._" + HashUtils.hash(new StringBuffer(file.getAbsolutePath()).reverse().toString());
                }
            };

            // By default only the record and the key generator are set. The configuration is
            // rebuilt only when zoneType is 1 and uploadHost is non-empty, passing that host as
            // all four arguments of l together with zoneOption.
            com.qiniu.android.b.a_2 conf_v2 = new com.qiniu.android.b.a_2.a_3().a(record, key_gen).a();
            if (uploadResult != null && uploadResult.zoneType == 1) {
                if (!TextUtils.isEmpty(uploadResult.uploadHost)) {
                    l zone = new l(uploadResult.uploadHost, uploadResult.uploadHost, uploadResult.uploadHost, uploadResult.uploadHost);
                    conf_v2 = new com.qiniu.android.b.a_2.a_3().a(zone, uploadResult.zoneOption).a(record, key_gen).a();
                }
            }
            Log.i("", "upload-->config=" + conf_v2);

            j uploadManager = new j(conf_v2);
            uploadManager.a(fileInfo.filePath, key, token, new g() {

                @Override
                public void a(String uploadKey, m responseInfo, JSONObject json) {
                    // 满足一个任务就删除一个
                    finishedFlags.remove(String.valueOf(request.key));

                    // A null responseInfo counts as failure with errorCode 2.
                    if (null == responseInfo) {
                        AppLogger.log("",
                                String.format(Locale.ENGLISH, "{key:%s,ResponseInfo:%s, JSONObject:%s,}", uploadKey, null,
                                        (null == json) ? null : json.toString()));
                        callbackResult.isError = true;
                        callbackResult.errorCode = 2;
                        // 上传失败的话就删除
                        if (pendingUploads != null && pendingUploads.containsKey(request.key)) {
                            pendingUploads.remove(request.key);
                        }
                        callback.onResult(callbackResult);
                    } else if (responseInfo.c()) {// 上传成功了
                        AppLogger.log("", "" + json);
                        callbackResult.isError = false;
                        callbackResult.errorCode = 1;
                        callbackResult.data = request;

                        if (pendingUploads != null && pendingUploads.containsKey(request.key)) {
                            pendingUploads.remove(request.key);
                        }
                        request.status = UploadStatus.SUCCESS;

                        // 向服务器汇报上传成功
                        reportUploadStatus(fileInfo, callbackResult, callback);
                    } else {// 上传失败了
                        AppLogger.log("",
                                String.format(Locale.ENGLISH, "{key:%s,ResponseInfo:%s, JSONObject:%s,}", uploadKey,
                                        (null == responseInfo) ? null : responseInfo.toString(),
                                        (null == json) ? null : json.toString()));
                        callbackResult.errorCode = responseInfo.a;

                        // 上传失败的话就删除
                        callbackResult.isError = true;
                        callbackResult.errorCode = 2;

                        if (pendingUploads != null && pendingUploads.containsKey(request.key)) {
                            pendingUploads.remove(request.key);
                        }
                        callback.onResult(callbackResult);
                    }
                }

            }, options);
        } catch (Exception e) {
            // Any exception while building the configuration or starting the upload reports
            // errorCode 2.
            AppLogger.log("", Log.getStackTraceString(e));
            callbackResult.isError = true;
            callbackResult.errorCode = 2;

            callback.onResult(callbackResult);
        }
    }

    /**
     * Sends the key, dimensions and size to the server and calls callback once with the server's
     * answer. On success, callbackResult keeps errorCode 1. On failure it takes isError true and
     * the server's errorCode, which UploadDispatcher still routes to onFailed because it checks
     * isError first.
     */
    private void reportUploadStatus(final FileInfo fileInfo, final CallbackResult<FileNetRequest> callbackResult, final ResultCallback callback) {
        ImPictureOrFile file = new ImPictureOrFile();
        if (fileInfo.fileKey != null && fileInfo.fileKey instanceof String) {
            file.setFileKey(fileInfo.fileKey);
        }
        file.setHeight(fileInfo.height);
        file.setWidth(fileInfo.width);
        file.setSize(fileInfo.size);

        final Object key = fileInfo.fileKey;
        final int height = fileInfo.height;
        final int width = fileInfo.width;
        final long size = fileInfo.size;
        // Zero height, width or size is only logged; the report is sent anyway.
        if (fileInfo.height == 0 || fileInfo.width == 0 || fileInfo.size == 0) {
            AppLogger.log("", "" + fileInfo.height + "" + fileInfo.width);
            Log.e("fileerror", "error: file info error; width = " + fileInfo.width + "; height = " + fileInfo.height + "; size = "
                    + fileInfo.size);
        }

        RequestSingleCallbackImpl requestCallback = new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(CallbackResult<?> result) {
                if (result.isError) {
                    callbackResult.isError = true;
                    callbackResult.errorCode = 2;
                    callbackResult.errorCode = result.errorCode;

                    AppLogger.log("", String.format("sendUploadStatusToServer failed: key = %s ;height = %d ; " +
                            "width = %d; size = %d", key, height, width, size));
                }
                callback.onResult(callbackResult);
            }
        };
        FileService.sendUploadStatusToServer(file, fileInfo.filePath, requestCallback);
    }

    /**
     * A key with no flag counts as not finished.
     */
    private boolean isFinished(String key) {
        Boolean finishedFlag = finishedFlags.get(key);
        return finishedFlag == null ? false : finishedFlag.booleanValue();
    }

    /**
     * Only keys whose upload is between its start and its completion have a flag, so a key that
     * isn't uploading is ignored.
     */
    @Override
    public void markFinished(String key) {
        Boolean finishedFlag = finishedFlags.get(key);
        if (finishedFlag != null) {
            finishedFlags.put(key, true);
        }
    }

    /**
     * result starts as an empty FileUploadResult and is replaced only by non-null success data.
     */
    class TokenCallback implements ResultCallback {
        protected FileUploadResult result = new FileUploadResult();

        private String key;

        public TokenCallback(String key) {
            this.key = key;
        }

        @Override
        public <T> void onResult(CallbackResult<T> callbackResult) {
            if (callbackResult.isError) {
                result.token = nullToken;

                AppLogger.log(
                        "",
                        String.format("get token error; key = %s; errorCode = %d", key,
                                callbackResult.errorCode));

                // The blacklist message is posted to mainHandler so the Toast is shown from that
                // handler's thread, not from the callback's.
                if (ErrorCodes.FILE_IN_BLACK_LIST == callbackResult.errorCode && MoaApplication.mainHandler != null) {
                    MoaApplication.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            String res = MoaApplication.getInstance().getString(R.string.error_file_black_list);
                            Toast.makeText(MoaApplication.getInstance(), res, Toast.LENGTH_LONG).show();

                        }
                    });
                }
            } else {
                if (callbackResult.data != null) {
                    result = (FileUploadResult) callbackResult.data;
                }
            }

        }
    }
}
