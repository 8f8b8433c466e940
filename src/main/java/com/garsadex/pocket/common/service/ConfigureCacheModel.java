/*
 * Caches one personal setting of a ConfigureModule, held either as a single T or as a list of T.
 * The value is stored as JSON through PersonalConfigureService under option "" together with a
 * version. respond keeps a server response only when its version is absent, negative or newer than
 * the stored one; otherwise it answers with the cached value. Reads go through SingleCacheModel's
 * memory cache and fall back to loadImpl, which parses the stored JSON. A boolean preference under
 * settingKey records whether the last sync or save failed, and needsSyncImpl reads that flag.
 */
package com.garsadex.pocket.common.service;

import com.google.gson.Gson;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.JsonUtils;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 个人设置缓存
 *
 * @see PersonalConfigureService
 */
public abstract class ConfigureCacheModel<T> extends SingleCacheModel {
    // one or list
    private boolean isList;
    // type and value
    private Class<T[]> arrayType;
    /**
     * Used to parse a single value. List mode needs arrayType instead, because Gson cannot recover
     * T from a List at runtime.
     */
    private Class<T> elementType;

    private String settingKey;
    private ConfigureModule configureModule;

    /**
     * arrayType is set only by this constructor, and parseList relies on it.
     */
    public ConfigureCacheModel(String name, ConfigureModule module, String key, Class<T> type, Class<T[]> arrayType, boolean isList) {
        this(name, module, key, type, isList);
        this.arrayType = arrayType;

    }

    public ConfigureCacheModel(String name, ConfigureModule module, String key, Class<T> type, boolean isList) {
        super(name);
        this.configureModule = module;
        settingKey = key;
        this.elementType = type;
        this.isList = isList;
    }

    /**
     * Throws in list mode, where getList must be used. The unchecked cast relies on loadImpl or
     * saveOriginal having stored a T.
     */
    @Override
    public final T getOriginal() {
        if (isList) {
            throw new IllegalArgumentException("can not call get(), because isList == true");
        }
        return (T) super.getOriginal();
    }

    public final List<T> getList() {
        if (!isList) {
            throw new IllegalArgumentException("can not call getList(), because isList == false");
        }
        return (List<T>) super.getOriginal();
    }

    /**
     * 失败回调
     */
    protected final void sendError(ResultCallback callback, int code) {
        CallbackUtils.errorCallback(callback, code);
    }

    /**
     * 成功回调
     */
    protected final void respond(ResultCallback callback, T entity, List<T> array, Integer version) {
        // responde original
        if (!isList) {
            // Example: with stored version 3, incoming 5 saves entity and returns it, while
            // incoming 3 or 2 returns the cached value. A null version always saves and is stored
            // as -1.
            T data;
            // 是否有新版本
            if (shouldSave(version)) {
                saveOriginal(entity, version != null ? version : -1);
                data = entity;
            } else {
                data = getOriginal();
            }
            CallbackUtils.successCallback(callback, data);
        }
        // responde list
        else {
            List<T> list;
            // 是否有新版本号
            int newVersion = -1;
            if (version != null) {
                newVersion = version;
            }
            // 是否有新版本
            if (shouldSave(version)) {
                saveOriginal(array, newVersion);
                // When saved, the caller's array is returned as given rather than being re-read
                // from the cache.
                list = array;
            } else {
                list = getList();
            }
            CallbackUtils.successCallback(callback, list);
        }
    }

    @Override
    public final boolean shouldSave(Integer version) {
        // 有新版本 && 新版本大于旧版本
        if (version == null || version < 0) {
            return true;
        }

        // getVersion gives -1 when no row exists, so any version of 0 or more beats an empty
        // store.
        int oldVersion = getVersion();
        if (version > oldVersion) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void saveImpl(Object data, Integer version) throws SQLException {
        // A null list is saved as an empty list, so later loads in list mode do not parse a null.
        if (isList && data == null) {
            data = new ArrayList<T>();
        }
        PersonalConfigureService.save(configureModule, JsonUtils.toJson(data), "", version != null ? version : -1);
    }

    @Override
    protected Object loadImpl() {
        // Returns null when no row exists. ServiceCacheModel treats a cached null as a miss and
        // goes back to the database on the next read.
        PersonalConfigure config = PersonalConfigureService.get(configureModule, "");
        if (config != null) {
            return isList ? parseList(config.configureJson) : JsonUtils.fromJson(config.configureJson, elementType);
        } else {
            return null;
        }
    }

    private List<T> parseList(String json) {
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove items.
        return Arrays.asList(new Gson().fromJson(json, arrayType));
    }

    @Override
    protected final void setFailed(boolean failed) {
        // The flag lives in app preferences, keyed by settingKey, rather than in the cache.
        MoaApplication.getInstance().getPreferences().saveBoolean(settingKey, failed);
    }

    @Override
    protected final boolean needsSyncImpl() {
        return MoaApplication.getInstance().getPreferences().getBoolean(settingKey);
    }

    public final int getVersion() {
        PersonalConfigure config = PersonalConfigureService.get(configureModule, "");
        return config != null ? config.version : -1;
    }
}
