/*
 * Each method starts a fresh Thread and makes one blocking PushApi call, passing the caller's
 * callback through. An IOException is printed and reported through CallbackUtils.ioErrorCallback
 * on that same background thread. Other exceptions are not caught and end the thread. Calls are
 * not queued or serialised, so two requests issued together run concurrently in no fixed order.
 */
package com.garsadex.pocket.moapush.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moapush.api.PushApi;

import java.io.IOException;

public class PushRequestRunner {

	/**
	 * 
	 * 在后台线程发起绑定请求
	 * 
	 * @param callback
	 * 
	 */
	public void bindPush(final ResultCallback callback) {
		// A new thread per call, with no pool or cancellation; the caller returns immediately.
		new Thread() {
			public void run() {
				// The anonymous Thread has no Runnable target, so this super call does nothing.
				super.run();
				try {
					// The boolean selects bind (true) or unbind (false) inside the same PushApi
					// method; unbindPush below passes false.
					PushApi.bindPush(true, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}	
	
	/**
	 * 
	 * 在后台线程发起解绑请求
	 * 
	 * @param callback
	 * 
	 */
	public void unbindPush(final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					PushApi.bindPush(false, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}
	



	/**
	 * 
	 * 在后台线程发起绑定请求
	 * 
	 * @param callback
	 * 
	 */
	public void bindDevice(final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					// Same pattern with the device variant: true here, false in unbindDevice.
					PushApi.bindDevice(true, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}	
	
	/**
	 * 
	 * 在后台线程发起解绑请求
	 * 
	 * @param callback
	 * 
	 */
	public void unbindDevice(final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					PushApi.bindDevice(false, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}	
	
	/**
	 * 
	 * 在后台线程发起请求(绑定、解绑)
	 * 
	 * @param callback
	 * 
	 */
	public void bindAccount(final boolean isBind, final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					// The caller's flag is passed through unchanged, so one method serves both
					// bind and unbind.
					PushApi.bindAccount(isBind, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}
	
	/**
	 * 注册接口请求(绑定、解绑)
	 */
	public void registerAndBind(final boolean isBind, final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					PushApi.registerAndBind(isBind, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}
	
	
	/**
	 * 获取推送参数
	 * 
	 */
	public void getPushParams(final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					PushApi.getPushParams(callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}
	
	
	/*
	 * 请求设置设置接受推送时间
	 * 
	 * @param startTime
	 * 
	 * @param endTime
	 * 
	 * @param callback
	 */
	public void setReceiveTime(final long startTime, final long endTime, final ResultCallback callback) {
		new Thread() {
			public void run() {
				super.run();
				try {
					// Start and end times are forwarded as given, with no range or order check
					// here.
					PushApi.setReceiveTime(startTime, endTime, callback);
				} catch (IOException e) {
					e.printStackTrace();
					CallbackUtils.ioErrorCallback(callback);
				}
			}
		}.start();
	}
}
