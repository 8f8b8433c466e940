/*
 * A lazily created single instance owns one UploadDispatcher wired to a FileUploader and forwards
 * upload and cancel to it. TaskStatusListener reaches it through getInstance to report status
 * changes.
 */
package com.garsadex.pocket.utils.filenet.upload;

import com.garsadex.pocket.utils.filenet.FileNetBase;
import com.garsadex.pocket.utils.filenet.model.FileInfo;

/**
 * 上传管理
 * */
public class UploadManager extends FileNetBase {
    private static UploadManager instance;

    // 上传任务分发器
    private UploadDispatcher dispatcher = new UploadDispatcher(new FileUploader());

    protected UploadManager() {

    }

    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public void upload(final FileInfo info) {
        dispatcher.dispatch(info);
    }

    public boolean cancel(final Object key) {
        return dispatcher.cancel(key);
    }
}
