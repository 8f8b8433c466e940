/*
 * Reports system download progress for a list of download ids back to the page. The data array
 * becomes a long[] filter, DownloadManager is queried once, and a JSON object is built keyed by
 * each row's id. The callback fires even when no ids were given, with an empty object.
 */
package com.garsadex.pocket.utils.jscall;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询附件下载状态：data 为下载编号列表；回调 {编号: {"status": 系统下载状态, "done": 已下载字节,
 * "total": 总字节}}，查不到的编号不出现
 */
public class AttachsStateCall extends JsCall {

    public AttachsStateCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        JSONArray ids = params.optJSONArray("data");
        // A missing or empty array still answers with {}, so the page is not left waiting.
        if (ids == null || ids.length() == 0) {
            notifyResult(new JSONObject());
            return;
        }
        long[] idArray = new long[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            // Non-numeric entries become 0 through optLong.
            idArray[i] = ids.optLong(i);
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        JSONObject states = new JSONObject();
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(idArray));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject state = new JSONObject();
                    state.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                    state.put("done", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    state.put("total", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    // Keys come from each row's own id column, so ids the system does not return
                    // are simply absent; e.g. data [12, 99] with only 12 known yields {"12":
                    // {...}}.
                    states.put(String.valueOf(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))), state);
                }
            } catch (JSONException e) {
                // A JSON failure stops the loop, but the states gathered so far are still sent
                // below.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        notifyResult(states);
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
