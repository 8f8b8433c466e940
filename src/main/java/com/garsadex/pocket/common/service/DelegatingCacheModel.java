/*
 * Keyed cache model in which every ServiceCacheModel hook is final and forwards unchanged, with
 * its key, to an abstract method that the subclass supplies. Subclasses therefore provide database
 * loading and saving, the remote fetch, the failure flag and response handling, while the read,
 * save and sync order stays in ServiceCacheModel.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;

import java.sql.SQLException;

/**
 * 按key缓存的模型, 将模板方法转交给子类实现
 */
public abstract class DelegatingCacheModel extends ServiceCacheModel {
    public DelegatingCacheModel(String name) {
        super(name);
    }

    /**
     * Goes through saveData, so shouldSave(key, version) gates both the memory-cache update and
     * the database write.
     */
    public final  void saveVersioned(Object pojo, Object data, Integer version) {
        saveData(pojo, data, version);
    }

    /**
     * Runs the throttled failed-sync check, then the memory cache, then loadImpl on a miss.
     */
    public Object get(Object key){
        return super.getOriginal(key);
    }

    @Override
    public boolean shouldSave(Object key, Integer version) {
        return super.shouldSave(key, version);
    }

    /**
     * 1. 数据库读取
     *
     * @return one pojo
     */
    @Override
    protected final Object loadFromDb(Object key) {
        return loadImpl(key);
    }

    /**
     * 2. 数据库保存
     */
    @Override
    protected final void saveToDb(Object key, Object data, Integer version) throws SQLException {
        saveToDbImpl(key, data, version);
    }

    /**
     * 3. 设置失败标志位
     */
    @Override
    protected final void setFailedFlag(Object key, boolean failed) {
        applyFailedFlag(key, failed);
    }

    /**
     * 4. 检查是否需要同步数据
     */
    @Override
    protected final boolean needsSync(Object key) {
        return needsSyncImpl(key);
    }

    /**
     * 5. 处理结果导致的数据更新
     * @param info 回调结果
     */
    @Override
    protected final <T> void request(Object key, CallbackResult<T> info, ResultCallback callback) {
        handleResponse(key, info, callback);
    }

    /**
     * 6. 从服务器中读取并交给request处理
     */
    @Override
    protected final void fetchRemote(Object key, ResultCallback callback) {
        loadRemote(key, callback);
    }

    /**
     * Called by sync after the failure flag has been set from info.isError. Passing a result to
     * callback relays it to sync's caller.
     */
    protected abstract <T> void handleResponse(Object key, CallbackResult<T> info, ResultCallback callback);

    protected abstract void applyFailedFlag(Object key, boolean failed);

    protected abstract void loadRemote(Object key, ResultCallback callback);

    protected abstract boolean needsSyncImpl(Object key);

    protected abstract Object loadImpl(Object key);

    protected abstract void saveToDbImpl(Object key, Object data, Integer version) throws SQLException;
}
