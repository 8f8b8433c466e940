/*
 * Loads the subscription account main list from the network or from local storage, chosen by the
 * isNet flag given at construction. It copies the service's data, error flag and error code into a
 * LoadResult. For the network load, any SubscribeLineRspVo carried in the request is handed to the
 * service along with the request.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.model.SubscribeService;
import com.garsadex.pocket.subscribe.vo.SubscribeLineRspVo;

/**
 * 订阅号主页面加载
 */
public class SubMainLoader extends BaseLoader {

    public SubMainLoader(Context context, LoaderRequest request, boolean isNet) {
        super(context, request);
        // isNet is inherited from BaseLoader; this class only reads it to pick the source and to
        // log it.
        this.isNet = isNet;

    }

    @Override
    public Object loadInBackground() {
        return loadSubMain();
    }

    public LoadResult<SubscribeLineRspVo> loadSubMain() {
        LoadResult result = new LoadResult();
        ResultCallback.CallbackResult lineResult = null;
        if (isNet) {
            SubscribeLineRspVo local = null;
            // A non-null request.data that is not a SubscribeLineRspVo throws ClassCastException
            // at this cast; null leaves local null.
            if (request.data != null) {
                local = (SubscribeLineRspVo) request.data;
            }
            AppLogger.info("SubMainLoader", "[订阅号] 开始加载订阅号主列表网络数据. local:" + local);
            lineResult = SubscribeService.getSubscribeLineNet(local);
        } else {
            AppLogger.info("SubMainLoader", "[订阅号] 开始加载订阅号主列表本地数据.");
            lineResult = SubscribeService.getSubscribeLineLocal();
        }
        result.isError = lineResult.isError;
        result.errorCode = lineResult.errorCode;
        // The payload is taken from the result's data field, not its list field.
        result.data = lineResult.data;
        AppLogger.info("SubMainLoader", "[订阅号] 订阅号主列表加载完成 isNet:"
                + isNet + " result:"
                + lineResult.data + " beError:"
                + result.isError + " errorcode:" + result.errorCode);
        return result;
    }
}
