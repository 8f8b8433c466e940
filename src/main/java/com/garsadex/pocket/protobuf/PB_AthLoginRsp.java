/*
 * Wire login response: a result code (0 on success, per its note), server version, authentication
 * seed bytes and algorithm, upgrade details, an entry IP pool, update info lines, an update type
 * and a repeated list of IP strings. Tags are declared out of order (10 and 7 before 9 and 8),
 * which does not change their wire numbers.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.List;

public final class PB_AthLoginRsp extends Message {

    /**
     * 认证结果,0-成功,>0为错误码，R_SUCCESS = 状态码 算法协商使用那种方式连接网路产生的不是状态码
     *
     * @see com.garsadex.pocket.protobuf.PB_AthConstants
     */
    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public Integer result;

    /**
     * 服务器版本号 校验段版本
     */
    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public String server_version;

    /**
     * 认证数据,登陆成功才为有效值
     * 记录下N次成功的登录ID，4字节序(不足4字节则使用从0x01补 足4字节)+业务包串包超时时间(单位秒),该Seed的总长不应超过16字节
     */
    @ProtoField(tag = 3, type = Message.Datatype.BYTES)
    public ByteString auth_seed;

    /**
     * 使用的认证算法
     */
    @ProtoField(tag = 4, type = Message.Datatype.ENUM)
    public PB_AthAlgorithm auth_algo;

    /**
     * 通知是否需要升级
     */
    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public String latest_client_ver;
    
    /**
     * 更新url
     */
    @ProtoField(tag = 6, type = Message.Datatype.STRING)
    public String update_url;

    /**
     * 入口IP池信息 , 该字段后续版本可能返回一些应用入口
     */
    @ProtoField(tag = 10)
    public PB_EntryIpPool ip_pool;
    
    /**
     * 更新信息
     */
    @ProtoField(tag = 7, label = Message.Label.REPEATED, type=Message.Datatype.STRING)
    public List<String> update_info;

    /**
     * 需要更新app or urs
     */
    @ProtoField(tag = 9, type = Datatype.INT32)
    public Integer update_type;
    
    /**
     * ips is a repeated STRING field under tag 8 with no note in this class; a null list means no
     * entries were set.
     */
    @ProtoField(label = Message.Label.REPEATED, tag = 8, type = Message.Datatype.STRING)
    public List<String> ips;

	public PB_AthLoginRsp() {
		super(new Builder());
	}

	/**
	 * Every setter writes into the instance from m(), and build() hands back that same object.
	 */
	public static final class Builder extends Message.Builder<PB_AthLoginRsp> {
		private PB_AthLoginRsp m;

		private PB_AthLoginRsp m() {
			if (m == null) m = new PB_AthLoginRsp();
			return m;
		}

		/**
		 * result is read as a nullable Integer, so a check against 0 must also handle an absent
		 * value.
		 */
		public Builder result(Integer v) { m().result = v; return this; }
		public Builder server_version(String v) { m().server_version = v; return this; }
		public Builder auth_seed(ByteString v) { m().auth_seed = v; return this; }
		public Builder auth_algo(PB_AthAlgorithm v) { m().auth_algo = v; return this; }
		public Builder latest_client_ver(String v) { m().latest_client_ver = v; return this; }
		public Builder update_url(String v) { m().update_url = v; return this; }
		public Builder ip_pool(PB_EntryIpPool v) { m().ip_pool = v; return this; }
		/**
		 * List setters keep the caller's reference, so later changes to that list show in the
		 * message.
		 */
		public Builder update_info(List<String> v) { m().update_info = v; return this; }
		public Builder update_type(Integer v) { m().update_type = v; return this; }
		public Builder ips(List<String> v) { m().ips = v; return this; }

		@Override
		public PB_AthLoginRsp build() {
			return m();
		}
	}
}
