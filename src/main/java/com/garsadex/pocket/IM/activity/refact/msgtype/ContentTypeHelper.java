/*
 * Converts between IMContentType values and the wire attachment used for extension messages, and
 * maps those types to fixed integer codes. parseContentType and fillAttachment recognise only
 * REIMBURSE and SCHEDULE_NEW, and fillContent reads an attachment back into a chat content. The
 * three code methods give view, message and content codes for those two types and a default for
 * all others.
 */
package com.garsadex.pocket.IM.activity.refact.msgtype;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.squareup.wire.ByteString;

public class ContentTypeHelper {

    /**
     * Exact, case-sensitive match; null or any other text gives UNKNOW.
     */
    public static IMContentType parseContentType(String contentTypeText) {
        if ("reimburse".equals(contentTypeText)) {
            return IMContentType.REIMBURSE;
        } else if ("scheduleRemind".equals(contentTypeText)) {
            return IMContentType.SCHEDULE_NEW;
        }

        return IMContentType.UNKNOW;
    }

    public static PB_Attachment fillAttachment(IMChatContent imChatContent, PB_Attachment attachment) {
        // A null contentType returns the attachment untouched; any other unlisted type is logged
        // and yields null.
        if (imChatContent.contentType != null) {
            switch (imChatContent.contentType) {

                case REIMBURSE:
                    attachment.typeinfo = toByteString("reimburse");
                    attachment.type = 10001;
                    attachment.value = toByteString(imChatContent.text);
                    // Size is the byte length of text in the platform default charset, so "abc"
                    // gives 3; text must not be null here.
                    attachment.size = Long.valueOf(imChatContent.text.getBytes().length);
                    break;
                case SCHEDULE_NEW:
                    attachment.typeinfo = toByteString("scheduleRemind");
                    attachment.type = 10001;
                    attachment.value = toByteString(imChatContent.text);
                    attachment.size = Long.valueOf(imChatContent.text.getBytes().length);
                    break;
                default:
                    AppLogger.log("MsgTyperManager", "imChatContent.Type is undefine");
                    attachment = null;
                    break;
            }
        }

        return attachment;
    }

    public static void fillContent(PB_Attachment attachment, IMChatContent content, IMBaseChatMessage baseChatMessage) {
        // Both byte fields are decoded with the platform default charset and must be non-null.
        String value = new String(attachment.value.toByteArray());
        String typeinfo = new String(attachment.typeinfo.toByteArray());
        IMContentType contentType = ImJsonParser.toContentType(typeinfo);

        // Content changes only when typeinfo maps to a type; otherwise it keeps its old text and
        // type.
        if (contentType != null) {
            content.text = value;
            content.contentType = contentType;
        }

    }

    private static ByteString wrapBytes(byte[] bytes) {
        return ByteString.of(bytes);
    }

    /**
     * Null becomes an empty string, so the wrapped bytes are empty rather than absent.
     */
    private static ByteString toByteString(String str) {
        if (str == null) {
            str = "";
        }

        return wrapBytes(str.getBytes());
    }

    /**
     * The two known types get distinct codes in each of the three mapping methods; every other
     * type gets 0 here, 12 or 1 in the others.
     */
    public static int toViewTypeCode(@NonNull IMContentType contentType) {
        switch (contentType) {
            case REIMBURSE:
                return 65;
            case SCHEDULE_NEW:
                return 59;
            default:
                return 0;
        }
    }

    public static int toMessageTypeCode(@NonNull IMContentType contentType) {
        switch (contentType) {
            case REIMBURSE:
                return 63;

            case SCHEDULE_NEW:
                return 57;
            default:
                return 12;
        }
    }

    /**
     * Null is treated as UNKNOW and so gets 1.
     */
    public static int toContentTypeCode(@Nullable IMContentType contentType) {
        if (contentType == null)
            contentType = IMContentType.UNKNOW;

        switch (contentType) {
            case REIMBURSE:
                return 64;

            case SCHEDULE_NEW:
                return 58;
            default:
                return 1;
        }
    }

    public static String getDescription(Context context, IMChatContent imChatContent) {
        if (imChatContent == null) {
            return "";
        }
        if (imChatContent.contentType == null) {
            return "";
        }

        // Reimbursement text is parsed and its describe field shown, or empty text when parsing
        // returns null; other types show their raw text.
        switch (imChatContent.contentType) {
            case REIMBURSE:
                ImJsonParser.ImReimburse imReimburse = ImJsonParser.ImReimburse.convert(imChatContent.text);
                return imReimburse != null ? imReimburse.describe : "";
            default:
                return imChatContent.text;
        }
    }
}
