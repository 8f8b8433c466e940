/*
 * Loads per-person statistics for a histogram from CdaService. It uses the data type, time range
 * and filter in the request's CdaIntentData, plus an optional customer id given at construction.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.subscribe.CdaIntentData;
import com.garsadex.pocket.subscribe.model.CdaService;

import java.util.ArrayList;

/**
 * <p>
 * 新增数据直方图加载
 * </p>
 */

public class NewlyHistogramLoader extends BaseLoader {

    /**
     * Only a positive id is sent; 0 or a negative value leaves the id list empty, so the query
     * runs without an id.
     */
    private long customerId;

    public NewlyHistogramLoader(Context context, LoaderRequest request, long customerId) {
        super(context, request);
        this.customerId = customerId;
    }

    @Override
    public Object loadInBackground() {
        LoadResult result = null;
        // If request.data is not a CdaIntentData, including when it is null, nothing is requested
        // and the loader returns null instead of a LoadResult.
        if (request.data instanceof CdaIntentData) {
            CdaIntentData cdaIntentData = (CdaIntentData) request.data;
            ArrayList<Long> comIds = new ArrayList<Long>();
            if (customerId > 0) {
                comIds.add(customerId);
            }
            ResultCallback.CallbackResult temp = CdaService.getPersonStatisticsLine(
                    cdaIntentData.dataType,
                    cdaIntentData.startTime, cdaIntentData.endTime, cdaIntentData.filter, comIds,
                    (int)request.startId, request.count);
            result = new LoadResult();
            result.isError = temp.isError;
            result.errorCode = temp.errorCode;
            // The statistics are taken from the result's data field, not its list field.
            result.data = temp.data;

        }
        return result;
    }

}
