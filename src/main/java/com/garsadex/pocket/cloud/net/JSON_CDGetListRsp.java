package com.garsadex.pocket.cloud.net;

import java.util.List;

/**
 * Gson reply of CLOUD_GET_LIST: changed entries, deleted ids, and physically removed entries.
 */
public class JSON_CDGetListRsp {
    public Integer result;// 0 成功
    public List<JSON_CloudDisk> cds;
    public List<Long> dels;
    public List<JSON_CloudDisk> remove_cds;
}
