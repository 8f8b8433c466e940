/*
 * Base cache flow. A read first runs a rate-limited check of the failure flag, which may start a
 * background sync, then looks in an in-memory cache, then falls back to the database. A save
 * writes the memory cache first and then the database, and records success or failure in the flag.
 * sync chains fetchRemote, setFailedFlag, request and finally the caller's callback. Each logical
 * key is mapped to a random UUID string that serves as the memory-cache key, and subclasses supply
 * every storage and network step.
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.cache.MemoryCache;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.utils.RateLimiter;
import com.garsadex.pocket.utils.BackgroundTask;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * <p>
 * 缓存模型, 提供内置实现
 * <ul>
 *     <li>DB数据 -> 内存缓存, 并限流</li>
 *     <li>创建标志位的接口</li>
 *     <li>数据持久化接口模板</li>
 * </ul>
 * </p>
 *
 * @usage DelegatingCacheModel, SingleCacheModel
 */
public abstract class ServiceCacheModel {

    private String cacheName;

    /**
     * Holds the in-memory copies, indexed by the UUID strings from uuidKeys rather than by the
     * keys themselves.
     */
    private MemoryCache store;
    private RateLimiter expiryTimer;
    /**
     * Maps each key to its UUID. A HashMap accepts a null key, which the keyless sync overloads
     * and handleResult rely on.
     */
    private HashMap<Object, String> uuidKeys;

    public ServiceCacheModel(String name) {
        store = new MemoryCache();

        this.cacheName = name;
        this.expiryTimer = new RateLimiter(300000L);
        uuidKeys = new HashMap<Object, String>();
    }

    protected final void logInfo(String cat, String s) {
        AppLogger.info("["+cacheName+".ServiceCacheModel." + cat + "]" + s);
    }

    protected final void logError(String cat, String s, Exception e) {
        AppLogger.error("["+cacheName+".ServiceCacheModel." + cat + "]" + s, e);
    }

    /**
     * 手动同步
     */
    public final void sync(final Object key, final ResultCallback callback) {
        // Defaults to running in the background.
        sync(key, callback, true);
    }

    public final void sync(final ResultCallback callback) {
        sync(null, callback);
    }

    public final void sync(final ResultCallback callback, boolean inBackground ) {
        sync(null, callback, inBackground);
    }

    public final void sync(final Object key,final ResultCallback callback, boolean inBackground) {
        // Both branches run the same chain: set the failure flag from info.isError, let request
        // apply the result, then hand request's result to callback if it is not null. inBackground
        // only decides whether fetchRemote starts inside a BackgroundTask or on the calling
        // thread.
        logInfo("sync", "调用接口");

        // fetch data from remote
        if (inBackground) {
            BackgroundTask task = new BackgroundTask() {
                @Override
                public void doWork() {
                    fetchRemote(key, new ResultCallback() {
                        @Override
                        public <T> void onResult(CallbackResult<T> info) {
                            logInfo("sync", "info=" + info);
                            if (info.isError) {
                                // 如果remote回调错误, 标记失败
                                logInfo("sync", "保存失败标记");
                                setFailedFlag(key, true);
                            }
                            else {
                                setFailedFlag(key, false);
                            }
                            request(key, info, new ResultCallback() {
                                        @Override
                                        public <T> void onResult(CallbackResult<T> requestResult) {
                                            if(callback != null) {
                                                callback.onResult(requestResult);
                                            }
                                        }
                                    });
                        }
                    });
                }
            };
            task.start();
        } else {
            fetchRemote(key, new ResultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> info) {
                    if (info.isError) {
                        // 如果remote回调错误, 标记失败
                        logInfo("sync", "保存失败标记");
                        setFailedFlag(key, true);
                    }
                    else {
                        setFailedFlag(key, false);
                    }

                    request(key, info, new ResultCallback() {
                                @Override
                                public <T> void onResult(CallbackResult<T> requestResult) {
                                    if(callback != null) {
                                        callback.onResult(requestResult);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * 错误处理: 如果返回码错误, 标记失败
     * 然后交给request处理
     * */
    public final void handleResult(CallbackResult info) {
        // Handles results obtained outside sync. It always uses the null key and only logs
        // request's result.
        logInfo("handleRequestAgent", "调用接口");

        if (info.isError) {
            // 如果remote回调错误, 标记失败
            logInfo("handleRequestAgent", "保存失败标记");
            setFailedFlag(null, true);
        }
        else {
            setFailedFlag(null, false);
        }

        request(null, info, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                logInfo("handleRequestAgent", "info=" + result);
            }
        });
    }

    /**
     * 保存数据
     *
     * @see #shouldSave(Object, Integer)
     * @see #saveToDb(Object, Object, Integer)
     * @see #setFailedFlag(Object, boolean)
     * */
    protected final void saveData(Object key, Object data, Integer version) {
        logInfo("innerSave", "调用接口，data="+data + ", version="+version);

        // When shouldSave rejects the version, nothing is written and the flag is left as it was.
        // The cache is updated before the database, so after a failed write the cache holds the
        // new data while the flag is set to true.
        if (shouldSave(key, version)) {
            // 更新缓存
            String uuidKey = keyFor(key);
            store.put(uuidKey, data);

            // 更新db
            try {
                saveToDb(key, data, version);
                setFailedFlag(key, false);
            } catch (SQLException e) {
                logError("innerSave", "saveToDB失败", e);
                setFailedFlag(key, true);
            }
        }
    }

    protected final void save(Object key) {
        // Stores null with version -1, which passes the default shouldSave and
        // ConfigureCacheModel's rule for negative versions. The next read then falls through to
        // the database.
        saveData(key, null, -1);
    }

    /**
     * 数据库读取的入口
     *
     * 1. 流控
     * 2. 缓存读取
     * 3. 数据库读取
     *
     * @return cache(if exists) or entity from db
     *
     * @see #needsSync(Object)
     * @see #loadFromDb(Object)
     */
    protected final Object getOriginal(final Object key) {
        logInfo("innerGet", "调用接口, key=" + key);

        // 流控
        expiryTimer.throttle(new Callable() {
            @Override
            public Object call() throws Exception {
                if (needsSync(key)) {
                    logInfo("innerGet", "进行失败标志流程，执行sync()");
                    sync(key, null);
                }
                return null;
            }
        }, null);

        // 读取缓存
        String uuidKey = keyFor(key);
        Object data = store.get(uuidKey);

        // A null value counts as a miss, so a key whose database load gives null is reloaded from
        // the database on every read.
        if (data != null) {
            logInfo("innerGet", "使用了缓存, cache=" + data);
        } else {
            // 读取DB中的
            data = loadFromDb(key);
            logInfo("innerGet", "使用DB数据，并保存到缓存中, data=" + data);
            store.put(uuidKey, data);
        }

        return data;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean shouldSave(Object key, Integer version) {
        // Default accepts every save; subclasses narrow this rule.
        return true;
    }

    private String keyFor(Object key) {
        // The first call for a key creates a new UUID and later calls return the same one, so a
        // key keeps its cache slot for this object's lifetime.
        if (uuidKeys.containsKey(key)) {
            return uuidKeys.get(key);
        } else {
            String k = UUID.randomUUID().toString();
            uuidKeys.put(key, k);
            return k;
        }
    }

    protected abstract <T> void request(Object key, CallbackResult<T> info, ResultCallback callback);

    protected abstract void setFailedFlag(Object key, boolean failed);
    protected abstract void fetchRemote(Object key, ResultCallback callback);

    protected abstract void saveToDb(Object key, Object data, Integer version) throws SQLException;
    protected abstract boolean needsSync(Object key);
    protected abstract Object loadFromDb(Object key);
}
