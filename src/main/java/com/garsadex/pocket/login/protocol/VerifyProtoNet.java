/*
 * Verifies a login ticket with the server over protobuf and reports the outcome through a
 * ResultCallback. verifyOnWorker hands the work to a BackgroundTask that calls verifySync,
 * verifySync runs on the caller's thread, and verifyAsync starts a plain thread. All three reach
 * doVerify, which builds the request, sends it and parses the response, and each exit ends in
 * either onResult or an error callback. On success it also stores the returned IP pool through
 * updateIpPool, update hints in preferences, server time and private-cloud status. The static
 * verifying flag marks a doVerify in progress.
 */
package com.garsadex.pocket.login.protocol;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.ResultUtils;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.common.util.ServerTimeSync;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.IpUtils;
import com.garsadex.pocket.connect.dns.DnsCacheManagement;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.device.DeviceInfo;
import com.garsadex.pocket.login.state.LoginState;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketRsp;
import com.garsadex.pocket.protobuf.PB_AthWebStatus;
import com.garsadex.pocket.protobuf.PB_EntryIp;
import com.garsadex.pocket.protobuf.PB_EntryIpPool;
import com.garsadex.pocket.protobuf.PB_EntryIpType;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.account.LoginRecorder;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.crypto.AesUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.utils.BackgroundTask;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登陆，认证，验证等操作
 */
public class VerifyProtoNet {
    /**
     * Reset to 0 by doVerify once it reaches 3; no other code in this class assigns it.
     */
    public static int retryCount = 0;
    /**
     * Set true at the start of doVerify and cleared in its outer finally on every path, including
     * the already-verified shortcut.
     */
    public static AtomicBoolean verifying = new AtomicBoolean();

    /**
     * 在后台任务中执行同步认证
     */
    public static synchronized void verifyOnWorker(final VerifyRequest request, final boolean dnsChange, final ResultCallback callback) {
        // The class lock covers only these checks and the scheduling; the worker later takes the
        // lock again inside verifySync. A null request or callback is only logged, so the caller
        // gets no callback at all.
        if (request == null) {
            AppLogger.log("VerifyProtoNet", "request is null ");
            return;
        }

        if (callback == null) {
            AppLogger.log("VerifyProtoNet", "callback is null ");
            return;
        }

        new BackgroundTask() {
            @Override
            public void doWork() {
                try {
                    // An IOException reaching this catch has already produced error 16 on the
                    // callback, because every call that can throw it sits inside doVerify's inner
                    // try, whose finally reports it.
                    verifySync(request, dnsChange, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start(callback);
    }

    /**
     * 同步认证
     *
     * @param dnsChange 为true时先检查网络连接状态
     */
    public static synchronized void verifySync(final VerifyRequest request, final boolean dnsChange, final ResultCallback callback)
            throws IOException {
        // dealReConn true lets an already verified connection answer at once. The class lock is
        // held for the whole network round trip, so other synchronized entry points wait until it
        // returns.
        doVerify(request, dnsChange, callback, true);
    }


    /**
     * 异步认证
     */
    public static synchronized void verifyAsync(final VerifyRequest request, final boolean dnsChange, final ResultCallback callback) {
        if (request == null) {
            AppLogger.log("VerifyProtoNet", "request is null ");
            return;
        }

        if (callback == null) {
            AppLogger.log("VerifyProtoNet", "callback is null ");
            return;
        }

        AppLogger.log("VerifyProtoNet", "开始异步认证");
        // The new thread calls doVerify outside the class lock and with dealReConn false, so a
        // request is sent even when ConnectStatusRecorder already reports verified.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doVerify(request, dnsChange, callback, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //认证核心方法
    private static void doVerify(final VerifyRequest request, final boolean dnsChange, final ResultCallback callback, boolean dealReConn)
            throws IOException {
        try {
            verifying.set(true);
            AppLogger.log("VerifyProtoNet", "同步认证");
            if ((retryCount >= 3)) {
                retryCount = 0;
            }

            //已经验证成功，直接回调
            if (dealReConn && ConnectStatusRecorder.VerifyStatus.instance.isVerified()) {
                AppLogger.log("VerifyProtoNet", " already verified");
                ResultCallback.CallbackResult<VerifyResult> callbackResult = new ResultCallback.CallbackResult<VerifyResult>();
                VerifyResult result = new VerifyResult();
                result.deviceId = request.deviceId;
                result.accountId = request.accountId;
                callbackResult.data = result;
                callback.onResult(callbackResult);
                return;
            }

            // Every exit below that should notify the callback sets state; a path that leaves it
            // None, such as an empty response or a thrown exception, is reported as error 16 by
            // the finally.
            LoginState state = LoginState.None;//记录当前的登录状态，方便记录
            try {
                MoaResult moaResult = new MoaResult();
                ResultCallback.CallbackResult<VerifyResult> callbackResult = new ResultCallback.CallbackResult<VerifyResult>();
                //1.1 检查网络状态
                if (dnsChange) {
                    ConnectManager manager = ConnectManager.getInstance();
                    // Offline needs both isConnected false and a connect state other than 0; when
                    // dnsChange is false no check is made at all.
                    boolean offline = !manager.isConnected() && manager.getConnectState() != 0;
                    if (offline) {
                        CallbackUtils.connectErrorCallback(callback);
                        state = LoginState.Error;//记录登陆状态
                        return;
                    }
                }
                //1.2 凭证，按配置的算法加密
                byte[] ticket = request.ticket;

                // Decoded with the platform default charset. When AES is configured this string is
                // the key, and the time below is what gets encrypted.
                String strTicket = new String(request.ticket);
                //构造向服务器传递的时间
                StringBuilder time = new StringBuilder();
                // Pads the millisecond clock to 16 characters with leading zeros: a 13-digit value
                // gets three zeros in front, giving 16 digits.
                time.append(System.currentTimeMillis());
                if (time.length() < 16) {
                    int length = time.length();
                    for (int i = 0; i < 16 - length; i++) {
                        time.insert(0, "0");
                    }
                } else {
                    time.substring(time.length() - 16, time.length());
                }

                // Only the exact name PBALGO_AES turns on encryption; a missing or different value
                // leaves the ticket as is.
                String algorithm = MoaApplication.getInstance().getPreferences().getString("Algorithm");
                if (algorithm != null) {
                    try {
                        if (algorithm.equals(EncryptedLoginPayload.EncryptAlgorithm.PBALGO_AES.name())) {
                            ticket = AesUtils.encrypt(time.toString(), strTicket);
                        }
                    } catch (Exception e) {
                        AppLogger.error("VerifyProtoNet", e);
                    }
                }

                //1.3 设置协议参数
                PB_AthVerifyTicketReq pb_VerifyReq = new PB_AthVerifyTicketReq();
                pb_VerifyReq.did = request.deviceId;
                pb_VerifyReq.pid = request.accountId;
                if (ticket != null) {
                    pb_VerifyReq.ticket = ByteString.of(ticket);
                }
                pb_VerifyReq.unique_code = request.uniqueCode;
                pb_VerifyReq.device_info = new DeviceInfo().toString();
                pb_VerifyReq.client_system = Build.VERSION.SDK_INT + "";
                String netId = DnsCacheManagement.getInstance().getNetId();
                // Reads the pool version stored per network id, the same key updateIpPool writes
                // after a successful verify.
                pb_VerifyReq.ip_pool_ver = MoaApplication.getInstance().getPreferences().getInt("ip_pool_version" + netId);
                String flag = null;
                // If the unique code cannot be read, the failure is logged and android_unique_flag
                // stays unset; flag stays null and is checked again on SIGNATURE_ERROR.
                try {
                    flag = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());
                    pb_VerifyReq.android_unique_flag = flag;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.log("VerifyProtoNet", Log.getStackTraceString(e));
                }

                if ((algorithm != null) && algorithm.equals(EncryptedLoginPayload.EncryptAlgorithm.PBALGO_AES.name())) {
                    // The padded time string itself is also sent, as bytes in the platform default
                    // charset, whenever AES is configured, even if encrypting the ticket failed.
                    pb_VerifyReq.encrypt_data = ByteString.of(time.toString().getBytes());
                }

                pb_VerifyReq.client_version = request.clientVersion;
                pb_VerifyReq.cdt = AndroidUtils.clientDevType;
                //1.4 发送请求
                int ret = NetworkSender.sendWithTimeout((short) 2, ActionCodes.VERIFY_TICKET, pb_VerifyReq.toByteArray(), moaResult,
                        10);
                //请求失败
                if (ret != 0) {
                    // Marks verification failed before the error callback, as the redirect,
                    // version and signature branches below also do.
                    new ConnectStatusRecorder().onVerifyFailed();
                    CallbackUtils.errorCallback(callback, ret);
                    state = LoginState.Error;//记录登陆状态
                    return;
                }
                //请求成功
                //2.1 检查返回参数是否正确
                if (ResultUtils.isEmpty(moaResult.objectBytes)) {
                    // Returns with state still None, so the finally reports error 16.
                    return;
                }
                //2.2 服务的错误
                PB_AthVerifyTicketRsp rsp = new Wire().parseFrom(moaResult.objectBytes, PB_AthVerifyTicketRsp.class);
                // A null result or one of 0 or above counts as success; only negative codes take
                // the failure branches.
                Integer result = rsp.result;
                //认证失败
                if (result != null && result < 0) {
                    //认证时返回ip列表需要处理
                    if (ErrorCodes.IP_REDIRECT == result) {
                        List<String> ips = rsp.ips;
                        // The ips are saved exactly as sent, while the DOMAIN_REDIRECT branch
                        // first converts them with IpUtils.convertAll.
                        new LoginProtobufNet().saveIpList(ips);
                        new ConnectStatusRecorder().onVerifyFailed();
                        CallbackUtils.errorCallback(callback, result);
                        state = LoginState.Error;
                    } else if (ErrorCodes.DOMAIN_REDIRECT == result) {
                        List<String> list = IpUtils.convertAll(rsp.ips);
                        new LoginProtobufNet().saveIpList(list);
                        new ConnectStatusRecorder().onVerifyFailed();
                        CallbackUtils.errorCallback(callback, result);
                        state = LoginState.Error;
                    } else if (ErrorCodes.VERSION_TOO_LOW == result) {
                        VerifyResult verifyResult = new VerifyResult();
                        // The error callback carries the latest version, update URL and update
                        // notes in callbackResult.data.
                        fillUpdateInfo(rsp, verifyResult);
                        callbackResult.data = verifyResult;
                        new ConnectStatusRecorder().onVerifyFailed();
                        CallbackUtils.errorCallback(callback, callbackResult, result);
                        state = LoginState.Error;
                    } else if (ErrorCodes.SIGNATURE_ERROR == result) {
                        // An empty flag here means android_unique_flag was never set in the
                        // request.
                        if (TextUtils.isEmpty(flag)) {
                            AppLogger.log("VerifyProtoNet", "登陆失败：没有获取到签名 ");
                        }
                        new ConnectStatusRecorder().onVerifyFailed();
                        CallbackUtils.errorCallback(callback, result);
                        state = LoginState.Error;
                    } else {
                        // Other negative codes report the error without calling onVerifyFailed.
                        CallbackUtils.errorCallback(callback, result);
                        state = LoginState.Error;
                    }
                    return;
                }
                //认证成功
                //3.1 记录登录信息
                VerifyResult verifyResult = new VerifyResult();
                verifyResult.deviceId = rsp.did;
                verifyResult.accountId = rsp.pid;

                // The account is recorded before the server version check, so a rejected 1.0
                // server still leaves this record.
                LoginRecorder.record(String.valueOf(request.accountId));
                //3.2 处理返回参数
                String serverVersion = rsp.server_version;
                // Rejects servers whose version starts with 1.0: 1.0.5 gives 1.0 and errors with
                // UNSUPPORTED_SERVER_VERSION, while 2.1 passes. A null or empty version skips the
                // check.
                if (!TextUtils.isEmpty(serverVersion) && "1.0".equals(serverVersion.subSequence(0, 3))) {
                    CallbackUtils.errorCallback(callback, ErrorCodes.UNSUPPORTED_SERVER_VERSION);
                    state = LoginState.Error;
                    return;
                }
                //3.2.1保存ip池
                updateIpPool(rsp.ip_pool);
                //3.2.2 获取最新版本
                String latestVersion = rsp.latest_client_ver;
                if (!TextUtils.isEmpty(latestVersion)) {
                    // Saved only when the server names a latest version; the update URL is stored
                    // with it.
                    MoaApplication.getInstance().getPreferences().saveString("lastest_version_new", latestVersion);
                    MoaApplication.getInstance().getPreferences().saveString("app_update_url", rsp.update_url);
                    SharePreferenceUtil sharePreferenceUtil = MoaApplication.getInstance().getPreferences();
                    long lastVersionUpdateTime = sharePreferenceUtil.getLong("last_show_update_time");
                    // 604800000 ms is 7 days: the marker is turned on once the last shown update
                    // time is at least a week old.
                    if (System.currentTimeMillis() - lastVersionUpdateTime >= 604800000L) {
                        sharePreferenceUtil.saveBoolean("setting_marker_visible", true);
                    }
                }
                //3.2.3 获取返回ticket
                ByteString retTicket = rsp.ticket;
                // A response without a ticket leaves verifyResult.ticket null.
                if (retTicket != null) {
                    verifyResult.ticket = retTicket.toByteArray();
                }
                //3.2.4 解析web在线状态
                PB_AthWebStatus webStatus = rsp.web_status;
                if (webStatus != null) {
                    // Any value besides the two handled cases leaves webStatus null.
                    switch (webStatus) {
                        case AWS_OFFLINE:
                            verifyResult.webStatus = WebLoginState.WEB_OFFLINE;
                            break;
                        case AWS_ONLINE:
                            verifyResult.webStatus = WebLoginState.WEB_ONLINE;
                            break;
                    }
                }
                //3.2.5 解析帐号角色类型
                PB_PidType pidType = rsp.ptype;
                if (pidType != null) {
                    // Any value besides the three handled cases leaves pidType null.
                    switch (pidType) {
                        case PID_PERSONAL:
                            verifyResult.pidType = PidType.PERSONAL;
                            break;
                        case PID_PUBLIC:
                            verifyResult.pidType = PidType.PUBLIC;
                            break;
                        case PID_ADMIN:
                            verifyResult.pidType = PidType.ADMIN;
                            break;
                    }
                }
                //3.2.6 同步时间
                new ServerTimeSync().sync(rsp.server_time);
                //3.2.7 解析是否是私有云
                Integer isPriveCloud = rsp.is_private_cloud;
                // The value is stored, then cleared again unless SessionState reports it enabled;
                // a missing value clears it too.
                if (isPriveCloud != null) {
                    SessionState.setPrivateCloudStatus(isPriveCloud);
                    if (SessionState.isPrivateCloudEnabled()) {
                        AppLogger.log("VerifyProtoNet", " is private cloud");
                    } else {
                        SessionState.clearPrivateCloudStatus();
                    }
                } else {
                    SessionState.clearPrivateCloudStatus();
                }
                //3.2.8 最新版本信息
                fillUpdateInfo(rsp, verifyResult);
                //3.2.9 获取sheet状态
                verifyResult.sheetEnabled = rsp.sheet_status == null;
                if (!verifyResult.sheetEnabled) {
                    verifyResult.sheetEnabled = (rsp.sheet_status.intValue() & 0x01) == 0x01;
                }
                // Success is recorded on ConnectStatusRecorder before the callback runs.
                new ConnectStatusRecorder().onVerifySuccess();
                callbackResult.data = verifyResult;
                //3.2 设置返回参数
                callback.onResult(callbackResult);
                // state becomes Success only after onResult returns; if the callback throws, state
                // is still None and the finally also sends error 16.
                state = LoginState.Success;//记录登陆状态
                // The connect time is stored only on this success path.
                MoaApplication.getInstance().getPreferences().saveLong("app_connect_time", System.currentTimeMillis());
            } finally {
                // Catches every exit that left state unset and reports code 16 with an empty
                // result.
                if (state == LoginState.None) {//没有登陆任何状态，产生ERROR异常
                    CallbackUtils.errorCallback(callback, new ResultCallback.CallbackResult<VerifyResult>(), 16);
                }
            }
        } finally {
            verifying.set(false);
        }
    }

    /**
     * Replaces the DNS cache with the server's entry IPs and stores the pool version for the
     * current network. A null pool or null ip list changes nothing, including the saved version,
     * so the next request sends the old version again.
     */
    public static void updateIpPool(PB_EntryIpPool pb_ips) {
        if (pb_ips == null) {
            AppLogger.log("VerifyProtoNet", "server not send ip to client");
            return;
        }
        List<PB_EntryIp> ips = pb_ips.ips;
        //设置客户端ip
        if (ips != null) {
            //清空dns缓存的ip
            DnsCacheManagement.getInstance().clearCache();
            ArrayList<String> masterIps = new ArrayList<String>();
            List<DnsCacheManagement.IpProperty> list = new ArrayList<DnsCacheManagement.IpProperty>();//dns缓存的ip信息
            ArrayList<String> hosts = new ArrayList<String>();
            for (PB_EntryIp pbeip : ips) {
                if (pbeip == null) {
                    continue;
                }
                String ip = pbeip.ip;
                // Convertible IPs are rewritten by IpUtils.convert, while masterIps keeps the
                // string as received.
                if (!TextUtils.isEmpty(ip) && IpUtils.isConvertible(ip)) {
                    ip = IpUtils.convert(ip);
                    masterIps.add(pbeip.ip);
                }
                // Duplicates are found on the converted form, so two entries that convert to the
                // same host are resolved once, with the first entry's type.
                if (hosts.contains(ip)) {
                    continue;
                }
                hosts.add(ip);
                int isMainIp = pbeip.type;
                // An empty or null ip is recorded in hosts once but never resolved.
                if (!TextUtils.isEmpty(ip)) {
                    InetAddress[] tmpAddressList = DnsCacheManagement.resolve(ip);
                    if (tmpAddressList != null) {
                        for (InetAddress inetAddress : tmpAddressList) {
                            if (inetAddress == null) {
                                continue;
                            }
                            DnsCacheManagement.IpProperty ippro = new DnsCacheManagement.IpProperty();
                            ippro.ip = inetAddress.getHostAddress();
                            // main is true when the entry's type equals the ordinal of
                            // PBEIT_MASTER; every address resolved from one entry shares that
                            // flag.
                            ippro.main = (isMainIp == PB_EntryIpType.PBEIT_MASTER.ordinal());
                            list.add(ippro);
                        }
                    }
                }
            }
            //保存ip到缓存中
            DnsCacheManagement.getInstance().addIps(list);
            if (masterIps.size() > 0) {
                IpUtils.convertAll(masterIps);
            }
            int versionNew = pb_ips.version;
            String netId = DnsCacheManagement.getInstance().getNetId();
            // Written under the same ip_pool_version plus netId key that doVerify reads for the
            // next request.
            MoaApplication.getInstance().getPreferences().saveInt("ip_pool_version" + netId, versionNew);
        }
    }

    /**
     * Copies update_info into a new list, so a null update_info gives an empty list and the result
     * never shares the response's list.
     */
    private static void fillUpdateInfo(PB_AthVerifyTicketRsp rsp, VerifyResult verifyResult) {
        verifyResult.latestVersion = rsp.latest_client_ver;
        verifyResult.updateUrl = rsp.update_url;
        List<String> updateInfo = rsp.update_info;
        List<String> updateInfos = new ArrayList<String>();
        if (updateInfo != null) {
            for (String element : updateInfo) {
                updateInfos.add(element);
            }
        }
        verifyResult.updateInfo = updateInfos;
    }

}
