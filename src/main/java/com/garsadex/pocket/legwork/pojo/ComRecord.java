/*
 * Follow-up record mapped by ORMLite to t_com_record. Attachments live in memory as a list and in
 * the table as one JSON column, so pack must run before every write and unpack after every read to
 * keep the two in step.
 */
package com.garsadex.pocket.legwork.pojo;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟进记录(客户或销售机会的文字+图片记录), 本地表 t_com_record. 附件以JSON存一列.
 */
@DatabaseTable(tableName = "t_com_record")
public class ComRecord {

    /**
     * One shared Gson instance serializes and parses the attachment list.
     */
    private static final Gson GSON = new Gson();

    /**
     * Local row id generated by the database; it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    /**
     * Server-side id, indexed for the server_id lookups done by save, delete and sync. 0 means the
     * record has no server id yet.
     */
    @DatabaseField(columnName = "server_id", index = true)
    long serverId;

    @DatabaseField(columnName = "customer_id")
    public long customerServerId;

    /**
     * 0 when the record belongs to a customer directly. A positive value ties it to a sales
     * opportunity, and ComRecordDbHelper.queryFollowUp splits the two kinds this way.
     */
    @DatabaseField(columnName = "sales_id")
    public long salesOppServerId;

    @DatabaseField(columnName = "content")
    String content;

    @DatabaseField(columnName = "created_by")
    String createdBy;

    @DatabaseField(columnName = "created_time")
    long createdTime;

    @DatabaseField(columnName = "send_status")
    public SendStatus sendStatus;

    /**
     * JSON text of the attachments, written by pack; null when attachments was null.
     */
    @DatabaseField(columnName = "json_attachments")
    String jsonAttachments;

    /**
     * Not a column; it is filled by unpack or setAttachments.
     */
    List<Attachment> attachments;

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /** 所属客户 */
    public void setCustomerId(long customerId) {
        this.customerServerId = customerId;
    }

    /** 所属销售机会 */
    public void setSalesId(long salesId) {
        this.salesOppServerId = salesId;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /** 入库前 */
    public void pack() {
        // A null list stores null, while an empty list stores "[]".
        jsonAttachments = attachments == null ? null : GSON.toJson(attachments);
    }

    /** 出库后 */
    public void unpack() {
        // A null column gives an empty list, so records read back never have null attachments.
        attachments = jsonAttachments == null ? new ArrayList<Attachment>()
                : GSON.<List<Attachment>>fromJson(jsonAttachments, new TypeToken<List<Attachment>>() {}.getType());
    }
}
