/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushCommandMessage (obfuscated as
 * com.xiaomi.mipush.sdk.d), which no registry serves.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class d {

	private final String command;
	private final List<String> args;
	private final long resultCode;

	public d(String command, List<String> args, long resultCode) {
		this.command = command;
		this.args = args;
		this.resultCode = resultCode;
	}

	/** getCommand */
	public String a() {
		return command;
	}

	/** getCommandArguments */
	public List<String> b() {
		return args;
	}

	/** getResultCode */
	public long c() {
		return resultCode;
	}

	@Override
	public String toString() {
		return "command={" + command + "}, resultCode={" + resultCode + "}, commandArguments={" + args + "}";
	}
}
