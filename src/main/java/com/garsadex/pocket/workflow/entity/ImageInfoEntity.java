package com.garsadex.pocket.workflow.entity;

import java.io.Serializable;

/**
 * 申请中的一张图片
 */
public class ImageInfoEntity implements Serializable {
}
