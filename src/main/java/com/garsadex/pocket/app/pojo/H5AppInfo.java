/*
 * Serializable record of an H5 app package: its server type (-1 when absent), client version,
 * archive download url, md5 and whether it has been downloaded and unpacked.
 */
package com.garsadex.pocket.app.pojo;

import java.io.Serializable;

/**
 * H5应用信息（序列化后存在 App 的 h5AppInfo 列）
 */
public class H5AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 服务器类型，-1 表示服务器没有给出
     */
    public int serverType = -1;
    /**
     * 客户端版本，下载目录按它区分
     */
    public String clientVersion;
    /**
     * 压缩包下载地址
     */
    public String url;
    /**
     * 压缩包的 md5 校验值
     */
    public String md5;
    /**
     * 是否已下载并解压
     */
    public boolean isDownloaded;

    @Override
    public String toString() {
        // The md5 field is left out of the text.
        return "H5AppInfo{serverType=" + serverType + ", clientVersion='" + clientVersion + "', url='" + url
                + "', isDownloaded=" + isDownloaded + '}';
    }
}
