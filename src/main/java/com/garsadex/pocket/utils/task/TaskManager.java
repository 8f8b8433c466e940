/*
 * Runs submitted tasks in two stages. submit puts each Task on a queue holding at most five, and a
 * dedicated worker thread takes them one at a time and hands each to a fixed-size ThreadPool. The
 * constructor starts both the pool and the worker, so a manager is live as soon as create returns.
 * shutdown ends the worker thread and stops the pool from taking new work, while tasks already in
 * the pool still finish.
 */
package com.garsadex.pocket.utils.task;

import android.util.Log;

import com.garsadex.pocket.log.AppLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

/**
 * 框架提供线程调度的管理类，每个instance都有一个任务队列<code>BlockingQueue</code>、 一个<code>TaskProducer</code>
 * 和<code>TaskConsumer</code>以及一个线程池. 负责为特定的任务请求线程调度服务。
 * 
 */
public class TaskManager {

	/** 任务池 */
	private ThreadPool threadPool;
	private TaskWorker worker;
	private Thread workerThread;

	String name = null;

	/**
	 * With capacity 5, submit blocks once five tasks are waiting for the worker to take them.
	 */
	private BlockingQueue<Task> taskQueue = new ArrayBlockingQueue<Task>(5);
	private TaskProducer producer = null;
	private TaskConsumer consumer = null;

	private Map<Long, Future<?>> futures = Collections
			.synchronizedMap(new HashMap<Long, Future<?>>());

	private boolean stopped = false;

	private TaskManager(String name, TaskOptions options) {

		this.name = name;
		producer = new TaskProducer(taskQueue);
		consumer = new TaskConsumer(taskQueue);
		threadPool = new ThreadPool();
		// The pool starts before the worker thread, so the worker never submits to a missing
		// executor.
		threadPool.start(options.poolSize);

		stopped = false;
		worker = new TaskWorker();
		workerThread = new Thread(worker);
		workerThread.start();

	}

	public static TaskManager create(String name, TaskOptions options) {
		return new TaskManager(name, options);
	}

	/**
	 * 添加任务列入管理
	 * 
	 * @param task
	 *            任务实例
	 */
	public void submit(final Task task) throws InterruptedException {
		// This blocks while the queue is full and throws InterruptedException if the caller is
		// interrupted while waiting.
		producer.enqueue(task); // 将任务提交到生产者队列
	}

	/**
	 * 关闭任务管理，线程池不再接受新任务
	 */
	public void shutdown() {

		threadPool.shutdown();
		stopped = true;
		// The flag is set before the interrupt, so the loop sees it and exits once take is woken.
		worker.setStopped(true);
		workerThread.interrupt();
		futures.clear();
	}

	/**
	 * 清掉队列里还在等待的任务（已交给线程池的照常执行）
	 */
	public void clear() {
		// Tasks already handed to the pool are not affected.
		taskQueue.clear();
		futures.clear();
	}

	/**
	 * 
	 * 返回是否已经关闭
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * 根据任务id获取其对应的<code>Future</code>
	 * 
	 * @param id
	 * @return 目前总是返回null
	 */
	public Future<?> getFuture(long id) {
		return null;
	}

	private class TaskWorker implements Runnable {

		private volatile boolean stopped = false;

		@Override
		public void run() {
			// An interrupt ends the loop only once stopped is set; otherwise the worker logs it
			// and waits again.
			while (!stopped) {
				try {
					Task task = consumer.takeNext();
					threadPool.submit(task);
				} catch (InterruptedException e) {
					if (futures != null) {
						futures.clear();
					}
					AppLogger.log("TaskManager", Log.getStackTraceString(e));
				}
			}
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

	}

	/**
	 * A poolSize of zero or below makes ThreadPool fall back to 3 threads.
	 */
	public static class TaskOptions {
		/** 任务池大小 */
		public int poolSize;
	}

}
