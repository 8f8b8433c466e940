/*
 * Names the two chat modes, private and group.
 */
package com.garsadex.pocket.IM.activity;

/**
 * 聊天场景
 */
public class ChatScene {

	/**
	 * 聊天方式：单聊（私信）或群聊
	 */
	public enum Mode {
		Private_Message,
		Group_Message
	}
}
