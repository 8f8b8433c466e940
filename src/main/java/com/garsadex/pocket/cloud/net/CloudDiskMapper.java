/*
 * Converts cloud-disk records between server message shapes and the app's Cloud model. toCloud
 * reads a protobuf PB_CloudDisk, toCloudList reads a list of Gson-parsed JSON_CloudDisk records,
 * and toJsonDisk turns a Cloud back into a JSON_CloudDisk for create and modify requests. Both
 * read paths hand the attachment to AttachmentConverter, then try to read a file key out of the
 * attachment bytes and store it as the Cloud's hashcode. A null input gives a null result.
 */
package com.garsadex.pocket.cloud.net;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudType;
import com.garsadex.pocket.cloud.pojo.Cloud.LineType;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.common.vo.JSON_Attachment;
import com.garsadex.pocket.protobuf.PB_CloudDisk;

import java.util.ArrayList;
import java.util.List;

/**
 * @ 云盘数据转换
 */
public class CloudDiskMapper {
    /**
     * Returns null for a null message; otherwise builds a fresh Cloud field by field.
     */
    public static Cloud toCloud(PB_CloudDisk jsonCloud) {
        Cloud cloud = null;
        if (jsonCloud != null) {
            cloud = new Cloud();
            // Each field is copied only when the message has it, so fields missing from the
            // message keep the new Cloud's defaults.
            if (jsonCloud.id != null) {
                cloud.serverId = jsonCloud.id;
            }
            if (jsonCloud.attr != null) {
                cloud.attachment = AttachmentConverter.toAttachment(jsonCloud.attr);
                try {
                    // The attachment value is decoded as text with the platform default charset
                    // and parsed as JSON holding a file key. Any failure, such as bytes that are
                    // not that JSON or a null attachValue, is swallowed and leaves hashcode unset
                    // rather than failing the whole mapping.
                    cloud.hashcode = new Gson().fromJson(new String(cloud.attachment.attachValue), ImJsonParser.FileHashEntity.class).getFileKey();
                } catch (Exception e) {
                }
            }
            if (jsonCloud.type != null) {
                cloud.cloudPermitType = LineType.fromValue(jsonCloud.type);
            }
            if (jsonCloud.cloud_disk_type != null) {
                cloud.cloudType = CloudType.fromValue(jsonCloud.cloud_disk_type);
            }
            if (jsonCloud.modify_time != null) {
                cloud.updatedTime = jsonCloud.modify_time;
            }
            if (jsonCloud.create_time != null) {
                cloud.createdTime = jsonCloud.create_time;
            }
            if (jsonCloud.name != null) {
                cloud.name = jsonCloud.name;
            }
            if (jsonCloud.parent_id != null) {
                cloud.parentId = jsonCloud.parent_id;
            }
            if (jsonCloud.version != null) {
                cloud.version = jsonCloud.version.intValue();
            }
            if (jsonCloud.create_pid != null) {
                // Person ids arrive as numbers but are stored as strings; for example, 1024
                // becomes "1024".
                cloud.createdBy = String.valueOf(jsonCloud.create_pid);
            }
            if (jsonCloud.modify_pid != null) {
                cloud.updatedBy = String.valueOf(jsonCloud.modify_pid);
            }
        }
        return cloud;
    }

    /**
     * Returns null, not an empty list, for a null input, so callers must handle a null list; a
     * non-null input gives one Cloud per record, in the same order.
     */
    public static List<Cloud> toCloudList(List<JSON_CloudDisk> jsonCloudDisks) {
        List<Cloud> cloudList = null;
        if (jsonCloudDisks != null) {
            cloudList = new ArrayList<Cloud>();
            Cloud cloud = null;
            for (JSON_CloudDisk jsonCloudDisk : jsonCloudDisks) {
                cloud = new Cloud();
                cloud.serverId = jsonCloudDisk.id;
                if (jsonCloudDisk.attr != null) {
                    // The single attachment is wrapped in a one-element list because the converter
                    // takes lists; get(0) relies on it giving back one entry per input.
                    List<JSON_Attachment> attachments = new ArrayList<JSON_Attachment>();
                    attachments.add(jsonCloudDisk.attr);
                    List<Attachment> configAttachments = AttachmentConverter.jsonToAttachments(attachments);
                    cloud.attachment = configAttachments.get(0);
                    try {
                        cloud.hashcode = new Gson().fromJson(new String(cloud.attachment.attachValue), ImJsonParser.FileHashEntity.class).getFileKey();
                    } catch (Exception e) {
                    }
                }
                if (jsonCloudDisk.type != null) {
                    cloud.cloudPermitType = LineType.fromValue(jsonCloudDisk.type);
                }
                if (jsonCloudDisk.cloud_disk_type != null) {
                    cloud.cloudType = CloudType.fromValue(jsonCloudDisk.cloud_disk_type);
                }
                // Unlike toCloud, these four fields are copied without a null check.
                cloud.updatedTime = jsonCloudDisk.modify_time;
                cloud.createdTime = jsonCloudDisk.create_time;
                cloud.name = jsonCloudDisk.name;
                cloud.parentId = jsonCloudDisk.parent_id;
                if (jsonCloudDisk.version != null) {
                    cloud.version = jsonCloudDisk.version.intValue();
                }
                cloud.createdBy = String.valueOf(jsonCloudDisk.create_pid);
                if (jsonCloudDisk.modify_pid != null) {
                    cloud.updatedBy = String.valueOf(jsonCloudDisk.modify_pid);
                }
                cloudList.add(cloud);
            }
        }
        return cloudList;
    }

    /**
     * Sets only what the request needs. id, version and parent_id are written only when positive,
     * so a new local item (serverId 0) or an item with parentId 0 carries no such field, and Gson
     * by default leaves null fields out of the JSON.
     */
    public static JSON_CloudDisk toJsonDisk(Cloud cloud) {
        JSON_CloudDisk jsonCloud = null;
        if (cloud != null) {
            jsonCloud = new JSON_CloudDisk();
            // 新建时忽略该参数
            if (cloud.serverId > 0) {
                jsonCloud.id = cloud.serverId;
            }
            if (cloud.version > 0) {
                jsonCloud.version = (long) cloud.version;
            }
            if (cloud.cloudType != null) {
                // Enums are written by ordinal position, so reordering the CloudType or LineType
                // constants changes the numbers sent.
                jsonCloud.cloud_disk_type = cloud.cloudType.ordinal();
            }
            if (cloud.cloudPermitType != null) {
                jsonCloud.type = cloud.cloudPermitType.ordinal();
            }
            jsonCloud.name = cloud.name;
            if (cloud.attachment != null) {
                // Wrapped in a one-element list for the list-based converter; the first converted
                // entry is the one sent.
                List<Attachment> attachments = new ArrayList<Attachment>();
                attachments.add(cloud.attachment);
                jsonCloud.attr = AttachmentConverter.toJsonAttachments(attachments).get(0);
            }
            if (cloud.parentId > 0) {
                jsonCloud.parent_id = cloud.parentId;
            }
        }
        return jsonCloud;
    }
}
