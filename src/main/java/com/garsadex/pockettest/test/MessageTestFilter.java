/*
 * Static checks on message text against one fixed prefix: a test message needs that prefix and a
 * positive sender id, and a command needs the prefix followed by "cmd ". Null text never matches
 * any of the three checks.
 */
package com.garsadex.pockettest.test;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 调试消息的识别: 以 TEST_PREFIX 开头的文本是测试消息, 其后以 "cmd " 开头的是测试指令。
 * 收到的测试消息不显示在会话中。
 */
public class MessageTestFilter {

	public static final String TEST_PREFIX = "#pockettest#";
	public static final String COMMAND_PREFIX = TEST_PREFIX + "cmd ";

	/** 有发送人且以测试前缀开头 */
	public static boolean isTestMessage(String text, long senderServerId) {
		return senderServerId > 0 && text != null && text.startsWith(TEST_PREFIX);
	}

	public static boolean isTestCommand(String text) {
		return text != null && text.startsWith(COMMAND_PREFIX);
	}

	/** 发送人与其设备都已知 */
	public static boolean isTestSender(String text, Contact from, long fromDid) {
		// Checks only that sender, sender id, device id and text are present; the text's prefix is
		// not tested here.
		return from != null && from.serverId > 0 && fromDid > 0 && text != null;
	}
}
