package com.garsadex.pocket.customer.service;



import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Collects callback results delivered on worker threads (or posted to the main looper) and waits
 * for a given number of them.
 */
public class Await implements ResultCallback, DataCallback {

    public final List<ResultCallback.CallbackResult<?>> results = new ArrayList<ResultCallback.CallbackResult<?>>();
    private final CountDownLatch latch;

    public Await(int count) {
        latch = new CountDownLatch(count);
    }

    public Await() {
        this(1);
    }

    @Override
    public synchronized <T> void onResult(ResultCallback.CallbackResult<T> result) {
        results.add(result);
        latch.countDown();
    }

    @Override
    public synchronized <T> void onResult(DataCallback.DataResult<T> result) {
        results.add(result);
        latch.countDown();
    }

    /**
     * Waits for the results, running the main looper meanwhile; returns the last one. Without a server each
     * request waits up to three seconds for the connection being retried, so one call may take several.
     */
    public ResultCallback.CallbackResult<?> await() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            com.garsadex.pocket.JobTestSupport.idleMain();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no callback");
            }
        }
        return results.get(results.size() - 1);
    }
}
