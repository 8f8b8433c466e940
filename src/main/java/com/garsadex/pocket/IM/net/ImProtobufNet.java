/*
 * Converts between the app's chat objects (IMUserChatMessage, IMGroupChatMessage, IMChatContent)
 * and the Wire protobuf messages, and sends IM requests whose outcomes are reported through
 * ResultCallback. Outgoing sends turn the first content into either an inline PB_Content
 * (toPbContent) or a JSON attachment (toPbAttachment), send it under service 4 with an ActionCodes
 * value, and decode the reply with Wire. Incoming sync and roam replies go through
 * toUserChatMessage or toGroupChatMessage, which fill each content from inline data
 * (fillChatContent) or from attachments (fillContentFromAttachment, chosen by the typeinfo
 * string). Each Async variant runs the matching blocking method on a Thread or a BackgroundTask.
 * The class holds no state beyond TAG, and reads the current user id and bitmap cache from the
 * MoaApplication singleton.
 */
package com.garsadex.pocket.IM.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.ImJsonParser.FileHashEntity;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImContactVO;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImGroup;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImLocation;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImPictureOrFile;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImText;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImVoiceOrMedia;
import com.garsadex.pocket.IM.activity.refact.msgtype.ContentTypeHelper;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.vo.NetPublicAccountMsgType;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.JsonUtils;
import com.garsadex.pocket.common.ResultUtils;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.net.BaseResponse;
import com.garsadex.pocket.common.net.CommonResult;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.text.TextConverter;
import com.garsadex.pocket.common.text.TextLinkParser;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_Content;
import com.garsadex.pocket.protobuf.PB_ContentLocation;
import com.garsadex.pocket.protobuf.PB_ContentPicture;
import com.garsadex.pocket.protobuf.PB_ContentSystem;
import com.garsadex.pocket.protobuf.PB_ContentTxt;
import com.garsadex.pocket.protobuf.PB_ContentType;
import com.garsadex.pocket.protobuf.PB_ContentVideo;
import com.garsadex.pocket.protobuf.PB_ContentVoice;
import com.garsadex.pocket.protobuf.PB_ImGetGroupMsgNumReq;
import com.garsadex.pocket.protobuf.PB_ImGetGroupMsgNumRsp;
import com.garsadex.pocket.protobuf.PB_ImGroupMessage;
import com.garsadex.pocket.protobuf.PB_ImModifySessionReq;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImReportGroupSyncInfo;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusReq;
import com.garsadex.pocket.protobuf.PB_ImReportReadStatusRsp;
import com.garsadex.pocket.protobuf.PB_ImReportSyncInfo;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSession;
import com.garsadex.pocket.protobuf.PB_ImSyncAllMsgReq;
import com.garsadex.pocket.protobuf.PB_ImSyncAllMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgInfo;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgReq;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImSyncReadStatusReq;
import com.garsadex.pocket.protobuf.PB_ImSyncReadStatusRsp;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.protobuf.PB_SysUserInfo;
import com.garsadex.pocket.protobuf.SystemMsgType;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.requestfailed.store.RequestFailedStore;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.net.PublicAccountSendMsgReq;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.serialize.ObjectSerializer;
import com.garsadex.pocket.storefunction.birthdaybless.vo.DayReminderVo;
import com.garsadex.pocket.storefunction.birthdaybless.vo.MonthReminderVo;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.FileUtils;
import com.garsadex.pocket.utils.StreamUtils;
import com.garsadex.pocket.utils.bitmap.BitmapCache;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理IM相关的网络请求及消息转换
 */

public class ImProtobufNet {

    /**
     * Log tag passed to every AppLogger and Log call in this class; it is static but not final, so
     * an assignment elsewhere would change the tag for all later logs.
     */
    private static String TAG = "IMProtobufNet";

    /**
     * 异步发送用户消息
     * 
     * @param request
     * @param callback
     */
    public static void postUserMessageAsync(final ImMessageHolder request, final ResultCallback callback) {
        // A null request or callback is only logged, so the caller gets no result at all; no
        // thread is started in that case.
        if (request == null) {
            AppLogger.log(TAG, "request is null");
        } else if (callback == null) {
            AppLogger.log(TAG, "callback is null");
        } else {
            // Each call starts a new unpooled Thread. Only IOException from postUserMessage is
            // turned into ioErrorCallback; any runtime exception ends that thread without reaching
            // the callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postUserMessage(request, callback);
                    } catch (IOException e) {
                        CallbackUtils.ioErrorCallback(callback);
                        AppLogger.log(TAG, Log.getStackTraceString(e));
                    }
                }
            }).start();
        }
    }

    /**
     * 发送用户消息
     * 
     * @param request
     * @param callback
     *            ：such as {@link CommonResult}
     * @throws IOException
     */
    public static void postUserMessage(ImMessageHolder request, ResultCallback callback) throws IOException {
        // MoaResult is filled by NetworkSender with the raw reply bytes; it is read only when the
        // send returns 0.
        MoaResult moaResult = new MoaResult();
        PB_ImPostUserMsgReq req = new PB_ImPostUserMsgReq();
        req.in_msg_id = request.inMsgId;

        PB_ImUserMessage message = new PB_ImUserMessage();
        // The early returns for a null message, a null recipient or null contents exit without
        // calling the callback, so the caller waits on a result that never arrives.
        if (request.message == null) {
            AppLogger.log(TAG, "IMPostUserMsgReqh's IMUserChatMessage is null");
            return;
        } else {
            IMUserChatMessage userMessage = request.message;
            if (userMessage.to != null) {
                // The recipient is addressed by its serverId, which is the id toUserChatMessage
                // later reads back from to_pid.
                message.to_pid = userMessage.to.serverId;
            } else {
                AppLogger.log(TAG, "IMUserChatMessage's serverId is null");
                return;
            }
            if (request.message.contents == null) {
                AppLogger.log(TAG, "IMPostUserMsgReq's IMUserChatMessage's IMChatContent   is null");
                return;
            } else {
                // client_msg_id carries the local sendToServerId; toUserChatMessage copies it back
                // only for messages whose sender is the current user, which is how an echoed
                // message can be matched to the local one.
                message.client_msg_id = userMessage.sendToServerId;
                if (request.message.contents.size() > 0) {
                    // Only the first content is sent; any further entries in contents are ignored
                    // by this method.
                    IMChatContent imContent = request.message.contents.get(0);
                    // CT_BB is the only type sent inline as PB_Content; every other type becomes a
                    // PB_Attachment. Exactly one of message.contents and message.atts is set, so
                    // the empty check below sees only the list this branch created.
                    if (imContent.contentType == IMContentType.CT_BB) {
                        List<PB_Content> contents = new ArrayList<PB_Content>();
                        PB_Content pbContent = toPbContent(imContent);
                        if (pbContent != null) {
                            contents.add(pbContent);
                        }
                        message.contents = contents;
                    } else {
                        List<PB_Attachment> attachments = new ArrayList<PB_Attachment>();
                        PB_Attachment attachment = toPbAttachment(imContent);
                        if (attachment != null) {
                            attachments.add(attachment);
                        }
                        message.atts = attachments;
                    }
                    // Either path stops here when its converter produced nothing, and the callback
                    // receives an empty result.
                    if ((message.contents != null && message.contents.size() == 0)
                            || (message.atts != null && message.atts.size() == 0)) {
                        AppLogger.log(TAG, "PB_ImContent is empty");
                        ResultCallback.CallbackResult<CommonResult> emptyResult = new ResultCallback.CallbackResult<CommonResult>();
                        emptyResult.empty = true;
                        callback.onResult(emptyResult);
                        return;
                    }
                } else {
                    // An empty contents list ends the send with an empty result instead of an
                    // error code, the same outcome as a content that failed to convert.
                    ResultCallback.CallbackResult<CommonResult> result = new ResultCallback.CallbackResult<CommonResult>();
                    result.empty = true;
                    callback.onResult(result);
                    return;
                }
            }

            // The device ids are optional on the wire: a value of 0 or less leaves from_did or
            // to_did unset rather than sending it.
            if (userMessage.fromDid > 0) {
                message.from_did = userMessage.fromDid;
            }

            if (userMessage.toDid > 0) {
                message.to_did = userMessage.toDid;
            }
        }

        req.msg = message;

        // Service 4 is the value every IM request in this class uses. The call blocks until the
        // reply or the 30 timeout; a return of 0 means the transport succeeded, and any other
        // value is passed to errorCallback as the error code.
        int result = NetworkSender.sendWithTimeout((short) 4, ActionCodes.IM_POST_USER_MSG,
                req.toByteArray(), moaResult, 30);

        ResultCallback.CallbackResult<CommonResult> resultT = new CallbackResult<CommonResult>();

        if (result == 0) {
            // A transport success with no body is still an error, reported through the dedicated
            // empty-stream callback.
            if (ResultUtils.isEmpty(moaResult.objectBytes)) {
                CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
            } else {
                Wire wire = new Wire();
                // A malformed body makes parseFrom throw IOException, which leaves this method;
                // postUserMessageAsync turns it into ioErrorCallback.
                PB_ImPostUserMsgRsp rsp = wire.parseFrom(moaResult.objectBytes, PB_ImPostUserMsgRsp.class);
                Integer RspResult = rsp.result;
                // A missing result field counts as success, the same as 0; for example result 0 or
                // null reaches the success branch, result 5 reaches errorCallback with 5.
                if (RspResult != null && RspResult != 0) {
                    CallbackUtils.errorCallback(callback, RspResult);
                } else {
                    CommonResult commonResult = new CommonResult();
                    // result 1 marks success for CommonResult consumers. msgId stays at its default
                    // when the server omits msg_id.
                    commonResult.result = 1;
                    Long msgId = rsp.msg_id;
                    if (msgId != null) {
                        commonResult.msgId = msgId;
                    }
                    resultT.data = commonResult;
                    callback.onResult(resultT);
                }
            }
        } else {
            CallbackUtils.errorCallback(callback, result);
        }
    }

    /**
     * 异步发送群聊消息
     * 
     * @param request
     * @param callback
     *            ：such as {@link GroupMsgResult}
     */
    public static void postGroupMessageAsync(final GroupMsgRequest request, final ResultCallback callback) {
        // Null arguments are logged and ignored, so neither the thread nor the callback runs.
        if (request == null) {

            AppLogger.log(TAG, "sendGroupMessageWithThread: request is null ");
            return;
        }

        if (callback == null) {
            AppLogger.log(TAG, "sendGroupMessageWithThread: callback is null ");
            return;
        }

        // As with user messages, only IOException is converted into ioErrorCallback; the thread is
        // not pooled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    postGroupMessage(request, callback);
                } catch (IOException e) {
                    CallbackUtils.ioErrorCallback(callback);
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    /**
     * 组消息发送接口
     * 
     * @param request
     * @param callback
     *            ：such as {@link GroupMsgResult}
     * @throws IOException
     */
    public static void postGroupMessage(GroupMsgRequest request, ResultCallback callback) throws IOException {
        // Blocks the calling thread for up to the 30 timeout; the reply carries the server message
        // id.
        MoaResult moaResult = new MoaResult();
        PB_ImPostGroupMsgReq req = new PB_ImPostGroupMsgReq();
        // fillGroupMessageRequest leaves req.msg null when toPbGroupMessage rejects the message,
        // which is checked next.
        fillGroupMessageRequest(request, req);

        if (req.msg == null) {
            AppLogger.log(TAG, "pbImPostGroupMsgReqBuilder.getMsg() is null ");
            // A message that could not be converted ends with an empty result, not an error code.
            ResultCallback.CallbackResult<GroupMsgResult> emptyResult = new CallbackResult<GroupMsgResult>();
            emptyResult.empty = true;
            callback.onResult(emptyResult);
            return;
        }

        // Same service 4 and timeout as postUserMessage, with the group action code.
        int result = NetworkSender.sendWithTimeout((short) 4, ActionCodes.IM_POST_GROUP_MSG,
                req.toByteArray(), moaResult, 30);

        ResultCallback.CallbackResult<GroupMsgResult> resultT = new CallbackResult<GroupMsgResult>();
        if (result == 0) {
            if (ResultUtils.isEmpty(moaResult.objectBytes)) {
                CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
            } else {
                Wire wire = new Wire();
                PB_ImPostGroupMsgRsp rsp = wire.parseFrom(moaResult.objectBytes, PB_ImPostGroupMsgRsp.class);

                // A null parse result returns without calling the callback.
                if (rsp == null) {
                    AppLogger.log(TAG, "sendGroupMessage: pbGroupMsgRsp is null ");
                    return;
                }

                Integer RspResult = rsp.result;
                if (RspResult != null && RspResult != 0) {
                    CallbackUtils.errorCallback(callback, RspResult);
                } else {
                    Long groupMsgId = rsp.msg_id;
                    // Unlike postUserMessage, no result flag is set on GroupMsgResult; msgId stays
                    // at its default when the server omits msg_id.
                    GroupMsgResult groupMsgResult = new GroupMsgResult();
                    if (groupMsgId != null) {
                        groupMsgResult.msgId = groupMsgId;
                    }
                    resultT.data = groupMsgResult;
                    callback.onResult(resultT);
                }
            }
        } else {
            CallbackUtils.errorCallback(callback, result);
        }
    }

    /**
     * Copies the caller's inMsgId and the converted message into the request; on conversion
     * failure req.msg is left null for the caller to detect.
     */
    private static void fillGroupMessageRequest(GroupMsgRequest request, PB_ImPostGroupMsgReq req) {
        long inMsgId = request.inMsgId;
        IMGroupChatMessage message = request.message;

        req.in_msg_id = inMsgId;
        PB_ImGroupMessage pbMessage = toPbGroupMessage(message);
        if (pbMessage != null) {
            req.msg = pbMessage;
            req.msg = pbMessage;
        }

    }

    /**
     * 同步所有消息
     * 
     * @param request
     * @param callback
     *            ：such as {@link SyncAllResult}
     * @throws IOException
     */
    public static void syncAllMessages(ImSyncRequest request, ResultCallback callback) throws IOException {
        // Fetches everything newer than the given user and per-group message ids in one request
        // and delivers a SyncAllResult holding both converted lists.
        MoaResult moaResult = new MoaResult();
        StringBuilder log = new StringBuilder();
        PB_ImSyncAllMsgReq req = new PB_ImSyncAllMsgReq();
        // A userMsgId of 0 or less leaves in_msg_id unset, which differs from reportSync, where
        // inMsgId is always sent.
        if (request.userMsgId > 0) {
            req.in_msg_id = request.userMsgId;
            log.append("user chat messsage id = ").append(request.userMsgId);
        }

        // Each non-null group info becomes one entry; null entries are skipped, and a null or
        // empty groupInfos still sends an empty list.
        List<PB_ImSyncGroupMsgInfo> infoList = new ArrayList<PB_ImSyncGroupMsgInfo>();
        if (request.groupInfos != null) {
            for (ImSyncRequest.ImGroupSyncInfo info : request.groupInfos) {
                if (info != null) {
                    PB_ImSyncGroupMsgInfo pbInfo = new PB_ImSyncGroupMsgInfo();
                    pbInfo.gid = info.gid;
                    pbInfo.in_msg_id = info.inMsgId;
                    infoList.add(pbInfo);
                    log.append("group sid = ").append(info.gid).append("; inMsgId = ").append(info.inMsgId);
                }
            }
        }
        req.in_group_infos = infoList;

        AppLogger.log(TAG, log.toString());

        // Uses send without an explicit timeout, unlike the post methods.
        int result = NetworkSender.send((short) 4, ActionCodes.IM_SYNC_ALL_MSG,
                req.toByteArray(), moaResult);

        ResultCallback.CallbackResult<SyncAllResult> resultT = new CallbackResult<SyncAllResult>();

        if (result == 0) {
            if (ResultUtils.isEmpty(moaResult.objectBytes)) {
                CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
            } else {
                // This catch covers decoding, conversion and the callback call, so an exception
                // thrown inside onResult also lands here and is reported as PARSE_FAILED after the
                // callback was already entered.
                try {
                    Wire wire = new Wire();
                    PB_ImSyncAllMsgRsp rsp = wire.parseFrom(moaResult.objectBytes, PB_ImSyncAllMsgRsp.class);
                    Integer RspResult = rsp.result;
                    if (RspResult != null && RspResult != 0) {
                        CallbackUtils.errorCallback(callback, RspResult);
                    } else {
                        SyncAllResult syncAllResult = new SyncAllResult();
                        // A missing user_msgs or group_msgs leaves the matching field of
                        // SyncAllResult at its default.
                        List<PB_ImUserMessage> imUserMsgs = rsp.user_msgs;
                        if (imUserMsgs != null) {
                            List<IMUserChatMessage> imUserMessages = toUserChatMessages(imUserMsgs);
                            if (imUserMessages != null) {
                                syncAllResult.userMessages = imUserMessages;
                            }
                        }

                        List<PB_ImGroupMessage> imGroupMsgs = rsp.group_msgs;
                        if (imGroupMsgs != null) {
                            List<IMGroupChatMessage> groupMessages = toGroupChatMessages(imGroupMsgs);
                            if (groupMessages != null) {
                                syncAllResult.groupMessages = groupMessages;
                            }
                        }
                        resultT.data = syncAllResult;
                        callback.onResult(resultT);
                    }
                } catch (Exception e) {
                    // 解析失败时回调错误
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                    CallbackUtils.errorCallback(callback, ErrorCodes.PARSE_FAILED);
                }
            }
        } else {
            CallbackUtils.errorCallback(callback, result);
        }
    }

    /**
     * Returns null only for null input; otherwise a new list in the same order, dropping null
     * entries and messages that toGroupChatMessage rejects. For example three messages where one
     * has msg_id 0 yield a list of two.
     */
    public static List<IMGroupChatMessage> toGroupChatMessages(List<PB_ImGroupMessage> imGroupMessages) {
        List<IMGroupChatMessage> chatMessages = null;
        if (imGroupMessages == null) {
            chatMessages = null;
        } else {
            chatMessages = new ArrayList<IMGroupChatMessage>();
            for (PB_ImGroupMessage imGroupMsg : imGroupMessages) {
                if (imGroupMsg != null) {
                    IMGroupChatMessage message = toGroupChatMessage(imGroupMsg);
                    if (message != null) {
                        chatMessages.add(message);
                    }
                }
            }
        }
        return chatMessages;
    }

    /**
     * Same contract as toGroupChatMessages for user messages: null input gives null, and rejected
     * or null entries are dropped without changing the order of the rest.
     */
    public static List<IMUserChatMessage> toUserChatMessages(List<PB_ImUserMessage> imUserMessages) {
        List<IMUserChatMessage> chatMessages = null;
        if (imUserMessages == null) {
            chatMessages = null;
        } else {
            chatMessages = new ArrayList<IMUserChatMessage>();
            for (PB_ImUserMessage imUserMsg : imUserMessages) {
                if (imUserMsg != null) {
                    IMUserChatMessage ImUserMessage = toUserChatMessage(imUserMsg);
                    if (ImUserMessage != null) {

                        chatMessages.add(ImUserMessage);
                    }
                }
            }
        }
        return chatMessages;
    }

    /**
     * Unlike the post wrappers, null arguments throw IllegalArgumentException on the calling
     * thread instead of being logged.
     */
    public static void syncGroupMessagesAsync(final GroupMessageSyncRequest request, final ResultCallback callback) {
        if (request == null) {
            throw new IllegalArgumentException("IMSyncGroupMsgReq is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // The work runs in a BackgroundTask started with the callback; IOException from the
        // blocking call is reported through ioErrorCallback.
        new BackgroundTask() {

            @Override
            public void doWork() {
                try {
                    syncGroupMessages(request, callback);
                } catch (IOException e) {
                    CallbackUtils.ioErrorCallback(callback);
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }

        }.start(callback);
    }

    /**
     * 同步群消息
     * 
     * @throws IOException
     */
    public static void syncGroupMessages(final GroupMessageSyncRequest request, ResultCallback callback)
            throws IOException {
        // The anonymous ProtoRequest supplies the request in buildRequest and decodes the reply in
        // parseResponse; send is given service 4, the group sync action code and the callback.
        new ProtoRequest() {

            @Override
            public Message buildRequest() {
                PB_ImSyncGroupMsgReq req = new PB_ImSyncGroupMsgReq();
                // Fields are copied as they are, including nulls, so an unset did, pid, count,
                // inMsgId or type stays unset on the wire.
                req.did = request.did;
                req.pid = request.pid;
                req.gid = request.gid;
                req.count = request.count;
                req.in_msg_id = request.inMsgId;
                req.type = request.type;

                StringBuilder log = new StringBuilder();
                // Null fields show up as "null" in the log, and type is logged by its enum name.
                log.append("syncGroupMsg params: did = ").append(request.did != null ? request.did : null)
                        .append(", pid = ").append(request.pid != null ? request.pid : null).append("; gid = ")
                        .append(request.gid).append("; in_msg_id = ")
                        .append(request.inMsgId != null ? request.inMsgId : null).append("; type = ")
                        .append(request.type != null ? request.type.name() : null);
                AppLogger.log(TAG, log.toString());
                return req;
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback callback)
                    throws IOException {
                Wire wire = new Wire();
                PB_ImSyncGroupMsgRsp rsp = wire.parseFrom(byteArrayInputStream, PB_ImSyncGroupMsgRsp.class);
                ResultCallback.CallbackResult<IMGroupChatMessage> resultT = new CallbackResult<IMGroupChatMessage>();
                Integer RspResult = rsp.result;
                // Success is a missing result or 0, as in the post methods; any other value is an
                // error.
                if (RspResult == null || RspResult == 0) {
                    // Each wire message is converted with toGroupChatMessage; null entries and
                    // rejected messages are skipped, so the list can be shorter than msgs.
                    List<PB_ImGroupMessage> imGroupMsgs = rsp.msgs;
                    if (imGroupMsgs != null) {
                        List<IMGroupChatMessage> groupMessages = new ArrayList<IMGroupChatMessage>();
                        for (PB_ImGroupMessage imGroupMsg : imGroupMsgs) {
                            if (imGroupMsg != null) {
                                IMGroupChatMessage message = toGroupChatMessage(imGroupMsg);
                                if (message != null) {
                                    groupMessages.add(message);
                                }

                            }
                        }
                        resultT.list = groupMessages;
                        resultT.empty = false;
                        callback.onResult(resultT);
                    } else {
                        // When the reply has no msgs, list is null while empty stays false, so
                        // consumers must check list for null rather than rely on empty.
                        resultT.list = null;
                        resultT.empty = false;
                        callback.onResult(resultT);
                    }
                } else {
                    // The server's non-zero result code is passed on unchanged as the error code.
                    CallbackUtils.errorCallback(callback, RspResult);
                }
            }
        }.send((short) 4, ActionCodes.IM_SYNC_GROUP_MSG, callback);
    }

    /**
     * 上报反向同步标志位
     */
    public static void reportSyncAsync(final ReportSyncRequest request) {

        // No callback exists here; IOException is only logged, so a failed report is neither
        // retried nor reported.
        new BackgroundTask() {

            @Override
            public void doWork() {
                try {
                    reportSync(request);
                } catch (IOException e) {
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
        }.start();
    }

    /**
     * 上报反向同步标志位
     * 
     * @throws IOException
     */
    public static void reportSync(final ReportSyncRequest request) throws IOException {
        // This is fire-and-forget: expectsResponse returns false, parseResponse does nothing, and
        // DefaultCallback absorbs the outcome.
        new ProtoRequest() {

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback callback)
                    throws IOException {

            }

            @Override
            public Message buildRequest() {
                // Builds a PB_ImReportSyncInfo from the caller's user and group positions.
                PB_ImReportSyncInfo req = new PB_ImReportSyncInfo();

                // inMsgId is sent as given, even 0, unlike syncAllMessages, which omits
                // non-positive ids.
                req.in_msg_id = request.inMsgId;

                // Null group entries are skipped; a null groupInfos gives an empty list.
                List<PB_ImReportGroupSyncInfo> groupSyncInfos = new ArrayList<PB_ImReportGroupSyncInfo>();
                if (request.groupInfos != null) {
                    for (ImSyncRequest.ImGroupSyncInfo info : request.groupInfos) {
                        if (info != null) {
                            PB_ImReportGroupSyncInfo groupSyncInfo = new PB_ImReportGroupSyncInfo();
                            groupSyncInfo.gid = info.gid;
                            groupSyncInfo.in_msg_id = info.inMsgId;
                            groupSyncInfos.add(groupSyncInfo);
                        }
                    }
                }
                req.group_infos = groupSyncInfos;
                return req;
            }

            @Override
            public boolean expectsResponse() {
                return false;
            }

        }.send((short) 4, ActionCodes.IM_REPORT_SYNC, new DefaultCallback(), 2);
    }

    /**
     * 获取群消息数
     * 
     * @param gid
     * @param inMsgId
     * @param totalFlag
     */
    public static void getGroupMessageNumAsync(final long gid, final long inMsgId, final int totalFlag,
            final ResultCallback callback) {
        // Runs the blocking count request in a BackgroundTask; IOException is reported through
        // ioErrorCallback.
        new BackgroundTask() {

            @Override
            public void doWork() {
                try {
                    getGroupMessageNum(gid, inMsgId, totalFlag, callback);
                } catch (IOException e) {
                    CallbackUtils.ioErrorCallback(callback);
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
        }.start(callback);
    }

    /**
     * Asks the server for a count of group messages relative to inMsgId and delivers it as an
     * Integer.
     */
    public static void getGroupMessageNum(final long gid, final long inMsgId, final int totalFlag, final ResultCallback callback)
            throws IOException {
        new ProtoRequest() {

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback responseCallback)
                    throws IOException {
                // The success path reports through the outer callback captured from the method
                // arguments, while the error path reports through responseCallback, the one passed
                // into parseResponse.
                Wire wire = new Wire();
                PB_ImGetGroupMsgNumRsp rsp = wire.parseFrom(byteArrayInputStream, PB_ImGetGroupMsgNumRsp.class);
                ResultCallback.CallbackResult<Integer> resultT = new CallbackResult<Integer>();
                Integer rspResult = rsp.result;
                // Success is a missing result or 0; any other value is an error code. A
                // missing num is reported as 0.
                if (rspResult == null || rspResult == 0) {
                    Integer num = rsp.num;
                    if (num != null) {
                        resultT.data = num;
                        resultT.empty = false;
                    } else {
                        resultT.data = 0;
                        resultT.empty = false;
                    }
                    callback.onResult(resultT);
                } else {
                    CallbackUtils.errorCallback(responseCallback, rspResult);
                }
            }

            @Override
            public Message buildRequest() {
                PB_ImGetGroupMsgNumReq req = new PB_ImGetGroupMsgNumReq();
                // gid and totalFlag are omitted when 0 or less, while in_msg_id is always sent,
                // including 0.
                if (gid > 0) {
                    req.gid = gid;
                }
                req.in_msg_id = inMsgId;
                if (totalFlag > 0) {
                    req.total_flag = totalFlag;
                }
                return req;
            }

        }.send((short) 4, ActionCodes.IM_GROUP_MSG_NUM, callback);
    }

    /**
     * 异步同步用户读状态
     * 
     * @param callback
     */
    public static void syncReadStatusAsync(final Collection<Long> pids, final ResultCallback callback) {

        // Runs syncReadStatus in a BackgroundTask; IOException becomes ioErrorCallback.
        new BackgroundTask() {

            @Override
            public void doWork() {
                try {
                    syncReadStatus(pids, callback);
                } catch (IOException e) {
                    CallbackUtils.ioErrorCallback(callback);
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
        }.start(callback);
    }

    /**
     * 同步用户读状态
     * 
     * @param callback
     */
    public static void syncReadStatus(final Collection<Long> pids, ResultCallback callback) throws IOException {
        // Requests the read status for the given user ids and hands the raw records back.
        new ProtoRequest() {

            @Override
            public Message buildRequest() {
                PB_ImSyncReadStatusReq req = new PB_ImSyncReadStatusReq();
                // The ids are copied into a new list at build time, so pids must be non-null or
                // the copy throws.
                req.pids = new ArrayList<Long>(pids);
                return req;
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback callback)
                    throws IOException {
                Wire wire = new Wire();
                PB_ImSyncReadStatusRsp rsp = wire.parseFrom(byteArrayInputStream, PB_ImSyncReadStatusRsp.class);
                Integer rspResult = rsp.result;
                // Success is a missing result or 0. dataList holds the raw wire read
                // records as they arrived.
                if (rspResult == null || rspResult == 0) {
                    // A raw CallbackResult is used because the list holds the wire read records
                    // rather than converted objects.
                    ResultCallback.CallbackResult resultT = new CallbackResult();
                    resultT.empty = false;
                    resultT.list = rsp.reads;
                    callback.onResult(resultT);
                } else {
                    CallbackUtils.errorCallback(callback, rspResult);
                }
            }

        }.send((short) 4, ActionCodes.IM_SYNC_READ_STATUS, callback);
    }

    /**
     * 异步上报已读状态
     * 
     * @param report
     * @param callback
     */
    public static void reportReadStatusAsync(final PB_ImReportReadStatusReq report, final ResultCallback callback) {

        // Runs reportReadStatus in a BackgroundTask; IOException becomes ioErrorCallback.
        new BackgroundTask() {

            @Override
            public void doWork() {
                try {
                    reportReadStatus(report, callback);
                } catch (IOException e) {
                    CallbackUtils.ioErrorCallback(callback);
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
        }.start(callback);
    }

    /**
     * 上报已读状态，无网络时保存以便稍后重发
     * 
     * @param report
     * @param callback
     */
    public static void reportReadStatus(final PB_ImReportReadStatusReq report, ResultCallback callback) throws IOException {

        // The request object is built up front but only sent when the network is up; offline, the
        // report is stored for a later retry instead.
        final ProtoRequest protoRawRequest = new ProtoRequest() {

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback callback)
                    throws IOException {
                Wire wire = new Wire();
                PB_ImReportReadStatusRsp rsp = wire.parseFrom(byteArrayInputStream, PB_ImReportReadStatusRsp.class);
                Integer rspResult = rsp.result;
                // The outcome is only logged. A missing result or 0 is taken as success,
                // and the callback is not called either way.
                if (rspResult != null && rspResult != 0) {
                    AppLogger.log(TAG, "report read status failed");
                }
            }

            @Override
            public Message buildRequest() {
                // The caller's PB_ImReportReadStatusReq is sent as it is, without copying.
                return report;
            }

        };

        // Only the online path passes the callback to send; the offline path never calls the
        // callback.
        if (NetChangeReciver.isNetworkAvailable()) {
            protoRawRequest.send((short) 4, ActionCodes.IM_REPORT_READ_STATUS, callback);
        } else {
            // Offline, pid and readMsgId are copied into a ReadStatusRecord and serialized. If
            // report is null or serialization fails, extData stays null and a record is saved
            // anyway.
            RequestFailedStore requestFailedStore = new RequestFailedStore();
            byte[] extData = null;
            if (report != null) {
                try {
                    ReadStatusRecord record = new ReadStatusRecord();
                    record.pid = report.pid;
                    record.readMsgId = report.read_msg_id;
                    extData = ObjectSerializer.serialize(record);
                } catch (IOException e) {
                    AppLogger.log(TAG, Log.getStackTraceString(e));
                }
            }
            // strExtData is always null here; the record's data travels only in extData.
            String strExtData = null;

            try {
                // The store keys the saved request by the read-status action code; a SQLException
                // is only logged, so that report is lost.
                requestFailedStore.save(ActionCodes.IM_REPORT_READ_STATUS, strExtData, extData);
            } catch (SQLException e) {
                AppLogger.log(TAG, Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Sends a public-account request as JSON over the ProtoRequest transport with version 8 and
     * service 25; the outcome goes to a DefaultCallback, so this method reports nothing to its
     * caller.
     */
    public void requestPublicAccount() {
        final Gson gson = new Gson();
        PublicAccountSendMsgReq publicAccountSendMsgReq = new PublicAccountSendMsgReq();
        // type is sent as the ordinal of PAMT_SERVER, so reordering the constants of
        // NetPublicAccountMsgType changes the value put on the wire.
        publicAccountSendMsgReq.type = NetPublicAccountMsgType.PAMT_SERVER.ordinal();
        publicAccountSendMsgReq.msg_type = 1;
        final String json = gson.toJson(publicAccountSendMsgReq);
        final ProtoRequest protoRawRequest = new ProtoRequest() {
            // The body is Gson JSON, not protobuf, because buildBody replaces the message
            // encoding. getBytes() uses the platform default charset, UTF-8 on Android, which
            // matches the UTF-8 read of the reply.
            @Override
            public byte[] buildBody() {
                return json.getBytes();
            }

            @Override
            public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback callback)
                    throws IOException {
                // The reply is read as UTF-8 text and parsed into BaseResponse; a negative result
                // is only logged. An empty reply reports PARSE_FAILED to the callback given to
                // parseResponse.
                String s = StreamUtils.readString(byteArrayInputStream, "UTF-8");
                if (!TextUtils.isEmpty(s)) {
                    BaseResponse baseResponse = JsonUtils.fromJson(gson, s, BaseResponse.class);
                    if (baseResponse.result < 0) {
                        AppLogger.log(TAG, "request failed result = " + baseResponse.result);
                    }
                } else {
                    AppLogger.log(TAG, "byteArrayInputStream to Stirng error");
                    CallbackUtils.errorCallback(callback, ErrorCodes.PARSE_FAILED);
                }
            }
        };
        // The version is set before send so the request goes out with version 8 instead of the
        // default.
        protoRawRequest.setVersion((short) 8);
        protoRawRequest.send((short) 25, ActionCodes.PUBLIC_ACCOUNT_SEND_MSG,
                new DefaultCallback());
    }

    /**
     * Fire-and-forget: the BackgroundTask and the ProtoRequest both get a null callback, so the
     * caller learns nothing about success.
     */
    public void modifySessions(final List<PB_ImSession> sessions, final int op) {
        new BackgroundTask() {

            @Override
            public void doWork() {
                new ProtoRequest() {

                    @Override
                    public Message buildRequest() {
                        PB_ImModifySessionReq req = new PB_ImModifySessionReq();
                        // The caller's session list is assigned by reference, so it must not be
                        // changed until the request has been built.
                        req.sessions = sessions;
                        req.op = op;
                        return req;
                    }

                }.send((short) 4, ActionCodes.IM_MODIFY_SESSION, null, 2);
            }
        }.start(null);
    }

    /**
     * Runs on the caller's thread; it overrides onResponse, which receives the typed
     * PB_ImRoamUserMsgRsp, instead of parseResponse.
     */
    public void roamUserMessages(final PB_ImRoamUserMsgReq request, final ResultCallback callback) {
        new ProtoRequest<PB_ImRoamUserMsgRsp>() {

            @Override
            public Message buildRequest() {
                return request;
            }

            @Override
            public void onResponse(PB_ImRoamUserMsgRsp response) throws IOException {
                Integer result = response.result;
                // A missing result or 0 is success, and the whole response is returned as
                // data. Any other value comes back as an empty result carrying errorCode, not
                // through CallbackUtils.
                if (result != null && result != 0) {
                    ResultCallback.CallbackResult<PB_ImRoamUserMsgRsp> resultT = new CallbackResult<PB_ImRoamUserMsgRsp>();
                    resultT.empty = true;
                    resultT.errorCode = result;
                    callback.onResult(resultT);
                } else {
                    ResultCallback.CallbackResult<PB_ImRoamUserMsgRsp> resultT = new CallbackResult<PB_ImRoamUserMsgRsp>();
                    resultT.data = response;
                    callback.onResult(resultT);
                }
            }

        }.send((short) 4, ActionCodes.IM_ROAM_USER_MSG, callback);
    }

    /**
     * The blocking roamUserMessages declares no IOException, so the task body needs no catch.
     */
    public void roamUserMessagesAsync(final PB_ImRoamUserMsgReq request, final ResultCallback callback) {

        new BackgroundTask() {

            @Override
            public void doWork() {
                roamUserMessages(request, callback);
            }

        }.start(callback);
    }

    /**
     * Same contract as roamUserMessages: a missing result or 0 returns the whole response as data,
     * and any other value returns an empty result carrying errorCode.
     */
    public void roamGroupMessages(final PB_ImRoamGroupMsgReq request, final ResultCallback callback) {
        new ProtoRequest<PB_ImRoamGroupMsgRsp>() {

            @Override
            public Message buildRequest() {
                return request;
            }

            // Errors do not go through CallbackUtils here; callers read errorCode from the empty
            // result.
            @Override
            public void onResponse(PB_ImRoamGroupMsgRsp response) throws IOException {
                Integer result = response.result;
                if (result != null && result != 0) {
                    ResultCallback.CallbackResult<PB_ImRoamGroupMsgRsp> resultT = new CallbackResult<PB_ImRoamGroupMsgRsp>();
                    resultT.empty = true;
                    resultT.errorCode = result;
                    callback.onResult(resultT);
                } else {
                    ResultCallback.CallbackResult<PB_ImRoamGroupMsgRsp> resultT = new CallbackResult<PB_ImRoamGroupMsgRsp>();
                    resultT.data = response;
                    callback.onResult(resultT);
                }
            }

        }.send((short) 4, ActionCodes.IM_ROAM_GROUP_MSG, callback);
    }

    /**
     * Runs roamGroupMessages on a BackgroundTask started with the callback.
     */
    public void roamGroupMessagesAsync(final PB_ImRoamGroupMsgReq request, final ResultCallback callback) {
        new BackgroundTask() {

            @Override
            public void doWork() {
                roamGroupMessages(request, callback);
            }

        }.start(callback);
    }

    /**
     * Converts one content to the inline wire form. Returns null for null input, a null type, a
     * voice without bytes, an empty location or text in the location-carrying cases, a comment
     * without data, and types without a case.
     */
    public static PB_Content toPbContent(IMChatContent imChatContent) {
        PB_Content pbContent = null;
        if (imChatContent == null) {
            AppLogger.log(TAG, "imChatContent is null ");
            return null;
        } else if (imChatContent.contentType == null) {
            AppLogger.log(TAG, "imChatContent type is null ");
            return null;
        }

        pbContent = new PB_Content();

        // Always true by this point, since a null type has already returned null.
        if (imChatContent.contentType != null) {
            switch (imChatContent.contentType) {
                case TXT: {// 文本
                    PB_ContentTxt pbText = new PB_ContentTxt();
                    // Link markup is resolved by TextLinkParser before sending. On receipt, the
                    // text goes through TextConverter.convert.
                    pbText.txt = TextLinkParser.parse(imChatContent.text, null, MoaApplication.getInstance());
                    pbContent.txt = pbText;
                    pbContent.type = PB_ContentType.TXT;
                }
                    break;

                case PICTURE: {// 图片
                    BitmapCache bitmapCache = MoaApplication.getInstance().getBitmapCache();
                    PB_ContentPicture pbContentPicture = new PB_ContentPicture();
                    // Thumbnail and original are taken from the app BitmapCache by path and
                    // re-encoded by bitmap2Bytes; a null result leaves that field unset, yet the
                    // picture content is still returned.
                    byte[] bytes = BitmapUtils.bitmap2Bytes(bitmapCache.getBitmap(imChatContent.thumbPicturePath));
                    if (bytes != null) {
                        pbContentPicture.thumb = ByteString.of(bytes);
                    }
                    bytes = BitmapUtils.bitmap2Bytes(bitmapCache.getBitmap(imChatContent.originalPicturePath));
                    if (bytes != null) {
                        pbContentPicture.original = ByteString.of(bytes);
                    }
                    pbContentPicture.hash = imChatContent.attachHashCode;
                    pbContent.picture = pbContentPicture;
                    pbContent.type = PB_ContentType.PICTURE;
                }
                    break;

                case VOICE: {// 语音
                    PB_ContentVoice pbContentVoice = new PB_ContentVoice();
                    // voiceTime is copied before the data check, but it is discarded along with
                    // the content when voiceBytes is null.
                    pbContentVoice.time = imChatContent.voiceTime;
                    if (imChatContent.voiceBytes != null) {
                        pbContentVoice.data = ByteString.of(imChatContent.voiceBytes);
                    } else {
                        return null;
                    }
                    pbContent.voice = pbContentVoice;
                    pbContent.type = PB_ContentType.VOICE;
                }
                    break;

                case VIDEO: {// 视频
                    PB_ContentVideo pbContentVideo = new PB_ContentVideo();
                    // videoBytes must be non-null here; unlike voice, there is no null check
                    // before wrapping.
                    pbContentVideo.data = ByteString.of(imChatContent.videoBytes);
                    pbContent.video = pbContentVideo;
                    pbContent.type = PB_ContentType.VIDEO;
                }
                    break;

                case LOCATION: {// 位置
                    PB_ContentLocation pbContentLocation = new PB_ContentLocation();
                    if (!TextUtils.isEmpty(imChatContent.location)) {
                        // The location string travels as its bytes in the platform default
                        // charset, which fillChatContent decodes with new String on receipt.
                        pbContentLocation.data = ByteString.of(imChatContent.location.getBytes());
                    } else {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    pbContent.location = pbContentLocation;
                    pbContent.type = PB_ContentType.LOCATION;
                }
                    break;
                // Link, card, sign-in and notice all reuse the PB_ContentLocation container for
                // their text bytes and differ only in the wire type: CT_USER_6, CT_USER_4,
                // CT_USER_SIGNIN and CT_USER_NOTICE. fillChatContent maps each of those types
                // back.
                case CT_USER_LINK: {// 识别连接类型
                    PB_ContentLocation pbContentLocation = new PB_ContentLocation();
                    if (!TextUtils.isEmpty(imChatContent.text)) {
                        pbContentLocation.data = ByteString.of(imChatContent.text.getBytes());
                    } else {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    pbContent.location = pbContentLocation;
                    pbContent.type = PB_ContentType.CT_USER_6;
                }
                    break;
                case CT_USER_CARD: {// 名片

                    PB_ContentLocation pbContentLocation = new PB_ContentLocation();
                    if (!TextUtils.isEmpty(imChatContent.text)) {
                        pbContentLocation.data = ByteString.of(imChatContent.text.getBytes());
                    } else {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    pbContent.location = pbContentLocation;
                    pbContent.type = PB_ContentType.CT_USER_4;
                }
                    break;

                case CT_USER_SIGN: {// 签到

                    PB_ContentLocation pbContentLocation = new PB_ContentLocation();
                    if (!TextUtils.isEmpty(imChatContent.text)) {
                        pbContentLocation.data = ByteString.of(imChatContent.text.getBytes());
                    } else {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    pbContent.location = pbContentLocation;
                    pbContent.type = PB_ContentType.CT_USER_SIGNIN;
                }
                    break;

                case CT_USER_NOTICE: {// 公告
                    PB_ContentLocation pbContentLocation = new PB_ContentLocation();
                    if (!TextUtils.isEmpty(imChatContent.text)) {
                        pbContentLocation.data = ByteString.of(imChatContent.text.getBytes());
                    } else {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    pbContent.location = pbContentLocation;
                    pbContent.type = PB_ContentType.CT_USER_NOTICE;
                }
                    break;

                // CT_BB is the only case postUserMessage sends through this method; it needs
                // non-null contentUser data and also carries content_id and content_size.
                case CT_BB: {// 用户评论
                    PB_ContentLocation pbContentUser = new PB_ContentLocation();
                    if (imChatContent.contentUser != null && imChatContent.contentUser.getData() != null) {
                        pbContentUser.data = ByteString.of(imChatContent.contentUser.getData());
                    } else {
                        AppLogger.log(TAG, "imChatContent.contentUser is null ");
                        return null;
                    }
                    pbContent.content_id = imChatContent.contentId;
                    pbContent.content_size = imChatContent.contentSize;
                    pbContent.user = pbContentUser;
                    pbContent.type = PB_ContentType.CT_BB;
                }
                    break;

                // SYSTEM returns a PB_Content with neither type nor payload set.
                case SYSTEM: {// 系统信息

                }
                    break;
                default: {
                    AppLogger.log(TAG, "imChatContent.Type is undefine");
                    // Any other content type yields null, which postUserMessage treats as an empty
                    // send.
                    pbContent = null;
                }
                    break;
            }
        }
        return pbContent;
    }

    /**
     * Turns one content into a PB_Attachment: each case sets a numeric type (10000 or 10001), a
     * typeinfo string that the receiver resolves with ImJsonParser.parseContentType, the value
     * bytes and a size. Returns null for null input, a null type, a location with fewer than three
     * parts, and empty text in the link, card, sign-in, notice and work-attendance cases; types
     * without a case are handed to ContentTypeHelper.fillAttachment.
     */
    public static PB_Attachment toPbAttachment(IMChatContent imChatContent) {
        PB_Attachment attachment = null;

        if (imChatContent == null) {
            AppLogger.log(TAG, "imChatContent is null ");
            return null;
        } else if (imChatContent.contentType == null) {
            AppLogger.log(TAG, "imChatContent type is null ");
            return null;
        }

        attachment = new PB_Attachment();

        if (imChatContent.contentType != null) {
            switch (imChatContent.contentType) {
                case TXT: {// 文本
                    // Text is wrapped in ImText JSON after link parsing, and size is the byte
                    // length of that JSON, not of the plain text.
                    attachment.type = 10001;
                    ImText imText = new ImText();
                    // 消息文本的换行和空格
                    imText.setText(TextLinkParser.parse(imChatContent.text, null, MoaApplication.getInstance()));
                    attachment.typeinfo = ByteString.of("text".getBytes());

                    String json = new Gson().toJson(imText);
                    attachment.value = ByteString.of(json.getBytes());
                    attachment.size = (long) json.getBytes().length;
                }
                    break;

                // The text field is parsed as ImPictureOrFile JSON, which keeps any extra fields
                // already there. Empty or malformed text falls back to a new object holding
                // attachHashCode as fileKey and contentSize as size.
                case PICTURE: {// 图片
                    ImPictureOrFile imPicture = null;
                    try {
                        if (!TextUtils.isEmpty(imChatContent.text)) {
                            imPicture = new Gson().fromJson(imChatContent.text, ImPictureOrFile.class);
                        }
                    } catch (JsonSyntaxException e) {
                        imPicture = null;
                    }
                    if (imPicture == null) {
                        imPicture = new ImPictureOrFile();
                        imPicture.setFileKey(imChatContent.attachHashCode);
                        imPicture.setSize(imChatContent.contentSize);
                    }
                    attachment.type = 10000;
                    attachment.typeinfo = ByteString.of("picture".getBytes());
                    attachment.value = ByteString.of(new Gson().toJson(imPicture).getBytes());
                    // Unlike text, size here is contentSize, not the length of the JSON value.
                    attachment.size = imChatContent.contentSize;
                    return attachment;
                }

                case VOICE: {// 语音
                    // The audio is sent inside the JSON as Base64 in buffer, taken from voiceBytes
                    // when present, else read from the file at the voice path.
                    ImVoiceOrMedia imVoiceOrMedia = new ImVoiceOrMedia();

                    imVoiceOrMedia.setFileKey(imChatContent.attachHashCode);
                    imVoiceOrMedia.setSize(imChatContent.contentSize);
                    int length = 0;
                    if (imChatContent.voiceBytes != null) {
                        length = imChatContent.voiceBytes.length;
                        imVoiceOrMedia.setBuffer(new String(Base64.encode(imChatContent.voiceBytes, Base64.DEFAULT)));
                    } else {
                        // When voiceBytes is null, voice must be a non-null path, since new
                        // File(null) throws; a missing file leaves buffer unset and length 0.
                        File file = new File(imChatContent.voice);
                        if (file != null && file.exists()) {
                            byte[] buffer = FileUtils.readBytes(file);
                            length = buffer != null ? buffer.length : 0;
                            if (buffer != null) {
                                imVoiceOrMedia.setBuffer(new String(Base64.encode(buffer, Base64.DEFAULT)));
                            }
                        }
                    }

                    // voiceTime is converted through its decimal string, for example 12 becomes
                    // "12" and then 12; a value outside the int range makes parseInt throw.
                    imVoiceOrMedia.setLength(Integer.parseInt("" + imChatContent.voiceTime));
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("voice".getBytes());
                    attachment.value = ByteString.of(new Gson().toJson(imVoiceOrMedia).getBytes());
                    // size is the raw audio length, not the JSON length: a 3000-byte clip gives
                    // size 3000 although its Base64 text is about 4000 characters plus the line
                    // breaks Base64.DEFAULT inserts.
                    attachment.size = (long) length;
                    // Logs contentSize in whole kilobytes by integer division, for example 5000
                    // prints 4.
                    Log.i(TAG, "voice length:" + imChatContent.contentSize / 1024);
                    return attachment;
                }

                case VIDEO: {// 视频
                    // Only metadata (fileKey and size) is sent for video; no media bytes travel in
                    // the attachment.
                    ImVoiceOrMedia imVoiceOrMedia = new ImVoiceOrMedia();
                    imVoiceOrMedia.setFileKey(imChatContent.attachHashCode);
                    imVoiceOrMedia.setSize(imChatContent.contentSize);
                    attachment.typeinfo = ByteString.of("media".getBytes());
                    attachment.value = ByteString.of(new Gson().toJson(imVoiceOrMedia));
                    attachment.type = 10000;
                    // This assignment replaces the value set above, so the JSON bytes in the
                    // default charset are what is sent.
                    attachment.value = ByteString.of(new Gson().toJson(imVoiceOrMedia).getBytes());
                    attachment.size = imChatContent.contentSize;
                    return attachment;
                }

                case LOCATION: {// 位置
                    // The location string is expected as "longitude,latitude,address" and must be
                    // non-null. An address holding commas is cut at its first comma:
                    // "116.3,39.9,Main St, Suite 5" sends address "Main St".
                    String[] value = imChatContent.location.split(",");
                    if (value.length < 3) {
                        return null;
                    }
                    ImLocation imLocation = new ImLocation();
                    imLocation.setLongitude(value[0]);
                    imLocation.setLatitude(value[1]);
                    imLocation.setAddress(value[2]);
                    attachment.typeinfo = ByteString.of("location".getBytes());

                    String json = new Gson().toJson(imLocation);
                    attachment.value = ByteString.of(json.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) json.getBytes().length;
                }
                    break;
                // These text-carrying types need non-empty text, else null; the raw text is the
                // value and its byte length the size.
                case CT_USER_LINK: {// 链接 6
                    if (TextUtils.isEmpty(imChatContent.text)) {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }
                    attachment.typeinfo = ByteString.of("link".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case CT_USER_CARD: {// 名片 4

                    if (TextUtils.isEmpty(imChatContent.text)) {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }
                    attachment.typeinfo = ByteString.of("card".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case CT_USER_SIGN: {// 签到

                    if (TextUtils.isEmpty(imChatContent.text)) {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }
                    attachment.typeinfo = ByteString.of("signin".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) imChatContent.text.getBytes().length;

                }
                    break;

                case CT_USER_NOTICE: {// 公告

                    if (TextUtils.isEmpty(imChatContent.text)) {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }

                    attachment.typeinfo = ByteString.of("notice".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                // SYSTEM returns an attachment with no type, typeinfo or value set.
                case SYSTEM: {// 系统信息

                }
                    break;
                case CT_WORKATTENDANCE: {
                    if (TextUtils.isEmpty(imChatContent.text)) {
                        AppLogger.log(TAG, "imChatContent.location is null ");
                        return null;
                    }
                    attachment.typeinfo = ByteString.of("workAttendance".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.type = 10001;
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                // From here on the text is passed through with no emptiness check, so text must be
                // non-null or getBytes throws; size is the byte length of the text.
                case NOTE:
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("note".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case NOTIFY_REPLY:// 通知回复
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("notify".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case PROCESS: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("process".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case THIRD_APP_AUDIT: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("appAccess".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case TIPS:// 后台通知消息
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("tips".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case CUSTOMER: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("customer".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case LEGWRK: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("legWork".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case GUIDELIST: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("guideList".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case WRKREPORT: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("workReport".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case COMMON_REPLY:
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("commonReply".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case STATISTICS:
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("statistics".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case CLOUD_DISK: {
                    // CLOUD_DISK uses type 10000 like picture, video and file, while the other
                    // pass-through types use 10001.
                    attachment.type = 10000;
                    attachment.typeinfo = ByteString.of("cloudDisk".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case SCHEDULE:// 日程提醒
                {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("scheduleRemind".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case COM_RECORD: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("communication".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case CA: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("customerAnalysis".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;

                case RECEIPT: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("receipt".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case FILE: {
                    AppLogger.log(TAG, "发送文件im消息:" + imChatContent.text);
                    // Only the name is taken out of the file JSON, into attachment.name; the whole
                    // text is still sent as the value. A null parse result leaves name unset.
                    FileHashEntity fileHashEntity = JsonUtils.fromJson(new Gson(), imChatContent.text,
                            FileHashEntity.class);
                    if (fileHashEntity != null) {
                        attachment.name = fileHashEntity.name;
                    }
                    attachment.type = 10000;
                    attachment.typeinfo = ByteString.of("file".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                case BIRTHDAY_BLESS: {
                    attachment.type = 10001;
                    attachment.typeinfo = ByteString.of("birthbless".getBytes());
                    attachment.value = ByteString.of(imChatContent.text.getBytes());
                    attachment.size = (long) imChatContent.text.getBytes().length;
                }
                    break;
                default: {
                    // Types not listed here are filled by ContentTypeHelper, and whatever it
                    // returns, null included, becomes the result.
                    attachment = ContentTypeHelper.fillAttachment(imChatContent, attachment);
                }
                    break;
            }
        }

        return attachment;
    }

    /**
     * Fills an IMChatContent from one inline PB_Content chosen by its wire type, copying
     * content_id and content_size only when present. For a null content, a null type or a type
     * without a case, the target is left untouched with a null contentType, which makes callers
     * drop it.
     */
    public static void fillChatContent(PB_Content pbContent, IMChatContent imChatContent) {
        if (pbContent == null) {
            AppLogger.log(TAG, "imChatContent is null ");
            return;
        }

        if (pbContent.type == null) {
            AppLogger.log(TAG, "imChatContent.contentType is null ");
            return;
        }

        switch (pbContent.type) {
            case TXT: {// 文本
                Long txtId = pbContent.content_id;
                if (txtId != null)
                    imChatContent.contentId = txtId;
                Long txtSize = pbContent.content_size;
                if (txtSize != null)
                    imChatContent.contentSize = txtSize;

                // txt must be present for a TXT content; the text is then converted for display.
                PB_ContentTxt pbText = pbContent.txt;
                // 消息文本进行解析
                imChatContent.text = TextConverter.convert(pbText.txt);
                imChatContent.contentType = IMContentType.TXT;
            }
                break;
            case PICTURE: {// 图片
                Long picId = pbContent.content_id;
                if (picId != null)
                    imChatContent.contentId = picId;
                Long picSize = pbContent.content_size;
                if (picSize != null)
                    imChatContent.contentSize = picSize;

                PB_ContentPicture pbPicture = pbContent.picture;
                // Thumbnail and original bytes are copied only when present, so a picture without
                // them keeps just the hash.
                if (pbPicture.thumb != null)
                    imChatContent.thumbPictureBytes = pbPicture.thumb.toByteArray();
                if (pbPicture.original != null)
                    imChatContent.originalPictureBytes = pbPicture.original.toByteArray();

                imChatContent.contentType = IMContentType.PICTURE;

                String hash = pbPicture.hash;
                if (hash != null) {
                    imChatContent.attachHashCode = hash;
                }
            }
                break;
            case VOICE: {// 语音
                Long voiceId = pbContent.content_id;
                if (voiceId != null)
                    imChatContent.contentId = voiceId;
                Long voiceSize = pbContent.content_size;
                if (voiceSize != null)
                    imChatContent.contentSize = voiceSize;
                PB_ContentVoice pbVoice = pbContent.voice;
                // contentType becomes VOICE only inside the data check, after voiceTime has
                // already been copied; time must be present for the unboxing to succeed.
                long time = pbVoice.time;
                byte[] data = pbVoice.data.toByteArray();
                imChatContent.voiceTime = time;

                if (data != null) {
                    imChatContent.voiceBytes = data;
                    imChatContent.contentType = IMContentType.VOICE;
                }
            }
                break;
            case LOCATION: {// 位置
                Long locationId = pbContent.content_id;
                if (locationId != null)
                    imChatContent.contentId = locationId;
                Long locationSize = pbContent.content_size;
                if (locationSize != null)
                    imChatContent.contentSize = locationSize;
                PB_ContentLocation pbLocation = pbContent.location;
                byte[] data = pbLocation.data.toByteArray();
                // Decodes with the default charset, matching the getBytes used in toPbContent.
                imChatContent.location = new String(data);
                imChatContent.contentType = IMContentType.LOCATION;
            }
                break;
            // Builds parallel lists of pids and names in wire order, so pids[i] belongs to
            // names[i]. A type outside the four listed leaves systemMsgType unset while the
            // content is still marked SYSTEM.
            case SYSTEM: {// 系统信息
                PB_ContentSystem pbContentSystem = pbContent.sys;

                SystemMsgType systemMsgType = pbContentSystem.type;
                List<PB_SysUserInfo> imSystemKinds = pbContentSystem.infos;
                List<Long> sids = new ArrayList<Long>();
                List<String> names = new ArrayList<String>();
                if (imSystemKinds != null) {
                    for (PB_SysUserInfo imSystemKind : imSystemKinds) {
                        sids.add(imSystemKind.pid);
                        names.add(imSystemKind.name);
                    }
                }

                if (systemMsgType != null) {
                    switch (systemMsgType) {
                        case ADD_GROUP_MEMBERS:// 添加群成员
                            imChatContent.systemMsgType = IMChatContent.SystemMsgKind.ADD_GROUP_MEMBERS;
                            break;
                        case CHANGE_GROUP_OWNER:// 更改群拥有者
                            imChatContent.systemMsgType = IMChatContent.SystemMsgKind.CHANGE_GROUP_OWNER;
                            break;
                        case DEL_GROUP_MEMBERS:// 删除群成员
                            imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DEL_GROUP_MEMBERS;
                            break;
                        case DESTROY_GROUP:// 解散群
                            imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DESTROY_GROUP;
                            break;

                    }
                }

                imChatContent.pids = sids;
                imChatContent.names = names;
                imChatContent.contentType = IMContentType.SYSTEM;
            }
                break;
            case CT_BB: {// 用户评论
                Long bbId = pbContent.content_id;
                if (bbId != null)
                    imChatContent.contentId = bbId;
                Long bbSize = pbContent.content_size;
                if (bbSize != null)
                    imChatContent.contentSize = bbSize;
                ByteString byteString = pbContent.user.data;
                IMChatContent.UserContent userContent = new IMChatContent.UserContent();
                userContent.setData(byteString.toByteArray());
                imChatContent.contentUser = userContent;
                imChatContent.contentType = IMContentType.CT_BB;
            }
                break;
            // Wire type CT_USER_4 maps back to CT_USER_CARD, CT_USER_6 to CT_USER_LINK and
            // CT_USER_SIGNIN to CT_USER_SIGN; the sign-in case does not copy content_id.
            case CT_USER_4:// 名片
            {

                Long bbId = pbContent.content_id;
                if (bbId != null)
                    imChatContent.contentId = bbId;

                PB_ContentLocation visitCheck = pbContent.location;
                if (null != visitCheck) {
                    ByteString data = visitCheck.data;
                    if (null != data)
                        imChatContent.text = new String(data.toByteArray());
                }

                imChatContent.contentType = IMContentType.CT_USER_CARD;
            }
                break;
            case CT_USER_6:// 链接
            {

                Long bbId = pbContent.content_id;
                if (bbId != null)
                    imChatContent.contentId = bbId;

                PB_ContentLocation lcct_user_6 = pbContent.location;
                if (null != lcct_user_6) {
                    ByteString data = lcct_user_6.data;
                    if (null != data)
                        imChatContent.text = new String(data.toByteArray());
                }
                imChatContent.contentType = IMContentType.CT_USER_LINK;
            }
                break;
            case CT_USER_SIGNIN:// 签到
            {
                PB_ContentLocation visitCheck = pbContent.location;
                if (null != visitCheck) {
                    ByteString data = visitCheck.data;
                    if (null != data)
                        imChatContent.text = new String(data.toByteArray());
                }

                imChatContent.contentType = IMContentType.CT_USER_SIGN;
            }
                break;

            case CT_USER_NOTICE:// 公告
            {
                Long bbId = pbContent.content_id;
                if (bbId != null)
                    imChatContent.contentId = bbId;

                PB_ContentLocation content_user_notice = pbContent.location;
                if (null != content_user_notice) {
                    ByteString data = content_user_notice.data;
                    if (null != data)
                        imChatContent.text = new String(data.toByteArray());
                }

                imChatContent.contentType = IMContentType.CT_USER_NOTICE;
            }
                break;

            // Wire types without a case, video included, leave the content without a type, so the
            // caller drops it.
            default:
                break;

        }
    }

    /**
     * Builds a received user chat message, or returns null for null input, a missing or
     * non-positive msg_id or from_pid, or a missing or zero to_pid. msg_id serves as both the
     * server id and the sort key.
     */
    public static IMUserChatMessage toUserChatMessage(PB_ImUserMessage imUserMessage) {
        IMUserChatMessage chatMessage = new IMUserChatMessage();

        if (imUserMessage == null) {
            AppLogger.log(TAG, "jniPBImSyncUserMsgToIMUserChatMessage: pbImUserMessage is null ");
            return null;
        }

        Long msgId = imUserMessage.msg_id;
        if (msgId == null || msgId <= 0) {
            AppLogger.log(TAG, "jniPBImSyncUserMsgToIMUserChatMessage: msgId is 0 or less than 0 ");
            return null;
        }

        chatMessage.msgServerId = msgId;
        chatMessage.orderBy = msgId;

        Long fpid = imUserMessage.from_pid;
        if (fpid == null || fpid <= 0) {
            AppLogger.log(TAG, "jniPBImSyncUserMsgToIMUserChatMessage: fromPid is 0 or less than 0 ");
            return null;
        }

        // The sender comes from ContactService when known; otherwise a placeholder Contact holds
        // just the wire id and from_name.
        Contact contact = ContactService.getContact(fpid);
        if (contact != null) {
            chatMessage.from = contact;
        } else {
            Contact from = new Contact();
            from.serverId = imUserMessage.from_pid;
            from.name = imUserMessage.from_name;
            chatMessage.from = from;
        }

        Long tPid = imUserMessage.to_pid;
        // When the current user is the recipient there is no contact lookup, and a placeholder
        // holding only the id is used.
        long currentPid = MoaApplication.getInstance().getCurrentUserId();
        if (tPid != null && tPid != 0) {
            if (currentPid != tPid) {
                Contact contactTo = ContactService.getContact(tPid);
                if (contactTo != null) {
                    chatMessage.to = contactTo;
                } else {
                    Contact to = new Contact();
                    to.serverId = imUserMessage.to_pid;
                    chatMessage.to = to;
                }
            } else {
                Contact to = new Contact();
                to.serverId = imUserMessage.to_pid;
                chatMessage.to = to;
            }
        } else {
            AppLogger.log(TAG, "pbImUserMessage.toPid = " + tPid);
            return null;
        }

        Long clientMsgId = imUserMessage.client_msg_id;
        // sendToServerId is restored only for the current user's own messages, letting the echo of
        // a sent message match the local copy.
        if (clientMsgId != null && fpid == MoaApplication.getInstance().getCurrentUserId()) {
            chatMessage.sendToServerId = clientMsgId;
        }

        Long arriveTime = imUserMessage.arrivetime;
        // 服务端时间无效时使用本地时间
        if (arriveTime == null || arriveTime <= 10000) {
            AppLogger.log(TAG, "arriveTime is error, not server time");
            chatMessage.setCreatedTime(System.currentTimeMillis());
        } else {
            chatMessage.setCreatedTime(arriveTime);
        }
        chatMessage.isRead = false;

        List<IMChatContent> imChatContents = new ArrayList<IMChatContent>();
        List<PB_Content> pbImContents = imUserMessage.contents;
        List<PB_Attachment> contents = imUserMessage.atts;
        // Attachments win over inline contents: inline contents are read only when atts is null or
        // empty.
        if (contents != null && contents.size() > 0) {
            for (PB_Attachment attachment : contents) {
                IMChatContent imChatContent = new IMChatContent();
                // The cast makes the call resolve to the IMBaseChatMessage overload, which also
                // handles the 30000/30001 delete marker; the other overload takes
                // IMGroupChatMessage.
                fillContentFromAttachment(attachment, imChatContent, (IMBaseChatMessage) chatMessage);
                if (imChatContent != null && imChatContent.contentType != null) {
                    imChatContents.add(imChatContent);
                }

                // The message-level type follows each content in turn, so the last content decides
                // it, even when that content was not recognised and its type is null.
                chatMessage.setContentType(imChatContent.contentType);
                if (imChatContent.contentType == IMContentType.TXT) {
                    chatMessage.setTxtContent(imChatContent.text);
                }
                if (imChatContent.contentType == IMContentType.VOICE) {
                    long currentpid = MoaApplication.getInstance().getCurrentUserId();
                    // voiceRead is added only for voice sent by someone else: voiceTime 8 gives
                    // {"voiceRead":false}, voiceTime 0 gives true. It overwrites any jsonExtension
                    // set earlier, such as the raw JSON a text attachment stores.
                    if (chatMessage.from != null && currentpid != 0 && chatMessage.from.serverId != currentpid) {
                        try {
                            JSONObject jsonExtension = new JSONObject();
                            jsonExtension.put("voiceRead", imChatContent.voiceTime > 0 ? false : true);
                            chatMessage.jsonExtension = jsonExtension.toString();
                        } catch (Exception e) {
                            AppLogger.log(TAG, e);
                        }
                    }

                }
            }
        } else if (pbImContents != null) {
            // Inline contents go through the same steps as attachments, but are filled by
            // fillChatContent.
            for (PB_Content imContent : pbImContents) {
                IMChatContent imChatContent = new IMChatContent();
                fillChatContent(imContent, imChatContent);

                if (imChatContent != null && imChatContent.contentType != null) {
                    imChatContents.add(imChatContent);
                }

                chatMessage.setContentType(imChatContent.contentType);
                if (imChatContent.contentType == IMContentType.TXT) {
                    chatMessage.setTxtContent(imChatContent.text);
                }
                if (imChatContent.contentType == IMContentType.VOICE) {
                    long currentpid = MoaApplication.getInstance().getCurrentUserId();
                    if (chatMessage.from != null && currentpid != 0 && chatMessage.from.serverId != currentpid) {
                        try {
                            JSONObject jsonExtension = new JSONObject();
                            jsonExtension.put("voiceRead", imChatContent.voiceTime > 0 ? false : true);
                            chatMessage.jsonExtension = jsonExtension.toString();
                        } catch (Exception e) {
                            AppLogger.log(TAG, e);
                        }
                    }

                }
            }
        }
        chatMessage.contents = imChatContents;
        // Every message received is marked SUCCESS, since it already exists on the server.
        chatMessage.sendStatus = SendStatus.SUCCESS;

        // The optional did and associate ids are copied only when present, leaving the defaults
        // otherwise.
        Long fromDid = imUserMessage.from_did;
        if (null != fromDid) {
            chatMessage.fromDid = fromDid;
        }
        Long toDid = imUserMessage.to_did;
        if (null != toDid) {
            chatMessage.toDid = toDid;
        }
        Long associate_id = imUserMessage.associate_id;
        if (null != associate_id) {
            chatMessage.associateId = associate_id;
        }

        return chatMessage;
    }

    /**
     * Fills a content from one attachment by resolving its typeinfo string with
     * ImJsonParser.parseContentType and reading value as a string in the default charset. An
     * unknown typeinfo leaves the content untouched, and most types keep the raw JSON as text.
     */
    public static void fillContentFromAttachment(PB_Attachment pbImContent, IMChatContent imChatContent,
            IMBaseChatMessage message) {
        if (pbImContent == null) {
            AppLogger.log(TAG, "imChatContent is null ");
            return;
        }

        if (pbImContent.typeinfo == null) {
            AppLogger.log(TAG, "imChatContent.contentType is null ");
            return;
        }
        Integer type = pbImContent.type;
        // A type of 30000 or 30001 marks the whole message as deleted whatever the content is;
        // message must be non-null here for that.
        if (type != null && (type == 30000 || type == 30001)) {
            message.isDelete = IsDelete.YES;
        }

        // value must be present; the bytes are decoded with the platform default charset.
        String json = new String(pbImContent.value.toByteArray());

        IMContentType contentType = ImJsonParser.parseContentType(new String(pbImContent.typeinfo.toByteArray()));
        if (contentType != null) {
            switch (contentType) {
                case TXT: {// 文本
                    ImText imText = null;
                    try {
                        // The raw JSON is also kept as the message's jsonExtension. If Gson yields
                        // null, for example for an empty value, the whole JSON string is converted
                        // as the text instead.
                        imText = new Gson().fromJson(json, ImText.class);
                        if (message != null)
                            message.jsonExtension = json;
                    } catch (JsonSyntaxException e) {
                        AppLogger.log(TAG, Log.getStackTraceString(e));
                    }

                    imChatContent.contentType = IMContentType.TXT;
                    if (imText != null) {
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(imText.getText());
                    } else {
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(json);
                    }
                }
                    break;
                case PICTURE: {// 图片
                    ImPictureOrFile imPicture = null;
                    try {
                        imPicture = new Gson().fromJson(json, ImPictureOrFile.class);
                    } catch (JsonSyntaxException e) {
                        AppLogger.log(TAG, Log.getStackTraceString(e));
                        imPicture = null;
                    }

                    // A parsed picture keeps the full JSON in text for later use; malformed JSON
                    // downgrades the content to text showing that JSON.
                    if (imPicture != null) {
                        imChatContent.contentType = IMContentType.PICTURE;
                        imChatContent.contentSize = imPicture.size;
                        imChatContent.attachHashCode = imPicture.fileKey;
                        imChatContent.text = json;
                    } else {
                        imChatContent.contentType = IMContentType.TXT;
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(json);
                    }
                }
                    break;

                case VOICE: {// 语音
                    // Any failure, malformed JSON or a missing buffer alike, still yields a VOICE
                    // content with null bytes and zero size and time, so it stays in the list; its
                    // zero voiceTime then marks it as read.
                    try {
                        ImVoiceOrMedia imVoice = new Gson().fromJson(json, ImVoiceOrMedia.class);
                        imChatContent.attachHashCode = imVoice.getFileKey();
                        imChatContent.contentSize = imVoice.getSize();
                        imChatContent.contentType = IMContentType.VOICE;
                        imChatContent.voiceBytes = android.util.Base64.decode(imVoice.getBuffer(), Base64.DEFAULT);
                        imChatContent.voiceTime = imVoice.getLength();
                    } catch (Exception e) {
                        AppLogger.log(TAG, "json:" + json + "  /n msg:" + message + Log.getStackTraceString(e));
                        imChatContent.attachHashCode = null;
                        imChatContent.contentSize = 0L;
                        imChatContent.contentType = IMContentType.VOICE;
                        imChatContent.voiceBytes = null;
                        imChatContent.voiceTime = 0L;
                    }
                }
                    break;
                case LOCATION: {
                    try {
                        ImLocation imLocation = new Gson().fromJson(json, ImLocation.class);
                        // Rebuilds the "longitude,latitude,address" string that toPbAttachment
                        // split; on failure the placeholder "0,0, " is stored so the content keeps
                        // its LOCATION type.
                        imChatContent.location = imLocation.getLongitude() + "," + imLocation.getLatitude() + ","
                                + imLocation.getAddress();
                        imChatContent.contentType = IMContentType.LOCATION;
                    } catch (Exception e) {
                        AppLogger.log(TAG, "json:" + json + "  /n msg:" + message + Log.getStackTraceString(e));
                        imChatContent.location = "0,0, ";
                        imChatContent.contentType = IMContentType.LOCATION;
                    }
                }
                    break;
                case TIPS: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.TIPS;
                }
                    break;
                // VIDEO attachments leave the type null, so callers drop them.
                case VIDEO: {
                }
                    break;
                case CT_USER_LINK: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_LINK;
                }
                    break;
                case CUSTOMER: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CUSTOMER;
                }
                    break;
                case LEGWRK: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.LEGWRK;
                }
                    break;
                case GUIDELIST: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.GUIDELIST;
                }
                    break;
                case CT_USER_CARD: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_CARD;
                }
                    break;

                case CT_USER_SIGN: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_SIGN;
                }
                    break;

                case CT_USER_NOTICE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_NOTICE;
                }
                    break;

                case CT_WORKATTENDANCE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_WORKATTENDANCE;
                }
                    break;

                case NOTE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.NOTE;
                }
                    break;
                // NOTIFY_REPLY is the one pass-through type whose JSON goes through TextConverter.
                case NOTIFY_REPLY: {
                    imChatContent.text = TextConverter.convert(json);
                    imChatContent.contentType = IMContentType.NOTIFY_REPLY;
                }
                    break;
                case PROCESS: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.PROCESS;
                }
                    break;
                case THIRD_APP_AUDIT: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.THIRD_APP_AUDIT;
                }
                    break;
                // Round trip with toPbAttachment: a non-empty attachment name overrides the name
                // inside the JSON, which is then re-serialized; any failure keeps the raw JSON.
                case FILE: {
                    FileHashEntity fileHashEntity = null;
                    try {
                        Gson gson = new Gson();
                        AppLogger.log(TAG, "收到web发的im消息:" + pbImContent.name + " json:" + json);
                        fileHashEntity = gson.fromJson(json, FileHashEntity.class);
                        if (!TextUtils.isEmpty(pbImContent.name)) {
                            fileHashEntity.name = pbImContent.name;
                        }
                        imChatContent.text = gson.toJson(fileHashEntity);
                    } catch (Exception ex) {
                        imChatContent.text = json;
                    }
                    imChatContent.contentType = IMContentType.FILE;
                }
                    break;
                case PHOTOINPUT: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.PHOTOINPUT;
                }
                    break;
                // Group events need a non-null message. The inner type maps 0 to
                // CHANGE_GROUP_OWNER, 1 to DEL_GROUP_MEMBERS, 2 to ADD_GROUP_MEMBERS, 3 to
                // DESTROY_GROUP and 4 to IM_GROUPT_TO_GROUP; type 2 with two infos gives
                // ADD_GROUP_MEMBERS and two pids. Other values leave systemMsgType unset, and a
                // parse failure leaves the content untyped.
                case GROUP: {
                    if (null != message) {
                        ImGroup imGroup = null;
                        try {
                            imGroup = new Gson().fromJson(json, ImGroup.class);
                        } catch (Exception e) {
                            AppLogger.log(TAG, "value = " + json + " ; " + Log.getStackTraceString(e));
                        }

                        if (imGroup != null) {
                            int imType = imGroup.getType();
                            List<ImContactVO> imContacts = imGroup.getInfos();
                            List<Long> sids = new ArrayList<Long>();
                            List<String> names = new ArrayList<String>();
                            if (imContacts != null) {
                                for (ImContactVO imContact : imContacts) {
                                    sids.add(imContact.getPid());
                                    names.add(imContact.getName());
                                }
                            }

                            switch (imType) {

                                case 0: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.CHANGE_GROUP_OWNER;
                                }
                                    break;
                                case 1: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DEL_GROUP_MEMBERS;
                                }
                                    break;
                                case 2: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.ADD_GROUP_MEMBERS;
                                }
                                    break;
                                case 3: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DESTROY_GROUP;
                                }
                                    break;
                                case 4: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.IM_GROUPT_TO_GROUP;
                                }
                                    break;
                            }
                            imChatContent.pids = sids;
                            imChatContent.names = names;
                            imChatContent.newName = imGroup.gname;
                            imChatContent.contentType = IMContentType.SYSTEM;
                        }
                    }

                }
                    break;

                // Decoding this type also calls DataRefreshHelper.refresh, once for each such
                // attachment, as a side effect of the conversion.
                case CUSFOLLOW: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CUSFOLLOW;
                    DataRefreshHelper helper = new DataRefreshHelper();
                    helper.refresh();
                }
                    break;
                case DELETE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.DELETE;
                }
                    break;

                // CT_BB attachments are ignored and left untyped.
                case CT_BB: {
                }
                    break;
                // The inner "type" field picks the real content type. An unknown name keeps
                // HAPPY_BIRTHDAY with the raw JSON; a known type other than the four handled gets
                // its type but no text; a JSONException, including a missing "type", leaves the
                // content untyped.
                case HAPPY_BIRTHDAY: {
                    try {
                        JSONObject obj = new JSONObject(json);
                        String typeName = obj.getString("type");
                        IMContentType ct = ImJsonParser.parseContentType(typeName);
                        if (null == ct) {
                            imChatContent.text = json;
                            imChatContent.contentType = IMContentType.HAPPY_BIRTHDAY;
                        } else {
                            imChatContent.contentType = ct;
                            if (ct == IMContentType.DAY_BLESS) {
                                imChatContent.text = TextConverter.convert(json);
                            } else if (ct == IMContentType.DAY_REMINDER) {
                                imChatContent.text = DayReminderVo.formatText(json);
                            } else if (ct == IMContentType.MONTH_REMINDER) {
                                MonthReminderVo vo = MonthReminderVo.parse(json);
                                imChatContent.text = new Gson().toJson(vo, MonthReminderVo.class);
                            } else if (ct == IMContentType.BIRTHDAY_BLESS) {
                                imChatContent.text = TextConverter.convert(json);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    break;

                case BUY_PRO: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.BUY_PRO;
                }
                    break;

                default: {
                    // Types without a case here are filled by ContentTypeHelper, which also
                    // receives the message.
                    ContentTypeHelper.fillContent(pbImContent, imChatContent, message);
                }
                break;

            }
        }

    }

    /**
     * Overload chosen when the static type is IMGroupChatMessage. It maps attachments the same way
     * as the other overload but does not check the 30000/30001 delete marker, and its TXT branch
     * catches any Exception.
     */
    public static void fillContentFromAttachment(PB_Attachment pbImContent, IMChatContent imChatContent,
            IMGroupChatMessage message) {
        if (pbImContent == null) {
            AppLogger.log(TAG, "imChatContent is null ");
            return;
        }

        if (pbImContent.typeinfo == null) {
            AppLogger.log(TAG, "imChatContent.contentType is null ");
            return;
        }
        String json = new String(pbImContent.value.toByteArray());
        IMContentType contentType = ImJsonParser.parseContentType(new String(pbImContent.typeinfo.toByteArray()));
        if (contentType != null) {
            switch (contentType) {
                case TXT: {// 文本
                    ImText imText = null;
                    try {
                        imText = new Gson().fromJson(json, ImText.class);
                        if (message != null)
                            message.jsonExtension = json;
                    } catch (Exception e) {
                        AppLogger.log(TAG, Log.getStackTraceString(e));
                    }
                    imChatContent.contentType = IMContentType.TXT;
                    if (imText != null) {
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(imText.getText());
                    } else {
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(json);
                    }
                }
                    break;
                case PICTURE: {// 图片
                    ImPictureOrFile imPicture = null;
                    try {
                        imPicture = new Gson().fromJson(json, ImPictureOrFile.class);
                    } catch (JsonSyntaxException e) {
                        AppLogger.log(TAG, Log.getStackTraceString(e));
                        imPicture = null;
                    }

                    if (imPicture != null) {
                        imChatContent.contentType = IMContentType.PICTURE;
                        imChatContent.contentSize = imPicture.size;
                        imChatContent.attachHashCode = imPicture.fileKey;
                        imChatContent.text = json;
                    } else {
                        imChatContent.contentType = IMContentType.TXT;
                        // 消息文本进行解析
                        imChatContent.text = TextConverter.convert(json);
                    }
                }
                    break;

                case VOICE: {// 语音
                    try {
                        ImVoiceOrMedia imVoice = new Gson().fromJson(json, ImVoiceOrMedia.class);
                        imChatContent.attachHashCode = imVoice.getFileKey();
                        imChatContent.contentSize = imVoice.getSize();
                        imChatContent.contentType = IMContentType.VOICE;
                        imChatContent.voiceBytes = android.util.Base64.decode(imVoice.getBuffer(), Base64.DEFAULT);
                        imChatContent.voiceTime = imVoice.getLength();
                    } catch (Exception e) {
                        AppLogger.log(TAG, "json:" + json + "  /n msg:" + message + Log.getStackTraceString(e));
                        imChatContent.attachHashCode = null;
                        imChatContent.contentSize = 0L;
                        imChatContent.contentType = IMContentType.VOICE;
                        imChatContent.voiceBytes = null;
                        imChatContent.voiceTime = 0L;
                    }
                }
                    break;
                case LOCATION: {
                    try {
                        ImLocation imLocation = new Gson().fromJson(json, ImLocation.class);
                        imChatContent.location = imLocation.getLongitude() + "," + imLocation.getLatitude() + ","
                                + imLocation.getAddress();
                        imChatContent.contentType = IMContentType.LOCATION;
                    } catch (Exception e) {
                        AppLogger.log(TAG, "json:" + json + "  /n msg:" + message + Log.getStackTraceString(e));
                        imChatContent.location = "0,0, ";
                        imChatContent.contentType = IMContentType.LOCATION;
                    }
                }
                    break;
                case TIPS: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.TIPS;
                }
                    break;
                case VIDEO: {
                }
                    break;
                case CT_USER_LINK: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_LINK;
                }
                    break;
                case CUSTOMER: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CUSTOMER;
                }
                    break;
                case LEGWRK: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.LEGWRK;
                }
                    break;
                case GUIDELIST: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.GUIDELIST;
                }
                    break;
                case CT_USER_CARD: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_CARD;
                }
                    break;

                case CT_USER_SIGN: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_SIGN;
                }
                    break;

                case CT_USER_NOTICE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_USER_NOTICE;
                }
                    break;

                case CT_WORKATTENDANCE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CT_WORKATTENDANCE;
                }
                    break;

                case NOTE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.NOTE;
                }
                    break;
                case NOTIFY_REPLY: {
                    imChatContent.text = TextConverter.convert(json);
                    imChatContent.contentType = IMContentType.NOTIFY_REPLY;
                }
                    break;
                case PROCESS: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.PROCESS;
                }
                    break;
                case THIRD_APP_AUDIT: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.THIRD_APP_AUDIT;
                }
                    break;
                case FILE: {
                    FileHashEntity fileHashEntity = null;
                    try {
                        Gson gson = new Gson();
                        AppLogger.log(TAG, "收到web发的im消息:" + pbImContent.name + " json:" + json);
                        fileHashEntity = gson.fromJson(json, FileHashEntity.class);
                        if (!TextUtils.isEmpty(pbImContent.name)) {
                            fileHashEntity.name = pbImContent.name;
                        }
                        imChatContent.text = gson.toJson(fileHashEntity);
                    } catch (Exception ex) {
                        imChatContent.text = json;
                    }
                    imChatContent.contentType = IMContentType.FILE;
                }
                    break;
                case PHOTOINPUT: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.PHOTOINPUT;
                }
                    break;
                case GROUP: {
                    if (null != message) {
                        ImGroup imGroup = null;
                        try {
                            imGroup = new Gson().fromJson(json, ImGroup.class);
                        } catch (Exception e) {
                            AppLogger.log(TAG, "value = " + json + " ; " + Log.getStackTraceString(e));
                        }

                        if (imGroup != null) {
                            int imType = imGroup.getType();
                            List<ImContactVO> imContacts = imGroup.getInfos();
                            List<Long> sids = new ArrayList<Long>();
                            List<String> names = new ArrayList<String>();
                            if (imContacts != null) {
                                for (ImContactVO imContact : imContacts) {
                                    sids.add(imContact.getPid());
                                    names.add(imContact.getName());
                                }
                            }

                            switch (imType) {

                                case 0: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.CHANGE_GROUP_OWNER;
                                }
                                    break;
                                case 1: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DEL_GROUP_MEMBERS;
                                }
                                    break;
                                case 2: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.ADD_GROUP_MEMBERS;
                                }
                                    break;
                                case 3: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.DESTROY_GROUP;
                                }
                                    break;
                                case 4: {
                                    imChatContent.systemMsgType = IMChatContent.SystemMsgKind.IM_GROUPT_TO_GROUP;
                                }
                                    break;
                            }
                            imChatContent.pids = sids;
                            imChatContent.names = names;
                            imChatContent.newName = imGroup.gname;
                            imChatContent.contentType = IMContentType.SYSTEM;
                        }
                    }

                }
                    break;
                case CUSFOLLOW: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.CUSFOLLOW;
                    DataRefreshHelper helper = new DataRefreshHelper();
                    helper.refresh();
                }
                    break;
                case DELETE: {
                    imChatContent.text = json;
                    imChatContent.contentType = IMContentType.DELETE;
                }
                    break;

                case CT_BB: {
                }
                    break;
                case HAPPY_BIRTHDAY: {
                    try {
                        JSONObject obj = new JSONObject(json);
                        String type = obj.getString("type");
                        IMContentType ct = ImJsonParser.parseContentType(type);
                        if (null == ct) {
                            imChatContent.text = json;
                            imChatContent.contentType = IMContentType.HAPPY_BIRTHDAY;
                        } else {
                            imChatContent.contentType = ct;
                            if (ct == IMContentType.DAY_BLESS) {
                                imChatContent.text = TextConverter.convert(json);
                            } else if (ct == IMContentType.DAY_REMINDER) {
                                imChatContent.text = DayReminderVo.formatText(json);
                            } else if (ct == IMContentType.MONTH_REMINDER) {
                                MonthReminderVo vo = MonthReminderVo.parse(json);
                                imChatContent.text = new Gson().toJson(vo, MonthReminderVo.class);
                            } else if (ct == IMContentType.BIRTHDAY_BLESS) {
                                imChatContent.text = TextConverter.convert(json);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    break;

                default: {
                    // Unlisted types go to ContentTypeHelper together with the group message.
                    ContentTypeHelper.fillContent(pbImContent, imChatContent, message);
                }
                break;
            }
        }

    }

    /**
     * Builds a received group chat message, or returns null for null input, a non-positive msg_id,
     * from_pid or to_gid, or a missing from_pid. msg_id, to_gid and arrivetime are unboxed into
     * long, so they must be present.
     */
    public static IMGroupChatMessage toGroupChatMessage(PB_ImGroupMessage imGroupMessage) {
        IMGroupChatMessage message = null;
        IMGroupChatMessage chatMessage = new IMGroupChatMessage();

        if (imGroupMessage == null) {
            AppLogger.log(TAG, "jniPBImSyncGroupMsgToIMUserChatMessage: pbImGroupMessage is null ");
            return null;
        }

        long msgId = imGroupMessage.msg_id;
        if (msgId <= 0) {
            AppLogger.log(TAG, "jniPBImSyncGroupMsgToIMUserChatMessage: msgId is 0 or less than 0 ");
            return null;
        }

        chatMessage.msgServerId = msgId;
        chatMessage.orderBy = msgId;

        Long fromPid = imGroupMessage.from_pid;
        if (fromPid == null || fromPid <= 0) {
            AppLogger.log(TAG, "jniPBImSyncGroupMsgToIMUserChatMessage: pid is invalidate ");
            return null;
        }

        String fromName = imGroupMessage.from_name;
        if (!TextUtils.isEmpty(fromName)) {
            chatMessage.fromName = fromName;
        }
        Contact contact = null;
        try {
            // The sender is looked up through ContactDao directly; a SQLException is logged and
            // leads to a placeholder Contact with the wire id and name.
            contact = new ContactDao().queryByServerId(fromPid);
        } catch (SQLException e) {
            AppLogger.log(TAG, Log.getStackTraceString(e));
        }
        if (contact != null) {
            chatMessage.from = contact;
        } else {
            Contact from = new Contact();
            from.serverId = fromPid;
            from.name = fromName;
            chatMessage.from = from;
        }

        long TGid = imGroupMessage.to_gid;
        if (TGid <= 0) {
            AppLogger.log(TAG, "jniPBImSyncGroupMsgToIMUserChatMessage: gid is invalidate ");
            return null;
        } else {
            Group to = new Group();
            to.serverId = TGid;
            chatMessage.group = to;
        }

        chatMessage.groupServerId = TGid;
        chatMessage.isRead = false;

        Long clientMsgId = imGroupMessage.client_msg_id;
        // Messages from other users get sendToServerId 0 explicitly, so only the current user's
        // own messages carry the client id.
        if (clientMsgId != null && fromPid == MoaApplication.getInstance().getCurrentUserId()) {
            chatMessage.sendToServerId = clientMsgId;
        } else {
            chatMessage.sendToServerId = 0L;
        }

        long arriveTime = imGroupMessage.arrivetime;
        // The same 10000 threshold as user messages: a smaller value is replaced by the local
        // time.
        if (arriveTime <= 10000) {
            chatMessage.createdTime = System.currentTimeMillis();
        } else {
            chatMessage.createdTime = arriveTime;
        }

        List<IMChatContent> imChatContents = new ArrayList<IMChatContent>();
        List<PB_Content> pbImContents = imGroupMessage.contents;
        List<PB_Attachment> contents = imGroupMessage.atts;
        // Unlike toUserChatMessage, inline contents win here; attachments are read only when
        // contents is null or empty.
        if (pbImContents != null && pbImContents.size() != 0) {
            for (PB_Content imContent : pbImContents) {
                IMChatContent imChatContent = new IMChatContent();
                fillChatContent(imContent, imChatContent);

                if (imChatContent != null && imChatContent.contentType != null) {
                    imChatContents.add(imChatContent);
                }
                chatMessage.contentType = imChatContent.contentType;
                if (imChatContent.contentType == IMContentType.TXT) {
                    chatMessage.txtContent = imChatContent.text;
                }
                if (imChatContent.contentType == IMContentType.VOICE) {
                    long currentpid = MoaApplication.getInstance().getCurrentUserId();
                    if (chatMessage.from != null && currentpid != 0 && chatMessage.from.serverId != currentpid) {
                        try {
                            JSONObject jsonExtension = new JSONObject();
                            jsonExtension.put("voiceRead", imChatContent.voiceTime > 0 ? false : true);
                            chatMessage.jsonExtension = jsonExtension.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (contents != null) {
            for (PB_Attachment attachment : contents) {
                IMChatContent imChatContent = new IMChatContent();
                // chatMessage's static type selects the IMGroupChatMessage overload, which skips
                // the delete-marker check.
                fillContentFromAttachment(attachment, imChatContent, chatMessage);
                if (imChatContent != null && imChatContent.contentType != null) {
                    imChatContents.add(imChatContent);
                }
                chatMessage.contentType = imChatContent.contentType;
                if (imChatContent.contentType == IMContentType.TXT) {
                    chatMessage.txtContent = imChatContent.text;
                }
                if (imChatContent.contentType == IMContentType.VOICE) {
                    long currentpid = MoaApplication.getInstance().getCurrentUserId();
                    if (chatMessage.from != null && currentpid != 0 && chatMessage.from.serverId != currentpid) {
                        try {
                            JSONObject jsonExtension = new JSONObject();
                            jsonExtension.put("voiceRead", imChatContent.voiceTime > 0 ? false : true);
                            chatMessage.jsonExtension = jsonExtension.toString();
                        } catch (Exception e) {
                            AppLogger.log(TAG, e);
                        }
                    }
                }
            }
        }

        chatMessage.contents = imChatContents;
        chatMessage.sendStatus = SendStatus.SUCCESS;
        Long fromDid = imGroupMessage.from_did;
        if (null != fromDid) {
            chatMessage.fromDid = fromDid;
        }
        Long toDid = imGroupMessage.to_did;
        if (null != toDid) {
            chatMessage.toDid = toDid;
        }
        // The result is the same object as chatMessage.
        message = chatMessage;
        return message;
    }

    /**
     * Converts an outgoing group message, which must be non-null, and returns null when sender,
     * group or contents are missing or the first content cannot be converted. Only the first
     * content is sent, always as an attachment, CT_BB included.
     */
    public static PB_ImGroupMessage toPbGroupMessage(IMGroupChatMessage imGroupMessage) {
        PB_ImGroupMessage pbImGroupMessage = new PB_ImGroupMessage();

        Contact contact = imGroupMessage.from;
        if (contact == null) {
            AppLogger.log(TAG, "ImGroupMessageToJNIPBImGroupMessage: contact is null");
            return null;
        } else {
            pbImGroupMessage.from_pid = contact.serverId;
        }
        // client_msg_id carries sendToServerId so the echoed message can be matched on sync.
        pbImGroupMessage.client_msg_id = imGroupMessage.sendToServerId;

        Group group = imGroupMessage.group;
        if (group == null) {
            AppLogger.log(TAG, "ImGroupMessageToJNIPBImGroupMessage: group is null");
            return null;
        } else {
            pbImGroupMessage.to_gid = group.serverId;
        }

        List<IMChatContent> imChatContents = imGroupMessage.contents;
        if (imChatContents == null || imChatContents.size() == 0) {
            AppLogger.log(TAG, "ImGroupMessageToJNIPBImGroupMessage: imChatContents is null or is empty");
            return null;
        }

        List<PB_Attachment> contents = new ArrayList<PB_Attachment>();
        // 只发送第一条内容
        PB_Attachment pbImContent = toPbAttachment(imChatContents.get(0));

        if (pbImContent == null) {
            AppLogger.log(TAG, "ImGroupMessageToJNIPBImGroupMessage: PB_ImAttach  is null ");
            return null;
        } else {
            contents.add(pbImContent);
            pbImGroupMessage.atts = contents;
        }

        // Always true once the attachment has been added above; from_did and to_did are set only
        // when positive.
        if (pbImGroupMessage.atts != null && pbImGroupMessage.atts.size() != 0) {
            long fromdid = imGroupMessage.fromDid;
            if (fromdid > 0) {
                pbImGroupMessage.from_did = fromdid;
            }
            long toGroupDid = imGroupMessage.toDid;
            if (toGroupDid > 0) {
                pbImGroupMessage.to_did = toGroupDid;
            }
        } else {
            AppLogger.log(TAG, "ImGroupMessageToJNIPBImGroupMessage: PB_ImContent  is empty ");
            return null;
        }
        return pbImGroupMessage;
    }
}
