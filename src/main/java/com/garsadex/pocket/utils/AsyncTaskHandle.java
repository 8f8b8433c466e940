package com.garsadex.pocket.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * 可取消的后台任务（AsyncTask），另带一个标记对象，用来区分同一界面上的多个任务。
 */
public abstract class AsyncTaskHandle<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/** 并行执行用的线程池 */
	public static final Executor DEFAULT_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	private Object tag;

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
