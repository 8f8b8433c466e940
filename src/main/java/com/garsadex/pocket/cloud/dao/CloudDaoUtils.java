/*
 * Converts a Cloud's Attachment to and from the JSON string in its jsonAttachment column with
 * Gson. It also fills the hashcode column from the file key parsed out of the attachment's
 * attachValue. CloudDao calls saveAttachment before inserting or updating whole rows and
 * loadAttachment after reading rows.
 */
package com.garsadex.pocket.cloud.dao;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.log.AppLogger;

public class CloudDaoUtils {

    /**
     * A null attachment changes nothing. If serialization fails, the previous jsonAttachment is
     * kept. hashcode is overwritten whenever attachValue parses as a FileHashEntity and left as it
     * was when that text is not valid JSON.
     */
    public static void saveAttachment(Cloud it) {
        Attachment attach = it.attachment;
        if (attach != null) {

            // attachment->json
            String mJsonAttachment = null;
            try {
                mJsonAttachment = new Gson().toJson(attach);
            } catch (Exception e) {
                AppLogger.log("CloudDaoUtils", "[cloudToJson]异常:" + e.toString());
                e.printStackTrace();
            }
            if (mJsonAttachment != null) {
                it.jsonAttachment = mJsonAttachment;
            }
            
            try {
                ImJsonParser.FileHashEntity attachmentEntity = new Gson().fromJson(new String(attach.attachValue), ImJsonParser.FileHashEntity.class);
                if (attachmentEntity != null) {
                    it.hashcode = attachmentEntity.getFileKey();
                }
            } catch (JsonSyntaxException e) {
                
            }
        }
    }

    /**
     * Rebuilds attachment only when jsonAttachment is non-empty; a parse failure is logged and
     * leaves the old attachment in place. hashcode is derived only when the stored one is empty,
     * so a value read from the column wins.
     */
    public static void loadAttachment(Cloud it) {
        String json = it.jsonAttachment;
        if (!TextUtils.isEmpty(json)) {

            // json -> attachment
            try {
                it.attachment = new Gson().fromJson(json, Attachment.class);
            } catch (Exception e) {
                AppLogger.log("CloudDaoUtils", "[jsonToCloud]异常:" + e.toString());
            }
            
            if (TextUtils.isEmpty(it.hashcode) && it.attachment != null) {
                try {
                    ImJsonParser.FileHashEntity attachmentEntity = new Gson().fromJson(new String(it.attachment.attachValue), ImJsonParser.FileHashEntity.class);
                    if (attachmentEntity != null) {
                        it.hashcode = attachmentEntity.getFileKey();
                    }
                } catch (JsonSyntaxException e) {
                    
                }
            }
        }
    }
}
