package com.garsadex.pocket.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：start 后在线程池里执行 doInBackground（默认调用 doWork），结果交回主线程的 onPostExecute。
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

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

	private static synchronized Handler main() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}
}
