/*
 * Fetches a page of newly added follow-up records for the time range, filter and screen selection
 * held in the request's CdaIntentData. It returns the list with the error flag and error code in a
 * LoadResult. Only the first screened id is sent to CdaService, and dataType is collapsed to a
 * two-value flag.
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
 * 新增跟进记录拉取任务
 */
public class NewlyComRecordLoader<V> extends BaseLoader {

    public NewlyComRecordLoader(Context context, LoaderRequest request) {
        super(context, request);
    }

    @Override
    public Object loadInBackground() {
        return loadNewlyComRecords();
    }

    public LoadResult loadNewlyComRecords() {
        LoadResult result = new LoadResult();
        CdaIntentData cdaIntentData = (CdaIntentData)request.data;
        AppLogger.info("NewlyCustomerLoader", "[客户分析] 请求新增跟进记录 stime:" + cdaIntentData.startTime + " etime:" + cdaIntentData.endTime + " request:" + request);
        // Stays 0 unless screenIds is non-empty; only index 0 is used and any further ids are
        // ignored.
        long firstScreenPersonId = 0l;
        if(CollectionUtils.isNotEmpty(cdaIntentData.screenIds)){
            firstScreenPersonId = cdaIntentData.screenIds.get(0);
        }
        // dataType 2 maps to 0 and every other value maps to 1, so dataType 1 sends 1. The
        // trailing false is a fixed argument.
        ResultCallback.CallbackResult resultLine = CdaService.getNewComRecordLine(cdaIntentData.dataType == 2 ? 0 : 1, cdaIntentData.startTime, cdaIntentData.endTime, cdaIntentData.filter,firstScreenPersonId, request.startId, request.count, false);
        result.data = resultLine.list;
        result.isError = resultLine.isError;
        result.errorCode = resultLine.errorCode;
        AppLogger.info("NewlyCustomerLoader", "[客户分析] 请求新增跟进记录 result:" + resultLine.list + " errorcode:" + resultLine.errorCode);
        return result;
    }
}
