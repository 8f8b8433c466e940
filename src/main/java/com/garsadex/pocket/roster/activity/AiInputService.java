/*
 * Fetches the user's batch-import task states from the server in pages of 15 and delivers them as
 * PictureUploadTask lists. load asks for the first page with no cursor and marks it as a refresh,
 * while fetchPage takes the cursor returned by the previous page. Each result or error reaches the
 * caller's listener on the activity's UI thread through the wrapper built by onUiThread.
 */
package com.garsadex.pocket.roster.activity;

import android.app.Activity;

import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.protobuf.PB_OprtManDocInfo;
import com.garsadex.pocket.protobuf.PB_OprtManFlushStatesRsp;
import com.garsadex.pocket.statistics.net.OprtManProtobufNet;

import java.util.ArrayList;
import java.util.List;

public class AiInputService {

    /**
     * nextHash is the cursor for the following page, or null when there is none. total is the
     * server's total count, or 0 when the server gave none.
     */
    public interface OprtCallbackListener {
        /**
         * 获取数据成功
         */
        public void onOPrtCallback(String nextHash,
                                   List<PictureUploadTask> persons,
                                   boolean isFlush,
                                   int total);

        /**
         * 操作失败
         */
        public void onError();
    }

    
	/**
	 * 刷新数据
	 */
	public static void load(final Activity activity, final OprtCallbackListener listen) {
        // A null cursor asks for the first page, and isFlush true tells the listener to replace
        // its rows.
        fetchPage(activity, null, true, listen);
	}

    /**
     * 加载后面的数据
     */
    public static void fetchPage(final Activity activity, final String nextHash, final boolean isFlush, final OprtCallbackListener listener) {
        // The listener updates the page's views, so its calls are handed to the UI thread.
        final OprtCallbackListener listen = onUiThread(activity, listener);
            // 每次获取15条数据
        OprtManProtobufNet.flushStatesAsync(nextHash, 15, new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(ResultCallback.CallbackResult<?> result) {
                // On error a message is shown unless the activity is finishing. onError is called
                // in either case so the caller can end its loading state.
                if (result.isError) {
                    if (!activity.isFinishing()) {
                        new ErrorHandler().showError(activity, result.errorCode);
                    }
                    listen.onError();
                    return;
                }
                PB_OprtManFlushStatesRsp prResp = (PB_OprtManFlushStatesRsp) result.data;
                List<PB_OprtManDocInfo> cRspList = prResp.doc_info;
                List<PictureUploadTask> persons = new ArrayList<PictureUploadTask>();
                // A missing list gives an empty page. Entries that toLocalDocInfo returns as null
                // are skipped, so persons can be shorter than doc_info.
                if (cRspList != null) {
                    for (PB_OprtManDocInfo PR : cRspList) {
                        PictureUploadTask person = OprtManProtobufNet.toLocalDocInfo(PR);
                        if (person != null) {
                            persons.add(person);
                        }
                    }
                }
                Integer p = prResp.total_count;
                int total_count = p == null ? 0 : p;
                listen.onOPrtCallback(prResp.next_hash, persons, isFlush, total_count);
            }
        });
    }

    /**
     * Each call is posted with runOnUiThread, which runs it at once when the caller is already on
     * the UI thread.
     */
    private static OprtCallbackListener onUiThread(final Activity activity, final OprtCallbackListener listener) {
        return new OprtCallbackListener() {
            @Override
            public void onOPrtCallback(final String nextHash, final List<PictureUploadTask> persons, final boolean isFlush,
                                       final int total) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOPrtCallback(nextHash, persons, isFlush, total);
                    }
                });
            }

            @Override
            public void onError() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }
        };
    }
}
