/*
 * Holds the host list of the H5 app whitelist together with its version number.
 */
package com.garsadex.pocket.app.b;

import java.util.List;

/**
 * 获取H5应用白名单响应
 */
public class H5WhiteListResponse {

    /**
     * 需要过滤的域名列表,不包括http
     */
    public List<String> hosts;
    /**
     * 版本号
     */
    public int version;

    /**
     * The list reference is stored as given; a null version leaves version at 0.
     */
    public H5WhiteListResponse(List<String> hosts, Integer version) {
        this.hosts = hosts;
        if (version != null) {
            this.version = version.intValue();
        }
    }

    @Override
    public String toString() {
        return "GetH5WhiteListResponse{" +
                "hosts=" + hosts +
                ", version=" + version +
                '}';
    }
}
