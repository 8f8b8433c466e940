/*
 * Turns group chat messages into discussion list items. convert copies the group, sender and
 * status fields, derives discussType from the group's relatedInfo JSON via parseType, reads the
 * unread count from a lazily created GroupChatMessageDao and lets EntityConvert fill in the
 * content. convertList applies convert to each message in order. Messages that EntityConvert
 * cannot fill come back as null entries in the result list rather than being left out.
 */
package com.garsadex.pocket.IM.activity.discuss;

import android.util.Log;

import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupMessageDao;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.log.AppLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImListVoConverter {
    private GroupMessageDao countStore;

    /**
     * Picks the type from which keys the JSON holds, checked in a fixed order: "notify" first,
     * then all three of processId, taskInstId and taskOrigin, then "taskid", then a "type" equal
     * to "REIMBURSE". For example, {"taskid":1,"notify":true} yields NOTIFICATION, and
     * {"processId":1,"taskInstId":2} (no taskOrigin) falls through to the later checks. Returns
     * null when no rule matches.
     */
    public static ChatLauncher.DiscussType parseType(JSONObject object) throws JSONException{
        if (object.has("notify")) {
            return ChatLauncher.DiscussType.NOTIFICATION;
        } else if (object.has("processId")
                && object.has("taskInstId")
                && object.has("taskOrigin")) {
            return ChatLauncher.DiscussType.WORKFLOW;
        } else if (object.has("taskid")) {
            return ChatLauncher.DiscussType.MISSION;
        } else if (object.has("type")) {
            try{
                String type = object.getString("type");
                if ("REIMBURSE".equals(type)) {
                    return ChatLauncher.DiscussType.EXPENSES;
                }
            }catch (JSONException e) {
                // The error is logged under the DiscussHelper tag and rethrown, so in convert it
                // ends up in the JSONException handler and discussType stays unset.
                AppLogger.log("DiscussHelper", Log.getStackTraceString(e));
                throw e;
            }
        }
        return null;
    }

    public List<ImListVO> convertList(List<IMGroupChatMessage> messages) {
        List<ImListVO> result = new ArrayList<ImListVO>();
        // Produces one output entry per message, in input order, including null for messages that
        // convert rejects.
        for (IMGroupChatMessage msg : messages) {
            result.add(convert(msg));
        }
        return result;
    }

    public ImListVO convert(IMGroupChatMessage msg) {
        // The DAO is created on first use and reused by later conversions on the same converter.
        if (countStore == null) {
            countStore = new GroupChatMessageDao();
        }
        GroupMessageDao store = countStore;
        long readCount = 0;
        ImListVO item = new ImListVO();
        item.imType = ImListVO.ImType.DISCUSSGROUP;
        item.sendStatus = msg.sendStatus;
        item.msgServerId = msg.msgServerId;
        item.group = msg.group;
        item.name = msg.group.name;
        item.id = msg.group.serverId;
        item.senderName = msg.from.getName();
        try {
            // Malformed relatedInfo JSON only leaves discussType unset; the conversion continues.
            if (msg.group.relatedInfo != null) {
                item.discussType = parseType(new JSONObject(msg.group.relatedInfo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If the count query fails, the unread count stays at 0.
            readCount = store.getUnreadCount(msg.group.serverId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        item.unreadCount = (int) readCount;
        // If EntityConvert cannot fill the content, the whole item is discarded and null is
        // returned; createdTime is set only on success.
        boolean filled = new EntityConvert().fillListVOContent(msg, item);
        if (!filled) {
            item = null;
        } else {
            item.createdTime = msg.getCreatedTime();
        }
        return item;
    }
}
