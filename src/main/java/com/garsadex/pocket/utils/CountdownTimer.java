/*
 * Counts down whole seconds on a daemon Timer thread. start, cancel and each tick share remaining
 * and finished under the object's lock, and the listener is called on the timer thread while that
 * lock is held. start calls stop before creating a new Timer, so an earlier Timer stops ticking
 * when the countdown restarts.
 */
package com.garsadex.pocket.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 按秒倒计时（如重发验证码前的等待）：start 后每秒在计时线程上回调 onTick（剩余秒数），
 * 到 0 时回调 onFinish；未到时就 cancel 的回调 onReset，之后不再回调。
 */
public class CountdownTimer {

	public interface OnCountdownListener {
		void onTick(int secondsRemain);

		void onFinish();

		/** 倒计时未到 0 就被取消 */
		void onReset();
	}

	private final int seconds;
	private final OnCountdownListener listener;
	private Timer timer;
	private volatile int remaining;
	private volatile boolean finished;

	public CountdownTimer(int seconds, OnCountdownListener listener) {
		this.seconds = seconds;
		this.listener = listener;
		this.remaining = seconds;
	}

	public synchronized void start() {
		stop();
		remaining = seconds;
		finished = false;
		timer = new Timer("countdown", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				tick(this);
			}
		}, 0, 1000);
	}

	private synchronized void tick(TimerTask task) {
		// A tick that was already waiting for the lock when start or cancel stopped the timer sees
		// finished, stops its own task and makes no callback.
		if (finished) {
			task.cancel();
			return;
		}
		if (remaining <= 0) {
			finished = true;
			task.cancel();
			stop();
			if (listener != null) {
				listener.onFinish();
			}
			return;
		}
		if (listener != null) {
			listener.onTick(remaining);
		}
		// With seconds 3, the ticks at 0, 1 and 2 seconds report 3, 2 and 1, and the tick at 3
		// seconds calls onFinish.
		remaining--;
	}

	public synchronized void cancel() {
		// A natural finish has already cleared timer through stop, so a later cancel does not call
		// onReset.
		boolean running = timer != null && !finished;
		stop();
		if (running && listener != null) {
			listener.onReset();
		}
	}

	private void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		finished = true;
	}

	/** 已到时或已取消 */
	public boolean isFinished() {
		return finished;
	}

	public int getRemainingSeconds() {
		return remaining;
	}
}
