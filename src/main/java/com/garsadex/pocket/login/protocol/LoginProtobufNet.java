/*
 * Sends the account-related protobuf requests (the login handshake, encrypted authentication,
 * logout, password change and forced change, QR code login, password recovery and web kick) and
 * reports each outcome through a ResultCallback. Each blocking method fills a Wire request message
 * and sends it through NetworkSender with an action code. It then parses the returned bytes into
 * the matching response class and turns a negative result code into an error callback. Responses
 * carrying replacement server addresses go through saveIpList into the DNS cache, and findPassword
 * then reconnects and retries itself, capped by the instance's requestCounter. The Async wrappers
 * run the blocking call off the caller's thread and turn an IOException into an exception
 * callback.
 */
package com.garsadex.pocket.login.protocol;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.account.LoginRecorder;
import com.garsadex.pocket.common.ResultUtils;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.util.ServerTimeSync;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.IpUtils;
import com.garsadex.pocket.connect.dns.DnsCacheManagement;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.device.DeviceInfo;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.protobuf.PB_AthAlgorithm;
import com.garsadex.pocket.protobuf.PB_AthAuthReq;
import com.garsadex.pocket.protobuf.PB_AthAuthRsp;
import com.garsadex.pocket.protobuf.PB_AthFindPasswordReq;
import com.garsadex.pocket.protobuf.PB_AthFindPasswordRsp;
import com.garsadex.pocket.protobuf.PB_AthKickWebReq;
import com.garsadex.pocket.protobuf.PB_AthKickWebRsp;
import com.garsadex.pocket.protobuf.PB_AthLoginReq;
import com.garsadex.pocket.protobuf.PB_AthLoginRsp;
import com.garsadex.pocket.protobuf.PB_AthLogoutReq;
import com.garsadex.pocket.protobuf.PB_AthLogoutRsp;
import com.garsadex.pocket.protobuf.PB_AthModifyPasswordReq;
import com.garsadex.pocket.protobuf.PB_AthModifyPasswordRsp;
import com.garsadex.pocket.protobuf.PB_AthPwdForceModifyReq;
import com.garsadex.pocket.protobuf.PB_AthPwdForceModifyRsp;
import com.garsadex.pocket.protobuf.PB_AthWebStatus;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.protobuf.PB_TdcLoginReq;
import com.garsadex.pocket.protobuf.PB_TdcLoginRsp;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.utils.crypto.HashUtils;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 登陆相关的网络请求类
 * 
 */
public class LoginProtobufNet {

	// 防止因为网络原因或者Dns 无法解析进行递归
	private AtomicInteger requestCounter = new AtomicInteger(0);

	/**
	 * 登陆模式
	 * 
	 */
	public static enum LoginType {
		/**
		 * barCodeLogin sends this as login_type 0.
		 */
		WEB,
		/**
		 * barCodeLogin sends this as login_type 1.
		 */
		CONTRAL,
	}

	/**
	 * Selects which action code findPassword sends and which extra request fields it fills in.
	 */
	public static enum FindPasswordType {
		/**
		 * Sent as FIND_PASSWORD_AUTO_LOGIN or FIND_PASSWORD_LOGIN depending on the request's
		 * autoLogin flag.
		 */
		AFPT_LOGIN,
		/**
		 * 获取验证码
		 */
		AFPT_CAPTCHA,

		/**
		 * 重发
		 */
		AFPT_RESEND,

		/**
		 * 修改密码
		 */
		AFPT_MODIFY,
		/**
		 * 获取密码
		 */
		AFPT_GET_PASSWD
	}

	/**
	 * 异步登陆请求
	 * 
	 * @param loginInfo
	 *            登陆相关的请求参数
	 * @param callback
	 *            登陆的回调对象
	 */
	public void loginAsync(final LoginDeviceInfo loginInfo, final ResultCallback callback) {
		// Uses a plain Thread rather than BackgroundTask, so every callback from login fires on
		// this new thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					login(loginInfo, callback);
				} catch (IOException e) {
					// Only an IOException, such as a failed parse of the response bytes, is turned
					// into an exception callback here.
					AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}).start();
	}

	/**
	 * Performs the first step of login: it sends the account and device details and returns an
	 * EncryptedLoginPayload holding the server's seed, cipher algorithm and update fields. Every
	 * exit reports through the callback exactly once, except when an exception is thrown.
	 */
	public void login(LoginDeviceInfo loginInfo, ResultCallback callback) throws IOException {
		// 初始化返回结果
		CallbackResult<EncryptedLoginPayload> callbackData = new CallbackResult<EncryptedLoginPayload>();

		ConnectManager cm = ConnectManager.getInstance();
		// The request is refused only when the manager is not connected and its state is nonzero.
		// The error is reported first and a new connection is then started, so a later call can
		// succeed.
		if (!cm.isConnected() && cm.getConnectState() != 0) {
			CallbackUtils.connectErrorCallback(callback);
			cm.connect();
			return;
		}

		// 组装网络请求数据
		PB_AthLoginReq req = new PB_AthLoginReq();
		req.domain_name = loginInfo.domainName;
		req.login_account = loginInfo.loginAccount;
		req.client_version = loginInfo.clientVersion;
		req.cdt = loginInfo.devType;
		req.unique_code = loginInfo.uniqueCode;
		final DeviceInfo devi = new DeviceInfo();
		// The server receives the textual form of a fresh DeviceInfo.
		req.device_info = devi.toString();

		// 添加系统版本
		req.client_system = Build.VERSION.SDK_INT + "";

		// The network id makes the preference key specific to the current network, so each network
		// keeps its own stored pool version.
		String netId = DnsCacheManagement.getInstance().getNetId();
		// The stored IP pool version is keyed per network id, the key VerifyProtoNet.updateIpPool
		// writes.
		req.ip_pool_ver = MoaApplication.getInstance().getPreferences().getInt("ip_pool_version" + netId);

		// 签名
		String code = null;
		try {
			// If reading the unique code throws, android_unique_flag stays unset and code stays
			// null, which the SIGNATURE_ERROR branch below logs.
			code = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());
			req.android_unique_flag = code;
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
		}

		MoaResult moaResult = new MoaResult();

		AppLogger.logRequest(LoginProtobufNet.class.getSimpleName(), ActionCodes.LOGIN, req);
		// 发起网络请求
		int result = NetworkSender.sendWithTimeout((short) 2, ActionCodes.LOGIN, req.toByteArray(), moaResult, 10);
		if (result == 0) {
			if (ResultUtils.isEmpty(moaResult.objectBytes)) {
				CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
			} else {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				// A malformed body makes parseFrom throw an IOException, which reaches
				// loginAsync's catch.
				PB_AthLoginRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthLoginRsp.class);
				Integer rspResult = rsp.result;

				// 回头判断是否有IP。如果有IP就要把IP打入到dns中
				if (rspResult != null) {
					if (rspResult < 0) {
						// The server asks for a switch of address. The listed hosts are resolved
						// into the DNS cache, and the caller still receives the error code.
						if (ErrorCodes.SWITCH_IP == rspResult) {// 更换IP
							List<String> httpIps = rsp.ips;
							saveIpList(httpIps);
							CallbackUtils.errorCallback(callback, rspResult);
							return;
						} else if (ErrorCodes.SWITCH_IP_CONVERTED == rspResult) {
							// Same as SWITCH_IP, except the addresses first pass through
							// IpUtils.convertIps before being resolved.
							List<String> httpIps = IpUtils.convertIps(rsp.ips);
							saveIpList(httpIps);
							CallbackUtils.errorCallback(callback, rspResult);
							return;
						} else if (ErrorCodes.LOGIN_ERROR_WITH_INFO == rspResult) {
							EncryptedLoginPayload encryptedLoginInfoHolder = new EncryptedLoginPayload();
							copyLoginResponse(rsp, encryptedLoginInfoHolder);
							callbackData.data = encryptedLoginInfoHolder;
							CallbackUtils.errorCallback(callback, callbackData, rspResult);
							return;
						} else if (ErrorCodes.SIGNATURE_ERROR == rspResult) {
							if (TextUtils.isEmpty(code)) {
								AppLogger.log(LoginProtobufNet.class.getSimpleName(), "登陆失败：没有获取到签名 ");
							}
							CallbackUtils.errorCallback(callback, rspResult);
							return;
						} else if (rspResult < 0) {
							CallbackUtils.errorCallback(callback, rspResult);
							return;
						}
					}
				}
				EncryptedLoginPayload encryptedLoginInfoHolder = new EncryptedLoginPayload();
				// The server's auth_seed becomes the payload's cipherData, and server_version is
				// kept as cipherName.
				encryptedLoginInfoHolder.cipherData = rsp.auth_seed.toByteArray();
				String version = rsp.server_version;
				encryptedLoginInfoHolder.cipherName = version;
				// Versions starting with "1.0" are rejected. For example, "1.0.5" gives the prefix
				// "1.0" and produces UNSUPPORTED_SERVER_VERSION, while "1.1" passes on.
				if (!TextUtils.isEmpty(version) && "1.0".equals(version.subSequence(0, 3))) {
					CallbackUtils.errorCallback(callback, ErrorCodes.UNSUPPORTED_SERVER_VERSION);
					return;
				} else {
					// An absent algorithm or any value other than AES falls back to PBALGO_NONE.
					PB_AthAlgorithm algo = rsp.auth_algo;
					if (algo != null) {
						switch (algo) {
						case PBALGO_NONE:
							encryptedLoginInfoHolder.algorithm = EncryptedLoginPayload.EncryptAlgorithm.PBALGO_NONE;
							break;
						case PBALGO_AES:
							encryptedLoginInfoHolder.algorithm = EncryptedLoginPayload.EncryptAlgorithm.PBALGO_AES;
							break;
						default:
							encryptedLoginInfoHolder.algorithm = EncryptedLoginPayload.EncryptAlgorithm.PBALGO_NONE;
							break;
						}
					} else {
						encryptedLoginInfoHolder.algorithm = EncryptedLoginPayload.EncryptAlgorithm.PBALGO_NONE;
					}
				}

				// 更新IP池
				VerifyProtoNet.updateIpPool(rsp.ip_pool);

				// The version and update fields are copied as they are for the
				// LOGIN_ERROR_WITH_INFO case, and the payload version is fixed at 0.
				copyLoginResponse(rsp, encryptedLoginInfoHolder);
				encryptedLoginInfoHolder.version = 0;
				callbackData.data = encryptedLoginInfoHolder;
				callback.onResult(callbackData);
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 保存ip列表到DNS
	 * 
	 * @param ips
	 */
	public void saveIpList(List<String> ips) {
		// A null list is ignored without touching the cache. A non-null list always reaches
		// updateIpList, even when it is empty or nothing resolves, in which case the list passed
		// is empty.
		if (ips != null) {
			List<DnsCacheManagement.IpProperty> list = new ArrayList<DnsCacheManagement.IpProperty>();
			for (String string : ips) {
				if (!TextUtils.isEmpty(string)) {
					// One host may resolve to several addresses, and each becomes its own
					// IpProperty. For example, two hosts resolving to two addresses each yield
					// four entries.
					InetAddress[] inetAddress = DnsCacheManagement.resolve(string);
					if (inetAddress != null) {
						for (InetAddress ia : inetAddress) {
							if (ia != null) {
								DnsCacheManagement.IpProperty property = new DnsCacheManagement.IpProperty();
								property.ip = ia.getHostAddress();
								list.add(property);
							}
						}
					}
				}
			}
			DnsCacheManagement.getInstance().updateIpList(list);
		}
	}

	/**
	 * latest_client_ver goes to iv, update_url goes to key, and update_info is copied into a new
	 * list. A missing update_info becomes an empty list, never null.
	 */
	private void copyLoginResponse(PB_AthLoginRsp rsp, EncryptedLoginPayload payload) {
		payload.iv = rsp.latest_client_ver;
		payload.key = rsp.update_url;
		List<String> list = rsp.update_info;
		List<String> res = new ArrayList<String>();
		if (list != null) {
			for (String string : list) {
				res.add(string);
			}
		}
		payload.extraTags = res;
	}

	/**
	 * 加密认证请求
	 * 
	 * @param userPwdHolder
	 *            加密后的认证数据
	 * @param callback
	 *            对异步结果的回调通知对象
	 */
	public void authenticate(EncryptedKeyHolder userPwdHolder, ResultCallback callback) throws IOException {
		// 封装请求数据
		PB_AthAuthReq req = new PB_AthAuthReq();
		// The already encrypted key bytes are sent unchanged as encrypt_data.
		req.encrypt_data = ByteString.of(userPwdHolder.keyBytes);

		MoaResult moaResult = new MoaResult();

		// 发起网络请求
		int result = NetworkSender.sendWithTimeout((short) 2, ActionCodes.AUTH, req.toByteArray(), moaResult, 20);

		CallbackResult<LoginResponse> callbackResult = new CallbackResult<LoginResponse>();

		if (result == 0) {
			if (ResultUtils.isEmpty(moaResult.objectBytes)) {
				CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
			} else {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthAuthRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthAuthRsp.class);
				Integer rspResult = rsp.result;
				// 回头判断是否有IP。如果有IP就要把IP打入到dns中
				if (rspResult != null && rspResult < 0) {
					if (rspResult == ErrorCodes.SWITCH_IP) {// 更换IP
						List<String> httpIps = rsp.ips;
						saveIpList(httpIps);
					} else if (ErrorCodes.SWITCH_IP_CONVERTED == rspResult) {// 更换IP
						List<String> httpIps = IpUtils.convertIps(rsp.ips);
						saveIpList(httpIps);
					}
					CallbackUtils.errorCallback(callback, rspResult);
					return;
				}
				LoginResponse loginResponse = new LoginResponse();
				loginResponse.userId = rsp.pid;

				String serverPid = String.valueOf(loginResponse.userId);
				// The server-assigned pid is recorded before the rest of the response is read.
				LoginRecorder.recordPid(serverPid);

				loginResponse.deviceId = rsp.did;
				// The server's ticket becomes the session key.
				loginResponse.sessionKey = rsp.ticket.toByteArray();
				PB_AthWebStatus status = rsp.web_status;
				// A null status, or any value other than online or offline, leaves webState at its
				// default.
				if (status != null) {
					switch (status) {
					case AWS_ONLINE: // 在线
						loginResponse.webState = WebLoginState.WEB_ONLINE;
						break;
					case AWS_OFFLINE:// 离线
						loginResponse.webState = WebLoginState.WEB_OFFLINE;
						break;
					default:
						break;
					}
				}

				// 设置pid类型
				PB_PidType pt = rsp.ptype;
				// pidType is left at its default when ptype is missing or unrecognised.
				if (pt != null) {
					switch (pt) {
					case PID_PERSONAL:
						loginResponse.pidType = PidType.PERSONAL;
						break;
					case PID_PUBLIC:
						loginResponse.pidType = PidType.PUBLIC;
						break;
					case PID_ADMIN:
						loginResponse.pidType = PidType.ADMIN;
						break;
					default:
						break;
					}
				}

				// 设置私有云状态
				Integer privateCloudStatus = rsp.is_private_cloud;
				// The status is stored first and then cleared if SessionState does not report it
				// enabled. A missing field also clears it, so a value from an earlier session
				// never carries over.
				if (privateCloudStatus != null) {
					// 缓存私有云状态
					SessionState.setPrivateCloudStatus(privateCloudStatus);
					if (SessionState.isPrivateCloudEnabled()) {
						AppLogger.log(LoginProtobufNet.class.getSimpleName(), " is private cloud");
					} else {
						// 清空缓存
						SessionState.clearPrivateCloudStatus();
					}
				} else {
					SessionState.clearPrivateCloudStatus();
				}

				loginResponse.message = rsp.domain_name;

				loginResponse.code = 0;
				if (rsp.sheet_status != null) {
					// 设置是否新用户
					loginResponse.isNewUser = (rsp.sheet_status & 1) == 1;
				} else {
					loginResponse.isNewUser = true;
				}

				// The server time fills both serverTime and lastLoginTime, syncs the local clock
				// offset and is saved as login_time. app_connect_time, by contrast, uses the
				// device's own clock.
				loginResponse.serverTime = rsp.server_time;
				loginResponse.lastLoginTime = rsp.server_time;
				new ServerTimeSync().sync(rsp.server_time);
				MoaApplication.getInstance().getPreferences().saveLong("login_time", rsp.server_time.longValue());
				MoaApplication.getInstance().getPreferences().saveLong("app_connect_time", System.currentTimeMillis());
				callbackResult.data = loginResponse;
				// The connect status recorder learns of the success before the caller's callback
				// runs.
				new ConnectStatusRecorder().onLoginSuccess();// 登陆成功时记录
				callback.onResult(callbackResult);
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 异步退出登录
	 * 
	 * @param callback
	 */
	public static void logoutAsync(final ResultCallback callback) {
		// With no callback, nothing is sent and PushApi is not told of the logout.
		if (callback == null) {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "callback is null ");
			return;
		} else {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "asynLogout");
			new BackgroundTask() {
				@Override
				public void doWork() {
					// Push logout happens before the request is sent, whatever the request's
					// outcome.
					PushApi.onLogout();
					try {
						logout(callback);
					} catch (IOException e) {
						AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
						CallbackUtils.exceptionCallback(callback);
					}
				}
			}.start(callback);
		}
	}

	/**
	 * 用户注销
	 * 
	 * @param callback
	 *            对异步结果的回调通知对象
	 */
	public static void logout(ResultCallback callback) throws IOException {
		MoaResult moaResult = new MoaResult();

		PB_AthLogoutReq req = new PB_AthLogoutReq();

		// 发起网络请求
		int result = NetworkSender.sendWithTimeout((short) 2, ActionCodes.LOGOUT, req.toByteArray(), moaResult, 3);
		CallbackResult<Integer> callbackResult = new CallbackResult<Integer>();
		if (result == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthLogoutRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthLogoutRsp.class);

				Integer rspResult = rsp.result;
				// A missing result code counts as success and is reported as data 0.
				if (rspResult != null && rspResult < 0) {
					CallbackUtils.errorCallback(callback, rspResult);
				} else {
					callbackResult.data = 0;
					callback.onResult(callbackResult);
				}
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 异步修改密码
	 * 
	 * @param request
	 * @param callback
	 */
	public static void modifyPasswordAsync(final LoginAccount request, final ResultCallback callback) {
		// Both a null request and a null callback return after only logging, so nothing is sent
		// and no callback fires.
		if (request == null) {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "request is null ! ");
			return;
		} else if (callback == null) {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "callback is null ");
			return;
		}
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					modifyPassword(request, callback);
				} catch (IOException e) {
					AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}.start(callback);
	}

	/**
	 * 修改密码
	 * 
	 * @param account
	 *            旧密码和新密码
	 * @param callback
	 *            对异步结果的回调通知对象
	 */
	public static void modifyPassword(LoginAccount account, ResultCallback callback) throws IOException {
		MoaResult moaResult = new MoaResult();

		PB_AthModifyPasswordReq req = new PB_AthModifyPasswordReq();
		// The account's username field supplies the old password and its password field the new
		// one. Each is hashed with HashUtils over its default-charset bytes, and an empty value
		// leaves the field null.
		String oldpwd = account.username;
		ByteString bs = null;
		if(!TextUtils.isEmpty(oldpwd)){
			bs = ByteString.of(HashUtils.hash(oldpwd.getBytes()));
		}
		req.old_password = bs;

		String newpwd = account.password;
		bs = null;
		if(!TextUtils.isEmpty(newpwd)){
			bs = ByteString.of(HashUtils.hash(newpwd.getBytes()));
		}
		req.new_password = bs;
		// 发起网络请求
		int result = NetworkSender.sendWithTimeout((short) 2, ActionCodes.MODIFY_PASSWORD, req.toByteArray(),
				moaResult, 30);
		CallbackResult<Integer> callbackResult = new CallbackResult<Integer>();
		if (result == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthModifyPasswordRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthModifyPasswordRsp.class);
				Integer rspResult = rsp.result;
				// A negative code produces an error callback, and zero or null produces success. A
				// positive nonzero code invokes neither callback.
				if (rspResult != null && rspResult != 0) {
					if (rspResult < 0) {
						CallbackUtils.errorCallback(callback, rspResult);
					}
				} else {
					callbackResult.data = 0;
					callback.onResult(callbackResult);
				}

			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 异步强制用户修改密码
	 * 
	 * @param pwd
	 * @param callback
	 */
	public static void forceModifyPasswordAsync(final String pwd, final ResultCallback callback) {
		// An empty password returns after logging, but a null callback throws a
		// NullPointerException on the calling thread.
		if (TextUtils.isEmpty(pwd)) {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "pwd is null or empty ! ");
			return;
		} else if (callback == null) {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "callback is null ");
			throw new NullPointerException("callback is null ");
		}
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					forceModifyPassword(pwd, callback);
				} catch (IOException e) {
					AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}.start(callback);
	}

	/**
	 * 强制用户修改密码
	 * 
	 * @param callback
	 *            对异步结果的回调通知对象
	 */
	public static void forceModifyPassword(String pwd, ResultCallback callback) throws IOException {
		MoaResult moaResult = new MoaResult();

		PB_AthPwdForceModifyReq req = new PB_AthPwdForceModifyReq();

		ByteString bs = null;
		// An empty pwd leaves password null; forceModifyPasswordAsync never passes one, but direct
		// callers can.
		if (!TextUtils.isEmpty(pwd))
			bs = ByteString.of(HashUtils.hash(pwd.getBytes()));
		req.password = bs;
		// 发起网络请求
		int result = NetworkSender.send((short) 2, ActionCodes.FORCE_MODIFY_PASSWORD, req.toByteArray(), moaResult);
		CallbackResult<Integer> callbackResult = new CallbackResult<Integer>();
		if (result == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthPwdForceModifyRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthPwdForceModifyRsp.class);
				Integer rspResult = rsp.result;
				// The result handling matches modifyPassword: a positive nonzero code invokes no
				// callback.
				if (rspResult != null && rspResult != 0) {
					if (rspResult < 0) {
						CallbackUtils.errorCallback(callback, rspResult);
					}
				} else {
					callbackResult.data = 0;
					callback.onResult(callbackResult);
				}
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 二维码登录web或者中控
	 * 
	 * @param tdcInfo
	 *            二维码信息
	 * @param ticket
	 *            认证票据
	 * @param type
	 *            登陆模式
	 * @param callback
	 *            返回登陆结果的回调
	 * @throws IOException
	 */
	public static void barCodeLogin(String tdcInfo, byte[] ticket, LoginType type, ResultCallback callback)
			throws IOException {
		MoaResult moaResult = new MoaResult();
		CallbackResult<Integer> barCodeResult = new CallbackResult<Integer>();
		PB_TdcLoginReq req = new PB_TdcLoginReq();
		req.tdc_info = tdcInfo;
		req.ticket = ByteString.of(ticket);
		// A null type falls to the else branch and throws before anything is sent.
		if (type == LoginType.WEB) {
			req.login_type = 0;
		} else if (type == LoginType.CONTRAL) {
			req.login_type = 1;
		} else {
			final String msg = "barCodeLogin:  Unknown login type  " + type;
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), msg);
			throw new IllegalArgumentException(msg);
		}

		// 发起网络请求
		int rc = NetworkSender.send((short) 10, ActionCodes.TDC_LOGIN, req.toByteArray(), moaResult);

		if (rc == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_TdcLoginRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_TdcLoginRsp.class);

				Integer rspResult = rsp.result;
				if (rspResult != null && rspResult < 0) {
					CallbackUtils.errorCallback(callback, rspResult);
				} else {
					// Any non-negative code is passed through as the data, with null becoming 0.
					barCodeResult.data = rspResult == null ? 0 : rspResult;
					callback.onResult(barCodeResult);
				}
			}
		} else {
			CallbackUtils.errorCallback(callback, rc);
		}
	}

	/**
	 * 找回密码相关请求
	 * 
	 * @param loginRequest
	 * @param callback
	 * @throws IOException
	 */
	public void findPassword(LoginRequest loginRequest, ResultCallback callback) throws IOException {
		// This method is an instance method because its retries share this object's
		// requestCounter.
		MoaResult moaResult = new MoaResult();
		CallbackResult callbackResult = new CallbackResult();
		ConnectManager cm = ConnectManager.getInstance();
		// Unlike login, a refused request here does not start a new connection.
		if (!cm.isConnected() && cm.getConnectState() != 0) {
			CallbackUtils.connectErrorCallback(callback);
			return;
		}
		PB_AthFindPasswordReq req = new PB_AthFindPasswordReq();
		// The null checks run only after the connection check, so a disconnected call reports a
		// connect error even when the arguments are null.
		if (loginRequest == null || loginRequest.account == null || loginRequest.endpoint == null) {
			throw new NullPointerException();
		}
		req.login_account = loginRequest.account;
		int type;
		if (FindPasswordType.AFPT_CAPTCHA == loginRequest.endpoint) {
			// A captcha request needs sessionId, which is sent as the captcha field.
			if (loginRequest.sessionId == null) {
				throw new NullPointerException();
			} else {
				req.captcha = loginRequest.sessionId;
				type = ActionCodes.FIND_PASSWORD_CAPTCHA;
				System.out.println("get captcha");
			}
		} else if (FindPasswordType.AFPT_LOGIN == loginRequest.endpoint) {
			System.out.println("login");
			// 登陆
			if (loginRequest.autoLogin) {
				type = ActionCodes.FIND_PASSWORD_AUTO_LOGIN;
			} else {
				type = ActionCodes.FIND_PASSWORD_LOGIN;
			}
		} else if (FindPasswordType.AFPT_MODIFY == loginRequest.endpoint) {
			// nonce carries the new password. A null nonce throws, while an empty one sends a null
			// new_password.
			if (loginRequest.nonce == null)
				throw new NullPointerException();
			String newpwd = loginRequest.nonce;
			ByteString pwdByte = null;
			if(!TextUtils.isEmpty(newpwd)){
				pwdByte = ByteString.of(HashUtils.hash(newpwd.getBytes()));
			}
			req.new_password = pwdByte;
			req.unique_code = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());
			type = ActionCodes.FIND_PASSWORD_MODIFY;
			System.out.println("modify");
		} else if (FindPasswordType.AFPT_RESEND == loginRequest.endpoint) {
			System.out.println("resend");
			type = ActionCodes.FIND_PASSWORD_RESEND;
		} else if (FindPasswordType.AFPT_GET_PASSWD == loginRequest.endpoint) {
			// 获取密码
			System.out.println("get_passwd");
			type = ActionCodes.FIND_PASSWORD_GET_PASSWD;
			// The did field is filled from expireTime.
			req.did = loginRequest.expireTime;
		} else {
			AppLogger.log(LoginProtobufNet.class.getSimpleName(), "error operation");
			return;
		}

		// 发起网络请求
		int result = NetworkSender.sendWithTimeout((short) 2, type, req.toByteArray(), moaResult, 30);

		if (result == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthFindPasswordRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthFindPasswordRsp.class);

				Integer rspResult = rsp.result;
				// FIND_PASSWORD_NON_FATAL counts as success, and its code is handed over in
				// errorCode (isError stays false) along with the domains.
				if (rspResult != null && rspResult < 0 && rspResult != ErrorCodes.FIND_PASSWORD_NON_FATAL) {

					if (rspResult == ErrorCodes.SWITCH_IP) {// 更换IP
						List<String> httpIps = rsp.ips;
						saveIpList(httpIps);
						ConnectManager.getInstance().reconnect();
						// requestCounter is only incremented, so the three-retry budget counts
						// across all findPassword calls on this instance. Retries run while it
						// reads 0, 1 and 2, and the fourth switch reports the error.
						if (requestCounter.getAndIncrement() < 3) {
							// The recursive call repeats the connection check, rebuilds the
							// request and sends it over the connection just reopened.
							findPassword(loginRequest, callback);
						} else {
							callbackResult.errorCode = rspResult;
							CallbackUtils.errorCallback(callback, rspResult);
						}
					} else if (rspResult == ErrorCodes.SWITCH_IP_CONVERTED) {
						List<String> httpIps = IpUtils.convertIps(rsp.ips);
						saveIpList(httpIps);
						ConnectManager.getInstance().reconnect();
						if (requestCounter.getAndIncrement() < 3) {
							findPassword(loginRequest, callback);
							return;
						} else {
							callbackResult.errorCode = rspResult;
							CallbackUtils.errorCallback(callback, rspResult);
						}
					} else {
						callbackResult.errorCode = rspResult;
						CallbackUtils.errorCallback(callback, rspResult);
					}
				} else {
					// Success, including FIND_PASSWORD_NON_FATAL, returns the domains list with
					// errorCode set to the server code, or 0 when it is missing.
					callbackResult.list = rsp.domains;
					callbackResult.errorCode = rspResult == null ? 0 : rspResult;
					callback.onResult(callbackResult);
				}
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 踢出web端登陆
	 * 
	 * @param callback
	 * @throws IOException
	 */
	public static void kickWeb(ResultCallback callback) throws IOException {
		MoaResult moaResult = new MoaResult();
		CallbackResult<Integer> callbackResult = new CallbackResult<Integer>();
		PB_AthKickWebReq req = new PB_AthKickWebReq();
		// 发起网络请求
		int result = NetworkSender.send((short) 2, ActionCodes.KICK_WEB, req.toByteArray(), moaResult);

		if (result == 0) {
			// 返回数据为空时不回调
			if (!ResultUtils.isEmpty(moaResult.objectBytes)) {
				// 将二进制数据转化为对象
				Wire wi = new Wire();
				PB_AthKickWebRsp rsp = wi.parseFrom(moaResult.objectBytes, PB_AthKickWebRsp.class);

				Integer rspResult = rsp.result;
				if (rspResult != null && rspResult < 0) {
					callbackResult.data = rspResult;
					CallbackUtils.errorCallback(callback, rspResult);
				} else {
					// isError is set explicitly before the success callback.
					callbackResult.isError = false;
					callbackResult.data = rspResult == null ? 0 : rspResult;
					callback.onResult(callbackResult);
				}
			}
		} else {
			CallbackUtils.errorCallback(callback, result);
		}
	}

	/**
	 * 异步踢出web登陆
	 * 
	 * @param callback
	 */
	public static void kickWebAsync(final ResultCallback callback) {
		// Unlike the other async wrappers, there is no null check on the callback before the task
		// is started with it.
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					kickWeb(callback);
				} catch (IOException e) {
					AppLogger.log(LoginProtobufNet.class.getSimpleName(), Log.getStackTraceString(e));
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}.start(callback);
	}
}
