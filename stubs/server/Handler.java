package server;

/**
 * Stand-in for the backend server (see MoaServer): answers one action.
 * Returns the reply body (usually a PB_*Rsp's bytes; its own result field carries business
 * errors). Throw ServerError for a transport-level error code in the frame header.
 */
public interface Handler {

	byte[] handle(Session session, byte[] body) throws Exception;
}
