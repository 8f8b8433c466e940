package com.garsadex.pocket.cloud.net;

import java.util.List;

/**
 * Gson body of CLOUD_GET_LIST: one folder's page, with the ids and versions held locally.
 */
public class JSON_CDGetListReq {
    public Long id;// 文件夹id
    public Integer cloud_disk_type;// 页签（全部、文件夹、文件）
    public Long count;// 条数
    public JSON_CloudDisk last_cd;// 上一页最后一条
    public List<JSON_CloudDisk> locals;// 本地已有的（id、版本号）
    public Integer flag;// 权限标记
}
