/*
 * Builds the display row for a moment. The private constructor copies a Moment's fields, keeps
 * only picture attachments and the first category, and splits the moment's replies into sorted
 * likes and text comments. MomentLineBuilder is the entry point: it groups a batch of replies by
 * subId so each moment gets its own, and it runs AttachmentConverter over the new rows. Rows order
 * by send status and then by time or server id, and equality uses serverId when both are positive,
 * else momentId.
 */
package com.garsadex.pocket.moment.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.vo.BaseContactVo;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同事圈的展示实体
 */
public class MomentLineVo extends BaseContactVo implements Parcelable {

    public String content;                                  // 文本内容
    public int version;
    public List<ImJsonParser.ImPictureOrFile> pictures;     // 图片
    public ImJsonParser.ImPictureOrFile coverPicture;
    public BitmapUtils.PictureSize pictureSize;
    public boolean hidden;

    public List<Long> gids;
    public List<Long> pids;
    public List<Contact> mentionedContacts;
    public Map<Long, CharSequence> mentionTexts;

    public List<ReplyLineVo> likes;                         // 赞
    public List<ReplyLineVo> comments;                      // 评论

    public int replyCount;
    public boolean starred;
    public int momentId;
    public SendStatus sendStatus;               // 发送状态
    public Moment.MomentType momentType;        // 同事圈的类型
    public MapPosition mapPosition;             // 位置
    public long createdTime;                    // 创建时间
    public MomentCategory category;             // 类别
    public String note;
    public CharSequence displayText;
    public String remark;

    public boolean pinned;

    private MomentLineVo(Moment moment, List<ReplyLineVo> replys) {
        // The base keeps the server id and creator; equals and compareContact read serverId from
        // it.
        super(moment.serverId, moment.createdBy);
        version = moment.version;
        content = moment.content;
        if (moment.attachmentList != null) {
            for (Attachment attachment : moment.attachmentList) {
                // Each attachment's attachInfo is read as a string. Only the key "picture" is
                // used, and its attachValue is parsed into a picture entry.
                String imageKey = attachment.attachInfo == null ? null : new String(attachment.attachInfo);
                if ("picture".equals(imageKey)) {
                    ImJsonParser.ImPictureOrFile ipf = ImJsonParser.ImPictureOrFile.parse(new String(attachment.attachValue));
                    // Entries that fail to parse are skipped, and pictures stays null when no
                    // picture is found.
                    if (ipf != null) {
                        if (pictures == null) {
                            pictures = new ArrayList<ImJsonParser.ImPictureOrFile>();
                        }
                        pictures.add(ipf);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(moment.categories)) {
            // Only the first category is shown; the rest are dropped.
            category = moment.categories.get(0);
        }
        mapPosition = moment.mapPosition;
        pids = moment.pids;
        gids = moment.gids;
        createdTime = moment.createdTime;
        comments = new ArrayList<ReplyLineVo>();
        likes = new ArrayList<ReplyLineVo>();
        if (CollectionUtils.isNotEmpty(replys)) {
            // Sorts the caller's list in place, so likes and comments inherit ReplyComparator's
            // order.
            Collections.sort(replys, new ReplyLineVo.ReplyComparator());
            for (ReplyLineVo reply : replys) {
                // Replies of any kind other than LIKE or TXT are left out of both lists.
                if (reply.getReplyKind() == Reply.ReplyKind.LIKE) {
                    likes.add(reply);
                } else if (reply.getReplyKind() == Reply.ReplyKind.TXT) {
                    comments.add(reply);
                }
            }
        }
        momentType = moment.momentType;
        note = moment.note;
        sendStatus = moment.sendStatus;
        // momentId takes the BaseModel id, which equals falls back on when a server id is missing.
        this.momentId = moment.id;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Delegates to compareContact, so sorting a list of rows uses the send-status ordering
        // below.
        return compareContact((BaseContactVo) another);
    }

    public static class MomentLineBuilder {
        public static MomentLineVo build(Moment moment, List<ReplyLineVo> replys) {
            if (moment == null) {
                return null;
            }
            // Null or empty replies become an empty list, so the constructor always gets a
            // non-null list.
            if (!CollectionUtils.isNotEmpty(replys)) {
                replys = new ArrayList<ReplyLineVo>();
            }
            MomentLineVo vo = new MomentLineVo(moment, replys);
            AttachmentConverter.convert(vo);
            return vo;
        }

        public static List<MomentLineVo> buildList(List<Moment> moments, List<ReplyLineVo> replys) {
            if (!CollectionUtils.isNotEmpty(moments)) {
                return new ArrayList<MomentLineVo>();
            }
            if (!CollectionUtils.isNotEmpty(replys)) {
                replys = new ArrayList<ReplyLineVo>();
            }
            // 回复按照同事圈id分类
            Map<Long, List<ReplyLineVo>> replyMap = new HashMap<Long, List<ReplyLineVo>>();
            for (ReplyLineVo reply : replys) {
                // The first reply for a subId creates its bucket and later ones append, keeping
                // input order until the constructor sorts.
                if (!replyMap.containsKey(reply.getSubId())) {
                    replyMap.put(reply.getSubId(), new ArrayList<ReplyLineVo>());
                }
                replyMap.get(reply.getSubId()).add(reply);
            }
            List<MomentLineVo> result = new ArrayList<MomentLineVo>();
            for (Moment moment : moments) {
                // A moment with no replies gets null from the map, which the constructor treats as
                // no replies.
                result.add(new MomentLineVo(moment, replyMap.get(moment.serverId)));
            }
            AttachmentConverter.convertList(result, true);
            return result;
        }

        public static void attachReplies(List<MomentLineVo> moments, List<ReplyLineVo> replies) {
            // If either list is empty nothing changes, so rows keep any likes and comments they
            // already had.
            if (!CollectionUtils.isNotEmpty(moments) || !CollectionUtils.isNotEmpty(replies)) {
                return;
            }
            // 回复按照同事圈id分类
            Map<Long, List<ReplyLineVo>> replyMap = new HashMap<Long, List<ReplyLineVo>>();
            for (ReplyLineVo reply : replies) {
                if (!replyMap.containsKey(reply.getSubId())) {
                    replyMap.put(reply.getSubId(), new ArrayList<ReplyLineVo>());
                }
                replyMap.get(reply.getSubId()).add(reply);
            }
            for (MomentLineVo moment : moments) {
                // Every row's lists are replaced, so a row whose serverId has no reply in this
                // batch ends up with empty likes and comments.
                moment.likes = new ArrayList<ReplyLineVo>();
                moment.comments = new ArrayList<ReplyLineVo>();
                List<ReplyLineVo> replyItems = replyMap.get(moment.serverId);
                if (replyItems != null) {
                    // Sorted in place inside the map's bucket, using the same comparator as the
                    // constructor.
                    Collections.sort(replyItems, new ReplyLineVo.ReplyComparator());
                    for (ReplyLineVo reply : replyItems) {
                        if (reply.getReplyKind() == Reply.ReplyKind.LIKE) {
                            moment.likes.add(reply);
                        } else if (reply.getReplyKind() == Reply.ReplyKind.TXT) {
                            moment.comments.add(reply);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MomentLineVo that = (MomentLineVo) o;
        // For example, a row with serverId 42 equals another with 42 whatever their momentId. If
        // either serverId is 0, the rows match only when their momentId values match, such as 7
        // and 7.
        if (serverId > 0 && that.serverId > 0) {
            return serverId == that.serverId;
        } else {
            return momentId == that.momentId;
        }

    }

    @Override
    public int compareContact(@NonNull BaseContactVo another) {
        MomentLineVo entity = (MomentLineVo) another;
        if (this == entity || this.equals(entity)) {
            return 0;
        }
        // Rows with the same status compare on a single key in descending order.
        if (this.sendStatus == entity.sendStatus) {
            if (this.sendStatus == SendStatus.FAILURE || this.sendStatus == SendStatus.SENDING) {
                // For FAILURE or SENDING rows the later createdTime comes first: 2000 against 1000
                // returns -1.
                return (this.createdTime > entity.createdTime) ? -1 : (this.createdTime < entity.createdTime ? 1 : 0);
            }
            // Otherwise the larger serverId comes first: 12 against 10 returns -1, and 10 against
            // 12 returns 1.
            return (this.serverId > entity.serverId) ? -1 : (this.serverId < entity.serverId ? 1 : 0);
        } else {
            // A row without a status sorts after one with a status, whichever side of the
            // comparison it is on.
            if (this.sendStatus == null && entity != null) {
                return 1;
            }
            if (this.sendStatus != null && entity.sendStatus == null) {
                return -1;
            }
            // Between two different statuses, the one with the higher SendStatus ordinal comes
            // first.
            return this.sendStatus.ordinal() > entity.sendStatus.ordinal() ? -1 : 1;
        }
    }

    @Override
    public String toString() {
        return "[serverid:" + serverId + " sendStatus: " + sendStatus + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes what the constructor takes from the moment and its replies; the read below keeps the
     * same order. The display fields that AttachmentConverter derives are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(version);
        dest.writeString(content);
        dest.writeTypedList(pictures);
        dest.writeSerializable(category);
        dest.writeSerializable(mapPosition);
        dest.writeList(pids);
        dest.writeList(gids);
        dest.writeLong(createdTime);
        dest.writeList(comments);
        dest.writeList(likes);
        dest.writeInt(momentType != null ? momentType.ordinal() : -1);
        dest.writeString(note);
        dest.writeInt(sendStatus != null ? sendStatus.ordinal() : -1);
        dest.writeInt(momentId);
    }

    /**
     * Reads in the same order as writeToParcel. Fields it doesn't write, such as replyCount,
     * starred, hidden or pinned, come back at their defaults.
     */
    protected MomentLineVo(Parcel in) {
        super(in);
        version = in.readInt();
        content = in.readString();
        // pictures is written as a typed list, so it is read with the picture CREATOR rather than
        // a class loader.
        pictures = in.createTypedArrayList(ImJsonParser.ImPictureOrFile.CREATOR);
        category = (MomentCategory) in.readSerializable();
        mapPosition = (MapPosition) in.readSerializable();
        pids = in.readArrayList(Long.class.getClassLoader());
        gids = in.readArrayList(Long.class.getClassLoader());
        createdTime = in.readLong();
        comments = in.readArrayList(ReplyLineVo.class.getClassLoader());
        likes = in.readArrayList(ReplyLineVo.class.getClassLoader());
        // The -1 written for a missing type comes back as null through fromCode.
        momentType = Moment.MomentType.fromCode(in.readInt());
        note = in.readString();
        sendStatus = SendStatus.parse(in.readInt());
        momentId = in.readInt();
    }

    public static final Creator<MomentLineVo> CREATOR = new Creator<MomentLineVo>() {
        @Override
        public MomentLineVo createFromParcel(Parcel source) {
            return new MomentLineVo(source);
        }

        @Override
        public MomentLineVo[] newArray(int size) {
            return new MomentLineVo[size];
        }
    };
}
