package com.garsadex.pocket.common.service;

import com.garsadex.pocket.MoaApplication;
import android.support.annotation.NonNull;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.RichAttachment;
import com.garsadex.pocket.utils.filenet.model.FileInfo;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AttachmentConverter {
    /*=======================ImAttachment转换======================*/
    public FileInfo parsePictureJson(byte[] value) {
        FileInfo data = null;
        // new String uses the platform default charset.
        ImJsonParser.ImPictureOrFile jsonObj = ImJsonParser.ImPictureOrFile.parse(new String(value));
        if (jsonObj != null) {
            data = new FileInfo();
            data.fileKey = jsonObj.fileKey;
            // The image path is derived from jsonObj.toString(). parsePictureBytes uses the raw
            // JSON instead, so both find the same file only if toString reproduces the input.
            data.filePath = ImageLoader.getCacheFile(PictureInfo.Type.IMAGE, jsonObj.toString()).getPath();
            data.fileType = 1;
            data.width = jsonObj.width;
            data.height = jsonObj.height;
            data.size = jsonObj.size;
        }
        return data;
    }

    public FileInfo parsePictureBytes(byte[] value) {
        String json = new String(value);

        FileInfo data = null;
        ImJsonParser.ImPictureOrFile jsonObj = ImJsonParser.ImPictureOrFile.parse(json);
        if (jsonObj != null) {
            data = new FileInfo();
            data.fileKey = jsonObj.fileKey;
            data.filePath = ImageLoader.getCacheFile(PictureInfo.Type.IMAGE, json).getPath();
            data.fileType = 1;
            data.width = jsonObj.width;
            data.height = jsonObj.height;
            data.size = jsonObj.size;
        }
        return data;
    }

    public FileInfo buildHttpAttachment(String key) {
        FileInfo info = null;
        // Only an already cached file is used. A missing file gives null, and nothing is fetched.
        File destFile = ImageLoader.getCacheFile(key, "http_original");
        if (destFile != null && destFile.exists()) {
            info = new FileInfo();
            info.fileKey = key;
            info.filePath = destFile.getPath();
            info.fileType = 1;
        }
        return info;
    }

    public FileInfo parseMediaAttachment(RichAttachment attach) {
        String string = new String(attach.value);

        FileInfo info = null;
        ImJsonParser.ImVoiceOrMedia med = ImJsonParser.ImVoiceOrMedia.parse(new String(attach.value));
        if (med != null) {
            info = new FileInfo();
            info.fileKey = med.fileKey;
            // The path comes from the attachment itself, not from the parsed JSON.
            info.filePath = attach.filePath;
            info.fileType = 1;
            info.size = med.size;
        }

        return info;
    }

    @NonNull
    public static Set<FileInfo> collectPictures(List<Attachment> attachments) {
        // Keeps attachment order, drops FileInfo values equal under FileInfo.equals, and never
        // returns null.
        Set<FileInfo> files = new LinkedHashSet<FileInfo>();
        if (attachments != null) {
            for (Attachment eachAttach : attachments) {
                // Only attachInfo exactly "picture" is considered. Other kinds and unparsable
                // values are skipped.
                if (new String(eachAttach.attachInfo).equals("picture")) {
                    FileInfo each = new AttachmentConverter().parsePictureBytes(eachAttach.attachValue);
                    if (each != null) {
                        files.add(each);
                    }
                }
            }
        }
        return files;
    }

    public static void setCreateInfo(BaseModel bm) {
        // The user id is stored as a string, and the time comes from ServerClock rather than the
        // device clock.
        bm.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
        bm.createdTime = ServerClock.getServerTime();
    }

    public static void setUpdateInfo(BaseModel bm) {
        bm.updatedBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
        bm.updatedTime = ServerClock.getServerTime();
    }

}
