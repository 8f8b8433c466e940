/*
 * Adapts the keyed ServiceCacheModel to a single value per model. Every operation uses the fixed
 * ORIGINAL_KEY, and each keyed hook is final and forwards to a keyless abstract method. Subclasses
 * only supply the keyless storage, flag, fetch and response methods, plus an optional version rule
 * through shouldSave(Integer).
 */
package com.garsadex.pocket.common.service;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;

import java.sql.SQLException;

public abstract class SingleCacheModel extends ServiceCacheModel {
    /**
     * All reads and writes go through this one key, so each instance occupies a single
     * memory-cache slot.
     */
    private static final String ORIGINAL_KEY = "ServiceCacheModel.original.key";

    public SingleCacheModel(String name) {
        super(name);
    }

    public final void saveOriginal(Object data, Integer version) {
        super.saveData(ORIGINAL_KEY, data, version);
    }

    public final void clearOriginal() {
        // Writes null with version -1 through saveData, so both the cache slot and saveImpl
        // receive null.
        super.save(ORIGINAL_KEY);
    }

    /**
     * Not final, unlike saveOriginal; ConfigureCacheModel overrides it to reject list mode.
     */
    public Object getOriginal() {
        return super.getOriginal(ORIGINAL_KEY);
    }

    /**
     * Keyless version gate called by the final shouldSave(key, version); by default it accepts
     * every save.
     */
    public boolean shouldSave(Integer version) {
        return true;
    }

    @Override
    public final boolean shouldSave(Object key, Integer version) {
        return shouldSave(version);
    }

    @Override
    protected final Object loadFromDb(Object key) {
        return loadImpl();
    }

    @Override
    protected final void saveToDb(Object key, Object data, Integer version) throws SQLException {
        saveImpl(data, version);
    }

    @Override
    protected final void setFailedFlag(Object key, boolean failed) {
        setFailed(failed);
    }

    @Override
    protected final boolean needsSync(Object key) {
        return needsSyncImpl();
    }

    @Override
    protected final <T> void request(Object key, CallbackResult<T> info, ResultCallback callback) {
        // The key is dropped, so sendRequest sees only the remote result and the relay callback.
        sendRequest(info, callback);
    }

    @Override
    protected final void fetchRemote(Object key, ResultCallback callback) {
        fetchRemoteImpl(callback);
    }

    protected abstract <T> void sendRequest(CallbackResult<T> info, ResultCallback callback);

    protected abstract void setFailed(boolean failed);

    protected abstract void fetchRemoteImpl(ResultCallback callback);

    protected abstract void saveImpl(Object data, Integer version) throws SQLException;

    protected abstract Object loadImpl();

    protected abstract boolean needsSyncImpl();
}
