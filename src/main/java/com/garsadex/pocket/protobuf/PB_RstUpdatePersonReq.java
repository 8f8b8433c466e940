/*
 * Request that nests a full PB_RstPerson plus a PB_PersonContral, an INT64 handover_pid, an INT32
 * auto_attendance and a reason string. All five are optional fields set through the chained
 * Builder, whose build() returns the one instance it filled.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 修改一个成员的资料(通讯录模块): person 为新资料, control 标出一并修改的状态/性别, handover_pid 为离职时的工作交接人,
 * reason 为本人离职时收到的短信验证码(空时服务端发送验证码)
 */
public final class PB_RstUpdatePersonReq extends Message {

	/**
	 * person nests the whole PB_RstPerson, including its own version field, so this request has no
	 * separate version at its top level.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_RstPerson person;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE)
	public PB_PersonContral control;

	/**
	 * handover_pid is a Long, so leaving it unset gives null, not 0.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long handover_pid;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer auto_attendance;

	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String reason;

	public PB_RstUpdatePersonReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstUpdatePersonReq> {
		private PB_RstUpdatePersonReq m;

		private PB_RstUpdatePersonReq m() {
			if (m == null) m = new PB_RstUpdatePersonReq();
			return m;
		}

		public Builder person(PB_RstPerson v) { m().person = v; return this; }
		public Builder control(PB_PersonContral v) { m().control = v; return this; }
		public Builder handover_pid(Long v) { m().handover_pid = v; return this; }
		public Builder auto_attendance(Integer v) { m().auto_attendance = v; return this; }
		public Builder reason(String v) { m().reason = v; return this; }

		@Override
		public PB_RstUpdatePersonReq build() {
			return m();
		}
	}
}
