/*
 * Converts between Subscribe objects and PB_Subscription protobuf messages. Going out, only id,
 * version, status and subscription time are sent. Coming in, the display and push fields are
 * copied, and null numeric fields leave the Subscribe's zero defaults in place.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.protobuf.PB_Subscription;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SubscribeConverter {

    /**
     * A null list gives null, not an empty list; each item must be non-null, as its fields are
     * read without a check.
     */
    public static List<PB_Subscription> toProtoList(List<Subscribe> subscribeList) {
        List<PB_Subscription> resultList = null;
        if (subscribeList == null) {
            resultList = null;
        } else {
            resultList = new ArrayList<PB_Subscription>();
            for (Subscribe subscribe : subscribeList) {
                PB_Subscription proto = new PB_Subscription();
                proto.id = subscribe.subscribeId;

                // A zero or negative version or status is left unset in the message, while
                // sub_time is always set, even when it is 0.
                if (subscribe.version > 0) {
                    proto.version = subscribe.version;
                }

                if (subscribe.status > 0) {
                    proto.status = subscribe.status;
                }
                proto.sub_time = subscribe.subscribeTime;

                resultList.add(proto);

            }
        }
        return resultList;
    }

    /**
     * Null input gives null; null entries are skipped, so the result can be shorter than the
     * input.
     */
    public static List<Subscribe> fromProtoList(List<PB_Subscription> list) {
        List<Subscribe> resultList = null;
        if (list == null) {
            resultList = null;
        } else {
            resultList = new ArrayList<Subscribe>();
            for (PB_Subscription proto : list) {
                if (proto != null) {
                    resultList.add(fromProto(proto));
                }
            }
        }
        return resultList;
    }

    /**
     * Each boxed number is checked before unboxing, since assigning a null Integer or Long to a
     * primitive field would throw; string fields are copied as they are and may be null.
     */
    public static Subscribe fromProto(PB_Subscription proto) {
        Subscribe subscribe = null;
        if (proto == null) {
            subscribe = null;
        } else {
            subscribe = new Subscribe();
            if (proto.id != null) {
                subscribe.subscribeId = proto.id;
            }
            if (proto.version != null) {
                subscribe.version = proto.version;
            }
            if (proto.status != null) {
                subscribe.status = proto.status;
            }
            if (proto.sort_id != null) {
                subscribe.sortId = proto.sort_id;
            }
            subscribe.name = proto.name;
            // Only the first converted logo is kept; with no logos, logo stays null.
            List<Attachment> attLists = AttachmentConverter.toAttachments(proto.logos);
            if (CollectionUtils.isNotEmpty(attLists)) {
                subscribe.logo = attLists.get(0);
            }
            subscribe.shortDesc = proto.short_des;
            subscribe.longDesc = proto.long_des;
            // pushDisplay and pushFlag are only touched when push_info is present.
            if (proto.push_info != null) {
                subscribe.pushDisplay = proto.push_info.push_display;
                if (proto.push_info.push_flag != null) {
                    subscribe.pushFlag = proto.push_info.push_flag;
                }
            }
            subscribe.pictures = AttachmentConverter.toAttachments(proto.pictures);
                if (proto.create_time != null) {
                // createdTime and updatedTime are fields inherited from BaseModel.
                subscribe.createdTime = proto.create_time;
                }
                if (proto.modify_time != null) {
                subscribe.updatedTime = proto.modify_time;
                }
                if (proto.sub_time != null) {
                subscribe.subscribeTime = proto.sub_time;
                }
            subscribe.unsubscribeDesc = proto.unsub_des;
            if (proto.im_pid != null) {
                subscribe.imPid = proto.im_pid;
            }

        }
        return subscribe;
    }

}
