package com.garsadex.pocket.cloud.net;

import java.util.List;

/**
 * Gson reply of CLOUD_CREATE, CLOUD_MODIFY and CLOUD_DELETE: the entries done and the ones that
 * failed.
 */
public class JSON_CDCloudDiskCreateOrModifyRsp {
    public Integer result;// 0 成功
    public List<JSON_CloudDisk> cds;
    public List<JSON_CDFail> fails;
}
