package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.common.vo.KeyValueVo;

import java.util.List;

/**
 * 批量取联系人的请求: 每项 key 为联系人的服务端ID, value 为本地版本(0 为本地没有)
 */
public class ContactBatchRequest {

    public List<KeyValueVo> keyValues;
}
