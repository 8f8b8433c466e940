package com.garsadex.pocket.roster.net;

/**
 * 公众号消息请求体(以 Gson 序列化为 JSON 发送, 字段名即 JSON 键名)
 */
public class PublicAccountSendMsgReq {

    /** 公众号消息类型(NetPublicAccountMsgType 的序号) */
    public int type;

    /** 消息类型 */
    public int msg_type;
}
