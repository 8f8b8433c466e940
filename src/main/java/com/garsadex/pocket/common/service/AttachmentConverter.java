/*
 * Converts attachment data between the local Attachment model, the protobuf PB_Attachment,
 * JSON_Attachment and the IM picture/file JSON, and builds FileInfo records for pictures in the
 * image cache. Attachment byte arrays are turned into text with new String, which uses the
 * platform default charset, and the text is handed to ImJsonParser. The reverse direction uses
 * getBytes, so bytes survive a JSON round trip only when they are valid text in that charset. Most
 * helpers are static; the parse methods are instance methods, and collectPictures makes a
 * converter for each picture. The last two methods fill display fields on moment rows.
 */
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

import com.garsadex.pocket.common.vo.JSON_Attachment;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.utils.BitmapUtils;
import com.squareup.wire.ByteString;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AttachmentConverter {
    /*=======================ImAttachment转换======================*/
    public FileInfo parsePictureJson(byte[] value) {
        // Returns null when ImJsonParser cannot parse the text. Otherwise it returns a FileInfo of
        // type 1 whose path is the image cache file keyed by the parsed object's toString, not by
        // the raw input.
        FileInfo data = null;
        ImJsonParser.ImPictureOrFile jsonObj = ImJsonParser.ImPictureOrFile.parse(new String(value));
        if (jsonObj != null) {
            data = new FileInfo();
            data.fileKey = jsonObj.fileKey;
            data.filePath = ImageLoader.getCacheFile(PictureInfo.Type.IMAGE, jsonObj.toString()).getPath();
            data.fileType = 1;
            data.width = jsonObj.width;
            data.height = jsonObj.height;
            data.size = jsonObj.size;
        }
        return data;
    }

    /**
     * Works like parsePictureJson, except that the cache file is looked up with the raw JSON text.
     * The two methods give the same path only when the parser's toString reproduces the input
     * exactly.
     */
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

    /**
     * Builds a FileInfo only when the image cache already has a file for key. It returns null when
     * getCacheFile gives null or the file does not exist, so callers must handle an uncached
     * picture.
     */
    public FileInfo buildHttpAttachment(String key) {
        FileInfo info = null;
        File destFile = ImageLoader.getCacheFile(key);
        if (destFile != null && destFile.exists()) {
            info = new FileInfo();
            info.fileKey = key;
            info.filePath = destFile.getPath();
            info.fileType = 1;
        }
        return info;
    }

    /**
     * Parses the value as voice/media JSON but keeps the attachment's own filePath instead of a
     * cache path. Width and height stay at the FileInfo defaults, and the method returns null when
     * parsing fails.
     */
    public FileInfo parseMediaAttachment(RichAttachment attach) {
        String string = new String(attach.value);

        FileInfo info = null;
        ImJsonParser.ImVoiceOrMedia med = ImJsonParser.ImVoiceOrMedia.parse(new String(attach.value));
        if (med != null) {
            info = new FileInfo();
            info.fileKey = med.fileKey;
            info.filePath = attach.filePath;
            info.fileType = 1;
            info.size = med.size;
        }

        return info;
    }

    /**
     * Never returns null: a null list gives an empty set. Only attachments whose attachInfo reads
     * exactly "picture" are parsed, and unparsable ones are dropped. The LinkedHashSet keeps the
     * attachments' order and skips entries equal under FileInfo.equals.
     */
    @NonNull
    public static Set<FileInfo> collectPictures(List<Attachment> attachments) {
        Set<FileInfo> files = new LinkedHashSet<FileInfo>();
        if (attachments != null) {
            for (Attachment eachAttach : attachments) {
                if (eachAttach.attachInfo != null && new String(eachAttach.attachInfo).equals("picture")) {
                    FileInfo each = new AttachmentConverter().parsePictureBytes(eachAttach.attachValue);
                    if (each != null) {
                        files.add(each);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Stamps the creator as the current user id in string form, with the time that ServerClock
     * reports.
     */
    public static void setCreateInfo(BaseModel bm) {
        bm.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
        bm.createdTime = ServerClock.getServerTime();
    }

    /**
     * Counterpart of setCreateInfo for the update fields; the created fields are left untouched.
     */
    public static void setUpdateInfo(BaseModel bm) {
        bm.updatedBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
        bm.updatedTime = ServerClock.getServerTime();
    }


    /*=======================附件与协议、JSON、图片文件之间的转换======================*/

    /** 协议附件转成本地附件；null 时为 null */
    public static Attachment toAttachment(PB_Attachment pb) {
        if (pb == null) {
            return null;
        }
        Attachment a = new Attachment();
        // Absent numeric protobuf fields become 0 and absent byte fields stay null, so on the
        // local side 0 covers both "unset" and a real zero.
        a.attachId = pb.id == null ? 0 : pb.id;
        a.attachName = pb.name;
        a.attachType = pb.type == null ? 0 : pb.type;
        a.attachInfo = pb.typeinfo == null ? null : pb.typeinfo.toByteArray();
        a.attachValue = pb.value == null ? null : pb.value.toByteArray();
        a.attachSize = pb.size == null ? 0 : pb.size;
        return a;
    }

    /** 协议附件列表转成本地附件列表；null 时为空列表 */
    public static List<Attachment> toAttachments(List<PB_Attachment> pbs) {
        // Null entries are skipped, so the result can be shorter than pbs; a null list gives an
        // empty list.
        List<Attachment> list = new ArrayList<Attachment>();
        if (pbs != null) {
            for (PB_Attachment pb : pbs) {
                if (pb != null) {
                    list.add(toAttachment(pb));
                }
            }
        }
        return list;
    }

    /** 本地附件转成协议附件；null 时为 null */
    public static PB_Attachment toPbAttachment(Attachment a) {
        if (a == null) {
            return null;
        }
        PB_Attachment pb = new PB_Attachment();
        pb.id = a.attachId;
        pb.name = a.attachName;
        pb.type = a.attachType;
        // Byte arrays are wrapped with ByteString.of, and a null array leaves the protobuf field
        // null.
        pb.typeinfo = a.attachInfo == null ? null : ByteString.of(a.attachInfo);
        pb.value = a.attachValue == null ? null : ByteString.of(a.attachValue);
        pb.size = a.attachSize;
        return pb;
    }

    /** 本地附件列表转成协议附件列表（请求的 contents）；null 时为空列表 */
    public static List<PB_Attachment> toContents(List<Attachment> attachments) {
        // Null entries are skipped; a null input gives an empty list.
        List<PB_Attachment> list = new ArrayList<PB_Attachment>();
        if (attachments != null) {
            for (Attachment a : attachments) {
                if (a != null) {
                    list.add(toPbAttachment(a));
                }
            }
        }
        return list;
    }

    /** JSON 接口的附件转成本地附件；null 时为 null */
    public static Attachment toAttachment(JSON_Attachment json) {
        if (json == null) {
            return null;
        }
        Attachment a = new Attachment();
        a.attachId = json.id == null ? 0 : json.id;
        a.attachName = json.name;
        a.attachType = json.type == null ? 0 : json.type;
        // The JSON strings are encoded with getBytes in the platform default charset, mirroring
        // new String in toJsonAttachments.
        a.attachInfo = json.typeinfo == null ? null : json.typeinfo.getBytes();
        a.attachValue = json.value == null ? null : json.value.getBytes();
        a.attachSize = json.size == null ? 0 : json.size;
        return a;
    }

    public static List<Attachment> jsonToAttachments(List<JSON_Attachment> jsons) {
        List<Attachment> list = new ArrayList<Attachment>();
        if (jsons != null) {
            for (JSON_Attachment json : jsons) {
                if (json != null) {
                    list.add(toAttachment(json));
                }
            }
        }
        return list;
    }

    /**
     * Builds each JSON_Attachment inline. Null entries are skipped, and the byte fields become
     * strings through the default charset.
     */
    public static List<JSON_Attachment> toJsonAttachments(List<Attachment> attachments) {
        List<JSON_Attachment> list = new ArrayList<JSON_Attachment>();
        if (attachments != null) {
            for (Attachment a : attachments) {
                if (a == null) {
                    continue;
                }
                JSON_Attachment json = new JSON_Attachment();
                json.id = a.attachId;
                json.name = a.attachName;
                json.type = a.attachType;
                json.typeinfo = a.attachInfo == null ? null : new String(a.attachInfo);
                json.value = a.attachValue == null ? null : new String(a.attachValue);
                json.size = a.attachSize;
                list.add(json);
            }
        }
        return list;
    }

    /**
     * 图片或文件转成附件：有宽高的是图片（"picture"），否则是文件（"file"）；内容为它的 JSON。
     */
    public static Attachment toAttachment(ImJsonParser.ImPictureOrFile file) {
        if (file == null) {
            return null;
        }
        Attachment a = new Attachment();
        // Every attachment built here gets type 10000. Example: width 640 with height 0 still
        // yields "file". The file key doubles as the attachment name.
        a.attachType = 10000;
        a.attachInfo = (file.width > 0 && file.height > 0 ? "picture" : "file").getBytes();
        // The value holds the object's toString JSON, which toPictureOrFile parses back.
        a.attachValue = file.toString().getBytes();
        a.attachSize = file.size;
        a.attachName = file.fileKey;
        return a;
    }

    /** 附件内容解析成图片或文件；没有内容或解析不了时为 null */
    public static ImJsonParser.ImPictureOrFile toPictureOrFile(Attachment a) {
        // Does not look at attachInfo, so any attachment that has a value is fed to the parser.
        if (a == null || a.attachValue == null) {
            return null;
        }
        return ImJsonParser.ImPictureOrFile.parse(new String(a.attachValue));
    }

    /**
     * 同事圈一行的显示数据：正文，以及第一张图作封面和封面的尺寸。
     */
    public static void convert(MomentLineVo vo) {
        // Wraps the row in a one-element list so single and batch conversion share one path,
        // always including the cover.
        convertList(java.util.Collections.singletonList(vo), true);
    }

    /**
     * 同事圈各行的显示数据；withCover 为 false 时只填正文。
     */
    public static void convertList(List<MomentLineVo> vos, boolean withCover) {
        // A null list or null rows are skipped. displayText is never null, because missing content
        // becomes an empty string.
        if (vos == null) {
            return;
        }
        for (MomentLineVo vo : vos) {
            if (vo == null) {
                continue;
            }
            vo.displayText = vo.content == null ? "" : vo.content;
            // Without a cover request, or with no pictures, coverPicture and pictureSize keep
            // whatever values they already had.
            if (withCover && vo.pictures != null && !vo.pictures.isEmpty()) {
                vo.coverPicture = vo.pictures.get(0);
                vo.pictureSize = new BitmapUtils.PictureSize(vo.coverPicture.width, vo.coverPicture.height);
            }
        }
    }
}
