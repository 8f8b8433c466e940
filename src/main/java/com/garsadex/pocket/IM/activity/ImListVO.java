/*
 * Holds one conversation row of the message list: the peer, the latest message summary, unread and
 * draft state, and display-only strings. It moves between components as a Parcelable, written and
 * read field by field in one fixed order. equals and hashCode treat two rows as the same
 * conversation by peer id and by whether the type counts as one-to-one. As a result, a contact and
 * a group with the same id stay separate entries.
 */
package com.garsadex.pocket.IM.activity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表中的一个会话
 */
public class ImListVO implements Parcelable {

	/** 会话类型 */
	public enum ImType {
		USER, GROUP, IM_GROUP, PRIVATE_TEAM, PUBLIC_TEAM, DISCUSSGROUP, SUBSCRIPTION_NUMBER,
		SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST
	}

	/** 会话显示在哪个列表 */
	public enum ListSource {
		MESSAGE
	}

	/** 会话的大类 */
	public enum Category {
		MESSAGE
	}

	/** 会话对方(联系人或群)的serverId */
	public long id;
	public ImType imType;
	public ListSource listSource;
	public Category category;
	public String name;
	public Contact contact;
	public Group group;
	/** 群聊头像显示的成员(最多三个) */
	public List<Contact> members = new ArrayList<Contact>();
	/** 最新一条消息的摘要 */
	public String content;
	public String senderName;
	public long msgServerId;
	public long createdTime;
	public SendStatus sendStatus;
	public int unreadCount;
	public boolean showBadge;
	public boolean hasDraft;
	public String draft;
	public boolean hidden;
	public boolean ignored;
	/** 讨论组的类型(ChatLauncher.DiscussType) */
	public Serializable discussType;
	public String tip;
	public String remindText;

	/** 以下为列表显示用的字段 */
	public transient SpannableStringBuilder contentSpan;
	/**
	 * None of these display fields, nor contentSpan above, is written to the parcel. A row rebuilt
	 * from a parcel has them null or 0, and they must be recomputed before display.
	 */
	public String unreadText;
	public String memberCountText;
	public String timeText;
	public int statusIcon;

	public ImListVO() {
	}

	@SuppressWarnings("unchecked")
	protected ImListVO(Parcel in) {
		id = in.readLong();
		int v = in.readInt();
		// Enums travel as ordinals, with -1 for null. Inserting or reordering constants in ImType,
		// ListSource, Category or SendStatus changes what a parcel decodes to, and an ordinal past
		// the end throws.
		imType = v < 0 ? null : ImType.values()[v];
		v = in.readInt();
		listSource = v < 0 ? null : ListSource.values()[v];
		v = in.readInt();
		category = v < 0 ? null : Category.values()[v];
		name = in.readString();
		contact = in.readParcelable(Contact.class.getClassLoader());
		group = in.readParcelable(Group.class.getClassLoader());
		// A fresh list is created before readList because readList appends into the list it is
		// given.
		members = new ArrayList<Contact>();
		in.readList(members, Contact.class.getClassLoader());
		content = in.readString();
		senderName = in.readString();
		msgServerId = in.readLong();
		createdTime = in.readLong();
		v = in.readInt();
		sendStatus = v < 0 ? null : SendStatus.values()[v];
		unreadCount = in.readInt();
		showBadge = in.readInt() != 0;
		hasDraft = in.readInt() != 0;
		draft = in.readString();
		hidden = in.readInt() != 0;
		ignored = in.readInt() != 0;
		discussType = in.readSerializable();
		tip = in.readString();
		remindText = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor exactly. Booleans go as 1 or 0 ints and
		// discussType as a Serializable.
		dest.writeLong(id);
		dest.writeInt(imType == null ? -1 : imType.ordinal());
		dest.writeInt(listSource == null ? -1 : listSource.ordinal());
		dest.writeInt(category == null ? -1 : category.ordinal());
		dest.writeString(name);
		dest.writeParcelable(contact, flags);
		dest.writeParcelable(group, flags);
		dest.writeList(members);
		dest.writeString(content);
		dest.writeString(senderName);
		dest.writeLong(msgServerId);
		dest.writeLong(createdTime);
		dest.writeInt(sendStatus == null ? -1 : sendStatus.ordinal());
		dest.writeInt(unreadCount);
		dest.writeInt(showBadge ? 1 : 0);
		dest.writeInt(hasDraft ? 1 : 0);
		dest.writeString(draft);
		dest.writeInt(hidden ? 1 : 0);
		dest.writeInt(ignored ? 1 : 0);
		dest.writeSerializable(discussType);
		dest.writeString(tip);
		dest.writeString(remindText);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ImListVO> CREATOR = new Parcelable.Creator<ImListVO>() {
		@Override
		public ImListVO createFromParcel(Parcel in) {
			return new ImListVO(in);
		}

		@Override
		public ImListVO[] newArray(int size) {
			return new ImListVO[size];
		}
	};

	/**
	 * 同一会话：对方id相同，且同为单聊或同为群类会话
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImListVO)) {
			return false;
		}
		ImListVO other = (ImListVO) o;
		// Rows are equal when peer ids match and both are one-to-one or both are group-like. USER
		// and SUBSCRIPTION_NUMBER with id 7 are equal, as are GROUP and DISCUSSGROUP with id 7,
		// but USER and GROUP with id 7 are not.
		return id == other.id && isUserType(imType) == isUserType(other.imType);
	}

	@Override
	public int hashCode() {
		// Uses the same two inputs as equals, the id folded to an int plus the one-to-one flag, so
		// equal rows always hash alike.
		return (int) (id ^ (id >>> 32)) * 31 + (isUserType(imType) ? 1 : 0);
	}

	private static boolean isUserType(ImType type) {
		// A null type counts as one-to-one, so a row with no type set matches a USER row with the
		// same id.
		return type == null || type == ImType.USER || type == ImType.SUBSCRIPTION_NUMBER
				|| type == ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST;
	}
}
