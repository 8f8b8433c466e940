/*
 * Sends one workflow proxy request over HttpURLConnection and hands the outcome to a callback on
 * the calling thread before send returns. The request's url_param is joined to a base address
 * built from JsonArrayHelper's host. A non-null post_body makes the request a JSON POST, and
 * without one it is a GET. A 2xx body is read as UTF-8 text; any other status becomes an error
 * result.
 */
package com.garsadex.pocket.workflow.proxy;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 工作流代理请求：把 PB_WorkflowProxyReq（url_param 为 srv.action 起的相对地址，post_body 为
 * 可选的JSON请求体）转发到工作流服务，同步返回响应文本。在调用线程上执行，不可在主线程调用。
 */
public class ProxyRequestClient {
    private static final String TAG = "ProxyRequestClient";
    /** 网络或服务端错误时的错误码 */
    public static final int ERROR_NETWORK = -1;

    /**
     * Applies to both connecting and reading, so a stalled server ends the call with an
     * ERROR_NETWORK result after 30 seconds of either.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * 发送请求；完成后回调 callback（成功时 data 为响应文本，失败时 isError 为 true、
     * errorCode 为HTTP状态码或 ERROR_NETWORK）。
     */
    public void send(PB_WorkflowProxyReq req, ResultCallback callback) {
        ResultCallback.CallbackResult<String> result = new ResultCallback.CallbackResult<String>();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(resolve(req.url_param)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (req.post_body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(req.post_body.getBytes("UTF-8"));
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            // Any 2xx counts as success, e.g. 200 or 204. A 404 gives errorCode 404 and message
            // "HTTP 404", and its body is not read.
            if (code / 100 == 2) {
                result.data = readAll(conn.getInputStream());
            } else {
                result.isError = true;
                result.errorCode = code;
                result.message = "HTTP " + code;
            }
        } catch (Exception e) {
            AppLogger.error("[" + TAG + ".send]" + req.url_param, e);
            result.isError = true;
            result.errorCode = ERROR_NETWORK;
            result.message = e.toString();
        } finally {
            if (conn != null) {
                // Runs on both success and failure, before the callback fires.
                conn.disconnect();
            }
        }
        // The callback is called once per send, with either data or the error fields set; a null
        // callback simply drops the result.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /** 相对地址补上工作流服务前缀 */
    static String resolve(String urlParam) {
        String base = "http://" + JsonArrayHelper.getHost() + "/WorkFlowPlatform/";
        if (urlParam == null) {
            return base;
        }
        // Strips one leading slash so the join never doubles it: "/srv.action?x=1" and
        // "srv.action?x=1" both give base + "srv.action?x=1", and null gives the bare base.
        return base + (urlParam.startsWith("/") ? urlParam.substring(1) : urlParam);
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        // Decodes only after every byte is in, so a multi-byte UTF-8 character split across two
        // reads stays whole.
        return buf.toString("UTF-8");
    }
}
