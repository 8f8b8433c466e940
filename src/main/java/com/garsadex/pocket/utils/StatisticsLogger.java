/*
 * Writes statistics and location records as JSON text into files under StoragePaths.LOG_DIR.
 * Location strings are appended to location.txt, while statist.json is rewritten in full on each
 * write. recordPhoneInfo reads that file, adds a new device record to its "phone_json" array and
 * writes everything back. The read and the write are separate steps, so two calls that run at the
 * same time can drop a record. The Context parameters are passed through to the AndroidUtils calls
 * in recordPhoneInfo.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.garsadex.pocket.constants.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计记录日志，常用作统计，位置信息记录。记录格式json
 * 
 */
public class StatisticsLogger {

    /**
     * Both paths are fixed when the class loads; no method creates LOG_DIR, so a missing directory
     * makes the write methods throw FileNotFoundException.
     */
    private static String statisticsFilePath = StoragePaths.LOG_DIR + File.separator
            + "statist.json";

    private static String locationFilePath = StoragePaths.LOG_DIR + File.separator + "location.txt";

    /**
     * 记录位置信息
     * 
     * @param context
     * @param locationJson
     *            json string
     * @throws IOException
     */
    public static void appendLocation(Context context, String locationJson) throws IOException {
        File logFile = new File(locationFilePath);
        // Opened in append mode: each string is added after the last with no separator, so callers
        // must add any line break themselves.
        OutputStream output = new FileOutputStream(logFile, true);
        try {
            output.write(locationJson.getBytes());
        } finally {
            output.close();
        }
    }

    /**
     * 记录统计信息
     * 
     * @param context
     * @param statisticsJson
     *            json string
     * @throws IOException
     */
    public static void writeStatistics(Context context, String statisticsJson) throws IOException {
        File logFile = new File(statisticsFilePath);
        // Opened without append, so the file is truncated and holds only statisticsJson
        // afterwards.
        OutputStream output = new FileOutputStream(logFile);
        try {
            // Bytes use the platform default charset, the same one readStatistics uses to decode.
            output.write(statisticsJson.getBytes());
        } finally {
            output.close();
        }
    }

    /**
     * 读取统计信息
     * 
     * @param context
     * @return json string，失败时为空串
     */
    public static String readStatistics(Context context) {
        try {
            File logFile = new File(statisticsFilePath);
            InputStream input = new FileInputStream(logFile);
            try {
                ByteArrayOutputStream bia = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int r = -1;
                while ((r = input.read(buff)) != -1) {
                    bia.write(buff, 0, r);
                }
                byte[] content = bia.toByteArray();
                bia.close();
                return new String(content);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file or any read error gives "", which recordPhoneInfo treats as no earlier
        // records.
        return "";
    }

    /**
     * 记录默认手机信息，type 1
     * 
     * @param context
     */
    public static void recordDefaultInfo(Context context) {
        // Type 1 ends up as the "phone_class" field of the record.
        recordPhoneInfo(context, 1);
    }

    /**
     * 记录手机信息
     * 
     * @param context
     * @param type
     *            记录类型
     */
    public static void recordPhoneInfo(Context context, int type) {
        JSONObject statisticsLog = new JSONObject();
        try {
            // phone_time is epoch milliseconds; phone_gps is stored as the string "true" or
            // "false" rather than a JSON boolean.
            statisticsLog.put("phone_time", System.currentTimeMillis());
            statisticsLog.put("phone_model", SystemProperties.get("ro.product.model", ""));
            statisticsLog.put("phone_version", AndroidUtils.getVersionName(context));
            statisticsLog.put("phone_svn", AndroidUtils.getAppCode());
            statisticsLog.put("phone_net", AndroidUtils.getNetworkType(context));
            statisticsLog.put("phone_gps", "" + AndroidUtils.isGpsEnabled(context));
            statisticsLog.put("phone_class", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: with statist.json holding {"phone_json":[A]}, the file afterwards holds
        // {"phone_json":[A,new]}; with no file or an empty file it holds {"phone_json":[new]}.
        try {
            String content = StatisticsLogger.readStatistics(context);
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(content)) {
                JSONObject _tempjson = new JSONObject(content);
                // Content that is not valid JSON, or that lacks a "phone_json" array, throws
                // JSONException, which is ignored, and nothing is written for this call.
                JSONArray ary = _tempjson.getJSONArray("phone_json");
                ary.put(statisticsLog);
                json.put("phone_json", ary);
            } else {
                JSONArray ary = new JSONArray();
                ary.put(statisticsLog);
                json.put("phone_json", ary);
            }
            StatisticsLogger.writeStatistics(context, json.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
        }
    }

}
