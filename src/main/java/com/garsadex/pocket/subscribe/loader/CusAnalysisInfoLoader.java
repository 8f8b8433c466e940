/*
 * Fetches a customer analysis report and returns the service's error flag, error code and
 * CusAnalysisVo in a LoadResult. The time range comes from the request's CdaIntentData and the
 * analysis type is fixed at construction. Logging runs before and after the CdaService call, which
 * completes on the loader's background thread before the result is built.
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
import com.garsadex.pocket.subscribe.vo.CusAnalysisVo;
import com.garsadex.pocket.utils.DateUtils;

public class CusAnalysisInfoLoader extends BaseLoader {

    /**
     * Passed unchanged to CdaService.getReport as the report type.
     */
    private int analysisType;
    public CusAnalysisInfoLoader(Context context, LoaderRequest<CdaIntentData> request,int analysisType) {
        super(context, request);
        this.analysisType=analysisType;
    }

    @Override
    public Object loadInBackground() {
        return loadAnalysisInfo();
    }

    public LoadResult<CusAnalysisVo> loadAnalysisInfo(){
        LoadResult<CusAnalysisVo> result = new LoadResult<CusAnalysisVo>();
        // request.data must be a CdaIntentData; any other type fails at this cast, and null fails
        // at the first field access in the log line below.
        CdaIntentData cdaIntentData = (CdaIntentData) request.data;
        AppLogger.info(CusAnalysisInfoLoader.class.getSimpleName(), "[客户分析] 请求客户分析数据，stime:" + DateUtils.formatTime(cdaIntentData.startTime)
                + " etime:" + DateUtils.formatTime(cdaIntentData.endTime) + " type:" + analysisType);
        // The returned result is read straight away, so the report must be complete when getReport
        // returns.
        ResultCallback.CallbackResult cusAnalysisParser = CdaService.getReport(cdaIntentData.startTime, cdaIntentData.endTime,analysisType);
        result.isError = cusAnalysisParser.isError;
        result.errorCode = cusAnalysisParser.errorCode;
        result.data = (CusAnalysisVo) cusAnalysisParser.data;
        AppLogger.info(CusAnalysisInfoLoader.class.getSimpleName(), "[客户分析] 请求完成:" + result);
        return result;
    }
}
