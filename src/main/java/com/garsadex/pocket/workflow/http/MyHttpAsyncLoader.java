/*
 * Support-library loader that fetches a workflow URL as a raw string through the proxy client. Its
 * constructor is private, so it is created only through LoaderBuilder, which sets the method, URL
 * and query parameters on one instance. Loading starts in onStartLoading and runs loadData on a
 * background thread. The result is delivered through deliverCachedResult only while the loader is
 * started.
 */
package com.garsadex.pocket.workflow.http;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_WorkflowProxyReq;
import com.garsadex.pocket.utils.UrlUtils;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.proxy.ProxyRequestClient;

import java.util.HashMap;
import java.util.Map;

/**
 * workflow的network loader
 * 构造网络的请求，返回的是string
 */
public class MyHttpAsyncLoader extends AsyncTaskLoader{
    protected String tag = MyHttpAsyncLoader.class.getSimpleName();
    protected  LoaderHttpMethod method;
    protected String url;
    protected Map<String, String> headers = new HashMap<String, String>();
    protected Map<String, Object> params = new HashMap<String, Object>();

    /**
     * When non-null, onStartLoading delivers this instead of loading again; onReset clears it.
     */
    protected String cachedResult;

    public enum  LoaderHttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    @Override
    public void deliverResult(Object data) {
        // Results must be Strings, or the cast fails.
        deliverCachedResult((String) data);
    }

    @Override
    public Object loadInBackground() {
        return loadData();
    }

    @Override
    public void onCanceled(Object data) {
        onCanceledResult((String) data);
    }

    private MyHttpAsyncLoader(Context context)  {
        super(context);
    }

    /**
     * 外部不需要单独设置Url. 在{@link LoaderBuilder} 中设置
     */
    public String loadData() {
        String netData = null;
        // Without a current contact nothing is requested and null is returned; only GET sends a
        // request.
        if (MoaApplication.getInstance().getCurrentContact() != null) {
            if(LoaderHttpMethod.GET == method) {
                netData = requestData();
            }else if(LoaderHttpMethod.POST == method) {
            }else if(LoaderHttpMethod.PUT == method) {
            }else if(LoaderHttpMethod.DELETE == method) {
            }
        }
        return netData;
    }

    private String requestData() {
        if(TextUtils.isEmpty(url)) {
            // An empty url throws NullPointerException on the background thread instead of
            // returning null.
            throw new NullPointerException("Url is null");
        }

        // Construct url.
        String requestUrl = UrlUtils.appendParams(url, params);

        // Construct parms
        PB_WorkflowProxyReq req = new PB_WorkflowProxyReq();
        // The base URL is stripped after the query is appended, so the proxy receives a relative
        // path with its parameters.
        req.url_param = requestUrl.replace(JsonArrayHelper.getBaseUrl(), "");

        // Send request
        WorkflowCallback callback = new WorkflowCallback();
        ProxyRequestClient client = new ProxyRequestClient();
        client.send(req, callback);

        // This is null when the proxy reports an error; the error code itself is not returned.
        return callback.result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if(cachedResult != null) {
            // A cached string is handed straight to the base delivery, with no new network call.
            super.deliverResult(cachedResult);
        }else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Cancels any in-flight load; a later onStartLoading loads again unless a cached result
        // exists.
        cancelLoad();
    }

    public  void onCanceledResult(String data) {
        super.onCanceled(data);
        discardResult(data);
    }

    public void deliverCachedResult(String data) {
        if(isReset()) {
            if(data != null) {
                discardResult(data);
            }
        }
        // Observers get data only while the loader is started; discardResult does nothing, so the
        // calls around it have no effect.
        if(isStarted()) {
            super.deliverResult(data);
        }
        if(data != null) {
            discardResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if(cachedResult != null) {
            discardResult(cachedResult);
            cachedResult = null;
        }
    }



    private void discardResult(String netData) {
        // 字符串结果无需释放资源
    }

    /**
     * 此LoaderBuilder 无单例及缓存，需要分别构造
     */
    public static class LoaderBuilder {
        private MyHttpAsyncLoader loader;

        public LoaderBuilder(Context context) {
            loader = new MyHttpAsyncLoader(context);
        }

        /**
         * A null or empty key throws NullPointerException, and a repeated key replaces its earlier
         * value.
         */
        public void addParam(String key, Object value) {
            if(TextUtils.isEmpty(key)) {
                throw new NullPointerException("key is null");
            }
            loader.params.put(key, value);
        }

        public void setMethod(LoaderHttpMethod method) {
            loader.method = method;
        }

        public void setUrl(String url) {
            loader.url = url;
        }

        /**
         * Returns the same loader on every call, so one builder yields one loader.
         */
        public MyHttpAsyncLoader build(){
            return loader;
        }
    }
}
