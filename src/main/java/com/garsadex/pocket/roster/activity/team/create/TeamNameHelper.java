/*
 * Checks team names and saves a changed team. saveTeam shows a progress dialog and, when an image
 * path is given, uploads that file first. It then updates the group through GroupManager.dao.
 * Every outcome ends in done, which switches to the UI thread and dismisses the dialog. done then
 * calls onSaved or shows the failure text. Subclasses replace onSaved to choose what a successful
 * save leads to.
 */
package com.garsadex.pocket.roster.activity.team.create;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.net.FileServiceHolder;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.ToastUtils;

import java.sql.SQLException;

/**
 * 团队名称: 检查输入的名称, 以及修改团队时保存名称和新头像(有头像时先上传)
 */
public class TeamNameHelper {

    private static final String TAG = "TeamNameHelper";

    private final FragmentActivity activity;

    public TeamNameHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * 名称不能为空; 为空时提示输入
     */
    public boolean checkName(String name) {
        // The second check catches names made only of whitespace, for example "   ".
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            ToastUtils.showToast(activity, R.string.input_team_name);
            return false;
        }
        return true;
    }

    /**
     * 保存修改后的团队; imagePath 非空时先上传头像。成功后回到上一步
     */
    public void saveTeam(String imagePath, final Group group) {
        // The dialog is dismissed only in done, so each path below must reach done.
        ProgressUtils.showProgress(activity, R.string.updating_team_status);
        if (!TextUtils.isEmpty(imagePath)) {
            // The file's hash is computed here and passed along with the path for the upload.
            String hash = FileServiceHolder.getInstance().getFileManager().getFileHash(imagePath);
            FileService.uploadFile(imagePath, hash, null, null, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    if (result.isError) {
                        done(R.string.upload_avator_fail, false);
                    } else if (result.errorCode == 1) {
                        update(group);
                    }
                }
            });
        } else {
            update(group);
        }
    }

    private void update(Group group) {
        try {
            // The callback path and a synchronous SQLException both report their result through
            // done with the same failure text.
            GroupManager.dao.updateGroup(group, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // A successful update passes saved = true, so the failure text is only used
                    // when the update reports an error.
                    done(R.string.sign_modify_fail, !result.isError);
                }
            });
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            done(R.string.sign_modify_fail, false);
        }
    }

    private void done(final int failText, final boolean saved) {
        // Callbacks may arrive on other threads, so the dialog and toast work is moved onto the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed before the finishing check, so the dialog is closed even when nothing
                // else is shown.
                ProgressUtils.dismissProgress();
                if (activity.isFinishing()) {
                    return;
                }
                if (saved) {
                    onSaved();
                } else {
                    ToastUtils.showToast(activity, failText);
                }
            }
        });
    }

    /**
     * 保存成功后: 回到上一步
     */
    protected void onSaved() {
        // Returns to the fragment that opened the name step.
        activity.getSupportFragmentManager().popBackStack();
    }
}
