package com.garsadex.pocket.cloud.net;

/**
 * One entry the server could not create, modify or delete.
 */
public class JSON_CDFail {
    public Long id;
    public Integer result;// 错误码
}
