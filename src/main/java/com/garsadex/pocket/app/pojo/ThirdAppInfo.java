/*
 * Serializable Android launch data for a third-party app: download url, jump info, package name
 * and the action to start.
 */
package com.garsadex.pocket.app.pojo;

import java.io.Serializable;

/**
 * 第三方应用的安卓信息（序列化后存在 App 的 thirdAppInfo 列）
 */
public class ThirdAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 下载地址
     */
    public String downloadUrl;
    /**
     * 跳转信息
     */
    public String jumpInfo;
    /**
     * 包名
     */
    public String packetName;
    /**
     * 启动的 action
     */
    public String action;

    @Override
    public String toString() {
        // All four fields appear in the text, in an order different from their declaration.
        return "ThirdAppInfo{packetName='" + packetName + "', action='" + action + "', jumpInfo='" + jumpInfo
                + "', downloadUrl='" + downloadUrl + "'}";
    }
}
