package com.garsadex.pocket.utils;

import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 后台任务：start 后在线程池里执行 doInBackground（默认调用 doWork），结果交回主线程的 onPostExecute。
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/** 排队执行（一次一个）的任务 */
	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

	private static final AtomicLong ids = new AtomicLong();

	private static Handler mainHandler;

	/**
	 * 后台要做的事；不需要结果的任务覆盖这个。
	 */
	public void doWork() {
	}

	/**
	 * 后台计算出结果；需要在主线程拿到结果的任务覆盖这个。
	 */
	protected Result doInBackground(Params... params) {
		doWork();
		return null;
	}

	/**
	 * 开始之前，在调用 start 的线程上执行。
	 */
	protected void onPreExecute() {
	}

	/**
	 * 主线程上收到 doInBackground 的结果。
	 */
	protected void onPostExecute(Result result) {
	}

	public void start(final Params... params) {
		onPreExecute();
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				main().post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}

	/**
	 * 在线程池里执行 doWork；出错时以异常错误回调 callback。返回任务编号。
	 */
	public long execute(ResultCallback callback) {
		return run(POOL, callback);
	}

	/**
	 * 排队执行 doWork（前一个完成后才开始下一个）；出错时以异常错误回调 callback。返回任务编号。
	 */
	public long executeInQueue(ResultCallback callback) {
		return run(QUEUE, callback);
	}

	private long run(ExecutorService executor, final ResultCallback callback) {
		final long id = ids.incrementAndGet();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					doWork();
				} catch (RuntimeException e) {
					AppLogger.error("BackgroundTask", e);
					CallbackUtils.exceptionCallback(callback);
				}
			}
		});
		return id;
	}

	private static synchronized Handler main() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
