package com.garsadex.pocket.roster.net;

/**
 * 修改成员资料的应答: 服务端保存后的资料版本
 */
public class ContactResponse {

    public long serverId;

    public int version;

    /** 该成员的结果码, 0 为成功 */
    public int retCode;
}
