package com.garsadex.pocket.cloud.net;

import java.util.List;

/**
 * Gson body of CLOUD_CREATE, CLOUD_MODIFY and CLOUD_DELETE.
 */
public class JSON_CDCloudDiskCreateOrModifyReq {
    public List<JSON_CloudDisk> cds;
}
