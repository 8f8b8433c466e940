package com.garsadex.pocket.utils.filenet.service.callback;

import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;

/**
 * 文件上传下载时回调函数
 *
 */
public interface FileCallback {
    /**
     * 处理回调
     */
    public Object handle(FileNetRequest request, FileInfo fileJsonObject);
}
