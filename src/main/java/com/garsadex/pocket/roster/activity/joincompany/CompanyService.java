/*
 * A process-wide singleton that sends the join-company requests. Each request body runs on a
 * single background thread, one after another in the order they were submitted. Each body gets an
 * onDone callback, which reposts the result to the main thread. Every request is stamped at submit
 * time with the current generation. It is delivered only if the generation is still the same when
 * the main thread runs the delivery.
 */
package com.garsadex.pocket.roster.activity.joincompany;

import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.net.DomainNetService;
import com.garsadex.pocket.roster.net.JoinApplyNetService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 加入公司流程的请求: 在后台线程上发出, 在主线程上回调。cancelRequests 之后, 还未回调的请求不再回调
 * (界面关闭时调用)。
 */
public class CompanyService {

	/**
	 * Created lazily by the synchronized getInstance and kept for the rest of the process.
	 */
	private static CompanyService instance;

	/**
	 * A single thread, so request bodies never run at the same time and start in submission order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so every callback passed in by callers runs on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** raised by cancelRequests; a request answers only while it is unchanged since it was sent */
	private volatile int generation;

	public static synchronized CompanyService getInstance() {
		if (instance == null) {
			instance = new CompanyService();
		}
		return instance;
	}

	/**
	 * 本公司的信息(data 为 PB_SrvmapDomainFindRsp)
	 */
	public void fetchCompanyInfo(ResultCallback callback) {
		findCompany(0, callback);
	}

	/**
	 * 按公司帐号(did)查找公司(data 为 PB_SrvmapDomainFindRsp, 其 smdom 为公司的 did 和名称)
	 */
	public void findCompany(final long did, final ResultCallback callback) {
		submit(new Task() {
			@Override
			void run(ResultCallback onDone) {
				new DomainNetService().findDomain(did, System.currentTimeMillis(), onDone);
			}
		}, callback);
	}

	/**
	 * 以姓名和手机号申请加入公司 did
	 */
	public void applyJoin(final long did, final String username, final String phone, final ResultCallback callback) {
		submit(new Task() {
			@Override
			void run(ResultCallback onDone) {
				JoinApplyNetService.applyJoin(did, username, phone, onDone);
			}
		}, callback);
	}

	public void cancelRequests() {
		// For example, a request sent while the generation is 3 finds it at 4 after this call and
		// is dropped; requests sent afterwards carry 4 and are delivered.
		generation++;
	}

	private abstract static class Task {
		abstract void run(ResultCallback onDone);
	}

	private void submit(final Task task, final ResultCallback callback) {
		// Captured on the caller's thread at submit time, not when the worker thread starts the
		// task.
		final int sentIn = generation;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				task.run(new ResultCallback() {
					@Override
					public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Compared on the main thread at delivery time, so a cancel made
								// after the network answered but before this runs still drops the
								// result.
								if (sentIn == generation) {
									callback.onResult(result);
								}
							}
						});
					}
				});
			}
		});
	}
}
