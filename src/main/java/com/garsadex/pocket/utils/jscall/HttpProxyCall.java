/*
 * Performs an HTTP request on the page's behalf. execute checks data, then a new thread runs
 * request and posts the response object to the main looper, where notifyResult delivers it. IO and
 * JSON failures are not thrown; they become the same status/body object.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.garsadex.pocket.connect.ConnectManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 替网页发 HTTP 请求（跨域）：data.url（写死的主机指向服务器）、data.method（默认 GET）、data.body；在后台线程请求，
 * 回调 {"status": 状态码, "body": 应答文本}，失败时 status 为 -1
 */
public class HttpProxyCall extends JsCall {

    public HttpProxyCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        final JSONObject data = params.optJSONObject("data");
        // Without a url nothing is requested and no callback is made.
        if (data == null || data.optString("url").length() == 0) {
            return;
        }
        // The handler is bound to the main looper, so the result is delivered on the UI thread
        // whatever thread runs the request.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject response = request(data.optString("url"), data.optString("method", "GET"),
                        data.optString("body", null));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(response);
                    }
                });
            }
        }, "t_js_http_proxy").start();
    }

    static JSONObject request(String url, String method, String body) {
        JSONObject response = new JSONObject();
        HttpURLConnection conn = null;
        try {
            // The url is passed through ConnectManager.resolveUrl before connecting.
            conn = (HttpURLConnection) new URL(ConnectManager.resolveUrl(url)).openConnection();
            // Connect and read each time out after 15 seconds; a timeout surfaces as an
            // IOException and becomes status -1.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Locale.US keeps upper-casing independent of the device language, so "post" becomes
            // "POST" even under a Turkish locale.
            conn.setRequestMethod(method.toUpperCase(java.util.Locale.US));
            // A body switches the connection to output mode and is sent as UTF-8 bytes.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Responses with status 400 and up are read from the error stream; that stream may be
            // null, and then the body is empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                in.close();
            }
            response.put("status", status);
            // A 404 with the text "not found" gives {"status":404,"body":"not found"}.
            response.put("body", bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            try {
                // On failure the status is -1 and the body is the exception message, or "null"
                // when there is none.
                response.put("status", -1);
                response.put("body", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    @Override
    protected String toResult(Object result) {
        return String.valueOf(result);
    }

    @Override
    protected String getCallbackId() {
        return optCallback();
    }
}
