/*
 * Runs the app-update check and the dialogs that follow it. checkUpdate asks UpdateApi
 * asynchronously, and updateCallback then moves to the UI thread. From there it reports an error,
 * says the app is current, or calls showUpdateDialog, whose confirm button starts the
 * application's shared UpdateTask. The optional dismiss listener is attached to whichever dialog
 * appears, and on error it is called directly, so the caller learns the flow ended in each
 * non-null outcome.
 */
package com.garsadex.pocket.utils.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.version.api.UpdateApi;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.update.UpdateTask;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.crypto.HashUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.List;

/**
 * 升级确认对话框
 */
public class UpdateDialogHelper {
    private Activity activity;
    /**
     * Null when the one-argument constructor is used; dialogs then close without notifying anyone.
     */
    private DialogInterface.OnDismissListener dismissListener;


    public UpdateDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public UpdateDialogHelper(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        this(activity);
        this.dismissListener = dismissListener;
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        UpdateApi.checkUpdate(activity, updateCallback);
    }

    /**
     * Appends a newline after every entry and writes null entries as empty: for ["a", null] the
     * result is "a\n\n", and for a null or empty list it is "".
     */
    public static String joinLines(List<String> lines) {
        String result = "";
        if (lines == null) {
            return result;
        }
        int size = lines.size();
        for (int i = 0; i < size; i++) {
            result += (lines.get(i) == null ? "" : lines.get(i)) + "\n";
        }
        return result;
    }

    public void showUpdateDialog(final String version, final String url, List<String> lines) {
        final SharePreferenceUtil prefs = new SharePreferenceUtil(activity);
        MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(activity);
        AppLogger.log("checkupdate", "update items:" + joinLines(lines));
        String lines_content = joinLines(lines);
        // Only a null or empty list yields empty text; a list holding a single null still gives
        // "\n" and so skips the fallback message.
        if (TextUtils.isEmpty(lines_content)) {
            lines_content = activity.getResources().getString(R.string.update_info_empty);
        }
        builder.setMessage(lines_content).setTitle(activity.getString(R.string.update_tip)).setPositiveListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.log("checkupdate", "url:" + url);
                UpdateTask task = MoaApplication.getInstance().getUpdateTask();
                task.setShowNotification(true);
                task.setSilent(false);
                task.setVersion(version);
                task.setUrl(url);
                // The task is the application-wide instance, so these setters overwrite whatever
                // an earlier start configured; the hash is computed from the download URL.
                task.setHash(HashUtils.hash(url));
                task.start((UpdateTask.UpdateListener) null);
                // Stores the currently installed version name, not the offered version, under the
                // ignore key.
                prefs.saveString("ignore_version", AndroidUtils.getVersionName(activity));
            }
        }).setPositiveText(activity.getString(R.string.update)).setNegativeText(activity.getString(R.string.cancel));
        // Avoids showing a dialog over a finishing activity; in that case the dismiss listener is
        // never called.
        if (!activity.isFinishing()) {
            MoaAlertDialog dialog = builder.create();
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            dialog.show();
        }
    }

    private ResultCallback updateCallback = new ResultCallback() {
        @Override
        public <T> void onResult(final CallbackResult<T> cResult) {
            activity.runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // A null result is ignored and leaves any dismiss listener uncalled.
                    if (cResult != null) {
                        if (cResult.isError) {
                            new ErrorHandler().showError(activity, cResult.errorCode);
                            if (dismissListener != null){
                                // No dialog exists on this path, so the listener is invoked by
                                // hand with a null dialog.
                                dismissListener.onDismiss(null);
                            }
                        } else if (cResult.list.get(0) == null || TextUtils.isEmpty((String) cResult.list.get(0))) {
                            MoaAlertDialog.Builder b = new MoaAlertDialog.Builder(activity, MoaAlertDialog.ButtonMode.ONE);
                            b.setMessage(activity.getString(R.string.newest_version)).setTitle(activity.getString(R.string.version_update_tip)).setPositiveText(activity.getString(R.string.ok));
                            if (!activity.isFinishing()) {
                                MoaAlertDialog d = b.create();
                                if (dismissListener != null) {
                                    d.setOnDismissListener(dismissListener);
                                }
                                d.show();
                            }
                        } else {
                            showUpdateDialog((String) cResult.list.get(0), (String) cResult.list.get(1), (List<String>) cResult.list.get(2));
                        }
                    }
                }
            });
        }
    };
}
