/*
 * One-to-one chat message row that adds the recipient to the shared message fields. The recipient
 * follows the sender's pattern: beforeSave copies a to object that is set into toServerId and
 * toName, and afterLoad rebuilds to from them. The rebuilt recipient is null when both columns are
 * empty. Parcelling reads and writes the base fields first and then these, in matching order.
 */
package com.garsadex.pocket.IM.pojo;

import com.garsadex.pocket.roster.pojo.Contact;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 单聊消息(本地表 t_im_user_message)
 */
@DatabaseTable(tableName = "t_im_user_message")
public class IMUserChatMessage extends IMBaseChatMessage {

	@DatabaseField(columnName = "to_server_id", index = true)
	public long toServerId;

	@DatabaseField(columnName = "to_name")
	public String toName;

	/**
	 * Recipient object, not a column; after loading it holds only serverId and name.
	 */
	public transient Contact to;

	/** 关联的消息id */
	@DatabaseField(columnName = "associate_id")
	public long associateId;

	/** 对方已读 */
	@DatabaseField(columnName = "other_side_is_read")
	public boolean otherSideIsRead;

	public IMUserChatMessage() {
	}

	protected IMUserChatMessage(Parcel in) {
		super(in);
		toServerId = in.readLong();
		toName = in.readString();
		to = in.readParcelable(Contact.class.getClassLoader());
		associateId = in.readLong();
		otherSideIsRead = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(toServerId);
		dest.writeString(toName);
		dest.writeParcelable(to, flags);
		dest.writeLong(associateId);
		dest.writeInt(otherSideIsRead ? 1 : 0);
	}

	public static final Parcelable.Creator<IMUserChatMessage> CREATOR = new Parcelable.Creator<IMUserChatMessage>() {
		@Override
		public IMUserChatMessage createFromParcel(Parcel in) {
			return new IMUserChatMessage(in);
		}

		@Override
		public IMUserChatMessage[] newArray(int size) {
			return new IMUserChatMessage[size];
		}
	};

	@Override
	public void beforeSave() {
		super.beforeSave();
		// Without a recipient object, the stored recipient columns are kept.
		if (to != null) {
			toServerId = to.serverId;
			toName = to.name;
		}
	}

	@Override
	public void afterLoad() {
		super.afterLoad();
		to = toContact(toServerId, toName);
	}
}
