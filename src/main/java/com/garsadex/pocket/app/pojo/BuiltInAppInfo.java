/*
 * Serializable holder for a built-in app's server type, which stays -1 until the server supplies
 * one.
 */
package com.garsadex.pocket.app.pojo;

import java.io.Serializable;

/**
 * 内置应用信息（序列化后存在 App 的 builtinAppInfo 列）
 */
public class BuiltInAppInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously stored serialized values readable after the class
     * is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 内置应用对应的服务器类型，-1 表示服务器没有给出
     */
    public int servertype = -1;

    @Override
    public String toString() {
        return "BuiltInAppInfo{servertype=" + servertype + '}';
    }
}
