/*
 * Throttles callbacks to one per time window: throttle runs cb once the interval since the last
 * successful run has passed and otherwise runs ecb, while throttleRefresh also restarts the window
 * on each rejected call. Both methods synchronize on the instance and share lastTimeMillis and
 * callCount.
 */
package com.garsadex.pocket.utils;

import java.util.concurrent.Callable;

/**
 * 限流
 *
 */
public class RateLimiter {
    private long maxCount;
    private long lastTimeMillis;
    private long intervalMillis;
    private int callCount;

    public RateLimiter(long intervalMillis) {
    	resetWithInterval(intervalMillis);
        // maxCount is fixed at 1, so one cb run is allowed per window.
        this.maxCount = 1;
    }
    private void resetWithInterval(long intervalMillis){
    	this.intervalMillis = intervalMillis;
    	this.lastTimeMillis = 0;
    	this.callCount = 0;
    }
    
    public synchronized void throttle(Callable cb, Callable ecb) {
        long currentMillis = System.currentTimeMillis();
        // A clock set backwards also opens a new window; the window restarts only if cb returns
        // normally, so a throwing cb leaves the next call eligible again.
        if (currentMillis - this.lastTimeMillis > this.intervalMillis || currentMillis < this.lastTimeMillis) {
            if (cb != null) {
                try {
					cb.call();
		            this.lastTimeMillis = currentMillis;
		            this.callCount = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            return;
        }

        // callCount is 1 after a window opens, so later calls in that window run ecb, e.g. with
        // interval 1000 ms, calls at 0, 500 and 1200 ms run cb, ecb, cb.
        if (this.callCount++ < this.maxCount) {
            if (cb != null) {
                try {
					cb.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        } else {
            if (ecb != null) {
                try {
					ecb.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }
    
    
    //时间窗口内的调用会刷新时间戳并执行ecb
    public synchronized void throttleRefresh(Callable cb, Callable ecb) {
        long currentMillis = System.currentTimeMillis();
        if (currentMillis - this.lastTimeMillis > this.intervalMillis || currentMillis < this.lastTimeMillis) {
            if (cb != null) {
                try {
					cb.call();
		            this.lastTimeMillis = currentMillis;
		            this.callCount = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            return;
        }

        // Each rejected call moves the window start, so calls spaced closer than the interval keep
        // getting ecb.
        this.lastTimeMillis = currentMillis;

        	if (ecb != null) {
                try {
					ecb.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
    }
    
}
