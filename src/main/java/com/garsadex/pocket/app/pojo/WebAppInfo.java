/*
 * Serializable record of a web app: its url and a type code, where 1 marks a saved web page.
 */
package com.garsadex.pocket.app.pojo;

import java.io.Serializable;

/**
 * 网页应用信息（序列化后存在 App 的 webAppInfo 列）
 */
public class WebAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 网页地址
     */
    public String url;
    /**
     * 类型，1 为收藏的网页
     */
    public int type;

    /**
     * The text shows both fields.
     */
    @Override
    public String toString() {
        return "WebAppInfo{url='" + url + "', type=" + type + '}';
    }
}
