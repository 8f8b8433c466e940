/*
 * Holds one attachment's name, hash and size, mapped from the JSON keys name, hash and size, with
 * the size kept as text.
 */
package com.garsadex.pocket.workflow.entity;

import com.google.gson.annotations.SerializedName;

/**
 *
 * 获取的附件信息
 * 
 */
public class AttachmentEntity {
    @SerializedName(value = "name")
    public String fileName;
    @SerializedName(value = "hash")
    public String fileHash;
    @SerializedName(value = "size")
    public String fileSize;
}
