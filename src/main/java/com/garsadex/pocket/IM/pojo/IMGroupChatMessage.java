/*
 * Group chat message row that adds the group's server id and system-message details to the shared
 * message fields. Parcelling calls the base class first and then appends the group fields, so the
 * base layout is read before them. Before saving, a group object that is set overwrites
 * groupServerId. afterLoad is inherited, so after loading only the sender and contents are
 * restored, and group stays unset.
 */
package com.garsadex.pocket.IM.pojo;

import com.garsadex.pocket.roster.pojo.Group;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 群聊消息(本地表 t_im_group_message)
 */
@DatabaseTable(tableName = "t_im_group_message")
public class IMGroupChatMessage extends IMBaseChatMessage {

	/** 所属群的serverId */
	@DatabaseField(columnName = "group_server_id", index = true)
	public long groupServerId;

	/**
	 * Not a column; only its serverId survives saving, through beforeSave.
	 */
	public transient Group group;

	/** 群系统消息的细分类型 */
	@DatabaseField(columnName = "system_message_type")
	public SystemMessageType systemMessageType;

	/** 系统消息的附加数据 */
	@DatabaseField(columnName = "system_data")
	public String systemData;

	public IMGroupChatMessage() {
	}

	protected IMGroupChatMessage(Parcel in) {
		super(in);
		groupServerId = in.readLong();
		group = in.readParcelable(Group.class.getClassLoader());
		int v = in.readInt();
		systemMessageType = v < 0 ? null : SystemMessageType.values()[v];
		systemData = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(groupServerId);
		dest.writeParcelable(group, flags);
		dest.writeInt(systemMessageType == null ? -1 : systemMessageType.ordinal());
		dest.writeString(systemData);
	}

	public static final Parcelable.Creator<IMGroupChatMessage> CREATOR = new Parcelable.Creator<IMGroupChatMessage>() {
		@Override
		public IMGroupChatMessage createFromParcel(Parcel in) {
			return new IMGroupChatMessage(in);
		}

		@Override
		public IMGroupChatMessage[] newArray(int size) {
			return new IMGroupChatMessage[size];
		}
	};

	@Override
	public void beforeSave() {
		super.beforeSave();
		if (group != null) {
			groupServerId = group.serverId;
		}
	}
}
