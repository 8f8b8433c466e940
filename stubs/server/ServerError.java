package server;

/**
 * Stand-in for the backend server: an error answered in the frame header's result field
 * (codes from com.garsadex.pocket.common.error.ErrorCodes).
 */
public class ServerError extends Exception {

	public final int code;

	public ServerError(int code) {
		super("error " + code);
		this.code = code;
	}
}
