package com.garsadex.pocket.workflow.entity;

import java.io.Serializable;

/**
 * 申请中的一张图片
 */
public class ImageInfoEntity implements Serializable {
    /** 图片文件在文件服务上的key（文件哈希） */
    public String fileKey;
}
