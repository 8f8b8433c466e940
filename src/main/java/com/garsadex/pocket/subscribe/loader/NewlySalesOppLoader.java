/*
 * Fetches a page of newly added sales opportunities from CdaService for the time range and filter
 * in the request's CdaIntentData, narrowed to the first screened id if one is present. It returns
 * the list, error flag and error code in a LoadResult.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.model.CdaService;
import com.garsadex.pocket.utils.CollectionUtils;

/**
 * 新增销售机会拉取任务
 */
public class NewlySalesOppLoader<V> extends BaseLoader {

    /** 启动参数中的 "status" */
    public boolean status;

    public NewlySalesOppLoader(Context context, LoaderRequest request) {
        super(context, request);
    }

    @Override
    public Object loadInBackground() {
        return loadNewlySalesOpps();
    }

    public LoadResult loadNewlySalesOpps() {
        LoadResult result = new LoadResult();
        // request.data must be a CdaIntentData; the log line below reads its fields directly.
        CdaIntentData cdaIntentData = (CdaIntentData)request.data;
        AppLogger.info("NewlyCustomerLoader", "[客户分析] 请求新增客户 stime:" + cdaIntentData.startTime + " etime:" + cdaIntentData.endTime + " request:" + request);
        // Defaults to 0 when there are no screen ids; only index 0 of screenIds is used.
        long firstScreenCustomerId = 0l;
        if(CollectionUtils.isNotEmpty(cdaIntentData.screenIds)){
            firstScreenCustomerId = cdaIntentData.screenIds.get(0);
        }
        // Paging uses request.startId and request.count, and the trailing false is passed as a
        // fixed argument.
        ResultCallback.CallbackResult resultLine = CdaService.getNewSalesOppLine(cdaIntentData.startTime, cdaIntentData.endTime, cdaIntentData.filter,firstScreenCustomerId, request.startId, request.count, false);
        result.data = resultLine.list;
        result.isError = resultLine.isError;
        result.errorCode = resultLine.errorCode;
        return result;
    }
}
