/*
 * Loads one page of the customer analysis time line, starting at request.startId and limited to
 * request.count. It copies the list, error flag and error code from CdaService's result into a
 * LoadResult.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.model.CdaService;
import com.garsadex.pocket.subscribe.vo.TimeLineVo;

import java.util.List;

public class CusAnalysisListLoader extends BaseLoader {
    public CusAnalysisListLoader(Context context, LoaderRequest request) {
        super(context, request);
    }


    @Override
    public Object loadInBackground() {
        return loadAnalysisList();
    }

    public LoadResult<List<TimeLineVo>> loadAnalysisList() {
        AppLogger.info("CusAnalysisListLoader", "[订阅号] 客户分析时间列表开始加载.startId:" + request.startId);
        LoadResult result = new LoadResult();
        ResultCallback.CallbackResult lineResult = CdaService.getTimeLine(request.startId, request.count);
        result.isError = lineResult.isError;
        // The time line arrives in the result's list field, not its data field, so the list is
        // what callers receive as data.
        result.data = lineResult.list;
        result.errorCode = lineResult.errorCode;
        AppLogger.info("CusAnalysisListLoader", "[订阅号] 客户分析时间列表加载完成." + result);
        return result;
    }
}
