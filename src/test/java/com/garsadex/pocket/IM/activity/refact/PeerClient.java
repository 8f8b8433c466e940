package com.garsadex.pocket.IM.activity.refact;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.protocol.Packet;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq;
import com.garsadex.pocket.protobuf.PB_ImGroupMessage;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import server.MoaServer;
import server.ServerState;

/**
 * Another user's own signed-in connection to the stand-in server, as that user's client would hold it.
 */
public final class PeerClient {

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	/** pushes read while waiting for an answer */
	private final List<Packet> pushes = new ArrayList<Packet>();
	private int serial = 1;

	public PeerClient(MoaServer server, long pid) throws Exception {
		ServerState.Ticket t = server.getState().issueTicket(server.getState().user(pid));
		socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
		socket.setSoTimeout(10000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
		PB_AthVerifyTicketReq verify = new PB_AthVerifyTicketReq();
		verify.pid = pid;
		verify.ticket = ByteString.of(t.value.getBytes(StandardCharsets.UTF_8));
		request((short) 2, ActionCodes.VERIFY_TICKET, verify.toByteArray());
	}

	/** Sends a request; the answer's body. */
	public byte[] request(short module, int action, byte[] body) throws IOException {
		int s = serial++;
		new Packet(module, action, s, 0, body).write(out);
		while (true) {
			Packet p = Packet.read(in);
			if (p.serial == s) {
				return p.body;
			}
			pushes.add(p);
		}
	}

	/** A push of this action that has arrived, or null. */
	Packet poll(int action) throws IOException {
		while (in.available() > 0) {
			pushes.add(Packet.read(in));
		}
		for (Iterator<Packet> it = pushes.iterator(); it.hasNext();) {
			Packet p = it.next();
			if (p.action == action) {
				it.remove();
				return p;
			}
		}
		return null;
	}

	static List<PB_Attachment> text(String text) {
		return attachment("text", "{\"text\":\"" + text + "\"}");
	}

	/** One attachment of the kind (its typeinfo) with this JSON, as the client sends it. */
	static List<PB_Attachment> attachment(String typeinfo, String json) {
		PB_Attachment att = new PB_Attachment();
		att.type = 10001;
		att.typeinfo = ByteString.of(typeinfo.getBytes(StandardCharsets.UTF_8));
		att.value = ByteString.of(json.getBytes(StandardCharsets.UTF_8));
		return Arrays.asList(att);
	}

	/** Posts a user message as the client would; its id. */
	long post(PB_ImUserMessage msg) throws Exception {
		PB_ImPostUserMsgReq post = new PB_ImPostUserMsgReq();
		post.msg = msg;
		PB_ImPostUserMsgRsp rsp = new Wire().parseFrom(request((short) 4, ActionCodes.IM_POST_USER_MSG,
				post.toByteArray()), PB_ImPostUserMsgRsp.class);
		assertEquals(0, (int) rsp.result);
		return rsp.msg_id;
	}

	/** Sends a text to the user; its id. */
	long sendText(long to, String text) throws Exception {
		PB_ImUserMessage msg = new PB_ImUserMessage();
		msg.to_pid = to;
		msg.atts = text(text);
		return post(msg);
	}

	/** Posts a text into the group. */
	void postTo(long gid, String text) throws Exception {
		postTo(gid, text(text));
	}

	/** Posts the attachments into the group. */
	void postTo(long gid, List<PB_Attachment> atts) throws Exception {
		PB_ImGroupMessage msg = new PB_ImGroupMessage();
		msg.to_gid = gid;
		msg.atts = atts;
		PB_ImPostGroupMsgReq post = new PB_ImPostGroupMsgReq();
		post.msg = msg;
		PB_ImPostGroupMsgRsp rsp = new Wire().parseFrom(request((short) 4, ActionCodes.IM_POST_GROUP_MSG,
				post.toByteArray()), PB_ImPostGroupMsgRsp.class);
		assertEquals(0, (int) rsp.result);
	}

	public void close() throws IOException {
		socket.close();
	}
}
