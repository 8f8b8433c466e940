package com.garsadex.pocket.roster.net;

/**
 * 修改成员资料的应答: 服务端保存后的资料版本
 */
public class ContactResponse {

    public long serverId;

    public int version;
}
