/*
 * Loads one page of follow-up record lines for a record type, from local storage or from the
 * network, and copies the service result into a LoadResult. The network path first asks a new
 * SubscribeService to refresh the subscription number for one of two special ids chosen by
 * recordType. It then fetches the page, passing along any SubscribeLineVo carried in the request.
 */
package com.garsadex.pocket.subscribe.loader;

import android.content.Context;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoaderRequest;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.subscribe.model.SubscribeLineService;
import com.garsadex.pocket.subscribe.model.SubscribeService;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;

/**
 * 跟进记录列表，网络加载前先更新未读消息
 */
public class ComRecordNewsLoader<V> extends BaseLoader {

    /**
     * 0 selects SECOND_SPECIAL_ID for the refresh and any other value selects THIRD_SPECIAL_ID;
     * the value is also passed to both line queries.
     */
    public int recordType;

    public ComRecordNewsLoader(Context context, LoaderRequest request, boolean isNet, int type) {
        super(context, request);
        this.isNet = isNet;
        this.recordType = type;
    }

    @Override
    public Object loadInBackground() {
        return loadRecords();
    }

    public LoadResult loadRecords() {
        LoadResult result = new LoadResult();
        ResultCallback.CallbackResult lineResult = null;
        if (!isNet) {
            lineResult = SubscribeLineService.getLocalLine(recordType, request.startId, request.count);
        } else {
            // 预先更新未读消息，失败不影响后续加载
            AppLogger.info("ComRecordNewsLoader", "准备刷新最新的跟进记录， " +
                    "更新 未读聊天消息 id:"
                    + (recordType == 0 ? SpecialIds.SECOND_SPECIAL_ID
                    : SpecialIds.THIRD_SPECIAL_ID));
            try {
                SubscribeService subscribeService = new SubscribeService();
                subscribeService.refreshSubscriptionNumber(
                        recordType == 0 ? SpecialIds.SECOND_SPECIAL_ID
                        : SpecialIds.THIRD_SPECIAL_ID);
            } catch (Exception e) {
            } catch (Error e) {
            }
            // A payload of any other type, or null, leaves local null.
            SubscribeLineVo local = request.data instanceof SubscribeLineVo ? (SubscribeLineVo) request.data
                    : null;
            lineResult = SubscribeLineService.getNetLine(local, recordType, request.startId, request.count);
        }
        // lineResult.data must be a SubscribeLineVo or null, or this cast throws.
        result.data = (SubscribeLineVo) lineResult.data;
        result.isError = lineResult.isError;
        result.errorCode = lineResult.errorCode;
        return result;
    }
}
