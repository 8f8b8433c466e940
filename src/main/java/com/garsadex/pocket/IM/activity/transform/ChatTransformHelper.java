/*
 * Forwards content by wrapping it as a chat message. forwardContent builds the message with
 * ChatMessageFactory, forwardMessage places it in a one-element list for the share navigator, and
 * forwardStatistics serializes an ImStatistics to Gson JSON and sends it as STATISTICS content.
 */
package com.garsadex.pocket.IM.activity.transform;

import android.content.Context;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IntentLauncher;

import java.util.ArrayList;

public class ChatTransformHelper {
	private static void forwardMessage(Context context, IMBaseChatMessage m) {
		// When the factory returns null, nothing is shared and no error is reported.
		if (m != null) {
			ArrayList<IMBaseChatMessage> mList = new ArrayList<IMBaseChatMessage>();
			mList.add(m);
			IntentLauncher.ShareNavigator.shareChatMessages(context, mList);
		}
	}
	
	public static void forwardContent(Context context,String content, IMContentType type) {
		forwardMessage(context, ChatMessageFactory.create(content, type));
	}
	
	public static void forwardStatistics(Context context, ImJsonParser.ImStatistics s) {
		String json = new Gson().toJson(s);
		forwardContent(context, json, IMContentType.STATISTICS);
	}
	
}
