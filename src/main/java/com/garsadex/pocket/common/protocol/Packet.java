package com.garsadex.pocket.common.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 客户端与服务端之间的一帧：
 * <pre>
 * int   length   之后所有字节的长度（14 + 包体长度）
 * short module   模块号
 * int   action   动作码（见 ActionCodes）
 * int   serial   请求序号；应答带回请求的序号，服务端推送为 0
 * int   result   应答的结果码，0 为成功（见 ErrorCodes）；请求为 0
 * byte[] body    protobuf 或 JSON
 * </pre>
 * 所有整数为大端序。
 */
public class Packet {

	public static final int HEADER = 14;

	/** 一帧的最大长度，防止错误数据导致大量分配 */
	public static final int MAX_LENGTH = 16 * 1024 * 1024;

	public short module;
	public int action;
	public int serial;
	public int result;
	public byte[] body;

	public Packet() {
	}

	public Packet(short module, int action, int serial, int result, byte[] body) {
		this.module = module;
		this.action = action;
		this.serial = serial;
		this.result = result;
		this.body = body;
	}

	public boolean isPush() {
		return serial == 0;
	}

	/**
	 * 写出一帧；调用方负责对同一输出流的写入加锁
	 */
	public void write(DataOutputStream out) throws IOException {
		int len = body == null ? 0 : body.length;
		out.writeInt(HEADER + len);
		out.writeShort(module);
		out.writeInt(action);
		out.writeInt(serial);
		out.writeInt(result);
		if (len > 0) {
			out.write(body);
		}
		out.flush();
	}

	/**
	 * 读入一帧，阻塞直到读完；流结束时抛出 EOFException
	 */
	public static Packet read(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < HEADER || length > MAX_LENGTH) {
			throw new IOException("bad frame length " + length);
		}
		Packet p = new Packet();
		p.module = in.readShort();
		p.action = in.readInt();
		p.serial = in.readInt();
		p.result = in.readInt();
		p.body = new byte[length - HEADER];
		in.readFully(p.body);
		return p;
	}
}
