package com.garsadex.pocket.utils.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池，创建固定类型的线程池，当有可用的线程时，执行任务，没有可用的线程时则在任务队列里面等待。
 * 
 */
public class ThreadPool {

    /** 任务池 */
    private ExecutorService executor;
    /**
     * Used when start is given zero or a negative size.
     */
    private final int defaultSize = 3;

    public ThreadPool() {
    }

    /**
     * 开启线程池
     */
    public void start(int size) {
        // Fixed-size pool: extra tasks wait in an unbounded queue. This must run before submit or
        // shutdown, which use the executor it creates.
        executor = Executors.newFixedThreadPool(size <= 0 ? defaultSize : size);
    }

    /**
     * 关闭线程池
     * <p>
     * All task submitted to {@link ThreadPool} will be handle continually: they
     * could either be running or waitting in the exectution queue
     * </p>
     */
    public void shutdown() {
        // Running and queued tasks continue. Later submit calls throw RejectedExecutionException.
        executor.shutdown();
    }

    /**
     * 提交新的任务给<code>ThreadPool</code>
     * 
     * @param task
     * @return 返回任务执行的<code>Future</code>
     */
    public Future<?> submit(Task task) {
        return executor.submit(task);
    }

}
