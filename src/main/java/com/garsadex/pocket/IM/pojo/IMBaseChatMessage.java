/*
 * Shared base for stored one-to-one and group chat messages. ORMLite maps the annotated fields to
 * columns, but the sender object and the contents list are not columns. beforeSave must run before
 * a write: it copies the sender into fromServerId and fromName and serializes contents into
 * chatContentBlob. afterLoad must run after a read to rebuild both. The Parcel constructor and
 * writeToParcel move the same fields in the same order, and subclasses append their own fields
 * after calling super. equals matches by local id or by server id, and hashCode is kept per class
 * so that it fits this rule.
 */
package com.garsadex.pocket.IM.pojo;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.roster.pojo.Contact;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单聊、群聊消息的公共部分。内容列表序列化后保存在chatContentBlob列，发送者保存其serverId和姓名。
 */
public class IMBaseChatMessage implements Parcelable {

	/**
	 * Local row id generated by the database; it is 0 until the row is first saved, and equals
	 * relies on that.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/** 服务器端消息id */
	@DatabaseField(columnName = "msg_server_id", index = true)
	public long msgServerId;

	/** 排序值 */
	@DatabaseField(columnName = "order_by", index = true)
	public long orderBy;

	/** 发送时客户端生成的消息id(client_msg_id) */
	@DatabaseField(columnName = "send_to_server_id")
	public long sendToServerId;

	@DatabaseField(columnName = "created_time")
	public long createdTime;

	@DatabaseField(columnName = "from_server_id", index = true)
	public long fromServerId;

	@DatabaseField(columnName = "from_name")
	public String fromName;

	/**
	 * Sender object, not a column: beforeSave reduces it to fromServerId and fromName, and
	 * afterLoad rebuilds it from them.
	 */
	public transient Contact from;

	@DatabaseField(columnName = "from_did")
	public long fromDid;

	@DatabaseField(columnName = "to_did")
	public long toDid;

	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus;

	@DatabaseField(columnName = "is_delete")
	public IsDelete isDelete = IsDelete.NO;

	@DatabaseField(columnName = "is_read")
	public boolean isRead;

	/** 自己发出的消息 */
	@DatabaseField(columnName = "self_message")
	public boolean selfMessage;

	@DatabaseField(columnName = "json_extension")
	public String jsonExtension;

	@DatabaseField(columnName = "txt_content")
	public String txtContent;

	@DatabaseField(columnName = "content_type")
	public IMContentType contentType;

	/**
	 * Java-serialized form of contents, filled by beforeSave and decoded by afterLoad; it is null
	 * when contents is null or serialization fails.
	 */
	@DatabaseField(columnName = "chat_content_blob", dataType = DataType.BYTE_ARRAY)
	public byte[] chatContentBlob;

	/**
	 * Not a database column; it is persisted only through chatContentBlob and is written to a
	 * Parcel as an ArrayList copy.
	 */
	public List<IMChatContent> contents;

	/** 服务器允许覆盖本地已删除的同一条消息 */
	public transient boolean replacesDeleted;

	/** 来自漫游记录 */
	public transient boolean fromRoam;

	public IMBaseChatMessage() {
	}

	@SuppressWarnings("unchecked")
	protected IMBaseChatMessage(Parcel in) {
		id = in.readInt();
		msgServerId = in.readLong();
		orderBy = in.readLong();
		sendToServerId = in.readLong();
		createdTime = in.readLong();
		fromServerId = in.readLong();
		fromName = in.readString();
		from = in.readParcelable(Contact.class.getClassLoader());
		fromDid = in.readLong();
		toDid = in.readLong();
		int v = in.readInt();
		// -1 stands for null, and other values index values(), so reordering the SendStatus
		// constants changes what a parcelled number means.
		sendStatus = v < 0 ? null : SendStatus.values()[v];
		v = in.readInt();
		isDelete = v < 0 ? null : IsDelete.values()[v];
		isRead = in.readInt() != 0;
		selfMessage = in.readInt() != 0;
		jsonExtension = in.readString();
		txtContent = in.readString();
		v = in.readInt();
		contentType = v < 0 ? null : IMContentType.values()[v];
		// Gets back the ArrayList copy written by writeToParcel, or null.
		contents = (List<IMChatContent>) in.readSerializable();
		replacesDeleted = in.readInt() != 0;
		fromRoam = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(msgServerId);
		dest.writeLong(orderBy);
		dest.writeLong(sendToServerId);
		dest.writeLong(createdTime);
		dest.writeLong(fromServerId);
		dest.writeString(fromName);
		// The sender object is parcelled alongside fromServerId and fromName, so a parcelled
		// message keeps both even before beforeSave has run.
		dest.writeParcelable(from, flags);
		dest.writeLong(fromDid);
		dest.writeLong(toDid);
		dest.writeInt(sendStatus == null ? -1 : sendStatus.ordinal());
		dest.writeInt(isDelete == null ? -1 : isDelete.ordinal());
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(selfMessage ? 1 : 0);
		dest.writeString(jsonExtension);
		dest.writeString(txtContent);
		dest.writeInt(contentType == null ? -1 : contentType.ordinal());
		// Copied into an ArrayList because writeSerializable takes a Serializable and List itself
		// is not one; the elements must be serializable as well.
		dest.writeSerializable(contents == null ? null : new ArrayList<IMChatContent>(contents));
		dest.writeInt(replacesDeleted ? 1 : 0);
		dest.writeInt(fromRoam ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public SendStatus getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(SendStatus sendStatus) {
		this.sendStatus = sendStatus;
	}

	public IMContentType getContentType() {
		return contentType;
	}

	public void setContentType(IMContentType contentType) {
		this.contentType = contentType;
	}

	public List<IMChatContent> getContents() {
		return contents;
	}

	public String getText() {
		return txtContent;
	}

	public void setTxtContent(String txtContent) {
		this.txtContent = txtContent;
	}

	public void setSelfMessage(boolean selfMessage) {
		this.selfMessage = selfMessage;
	}

	/**
	 * 保存前：把内容列表和发送者写入可存储的列
	 */
	public void beforeSave() {
		// With no sender object set, the stored fromServerId and fromName are left as they are.
		if (from != null) {
			fromServerId = from.serverId;
			fromName = from.name;
		}
		// Copying into an ArrayList hands ObjectOutputStream a serializable list whatever the
		// list's own class is; if serialization fails, toBytes returns null and the blob is
		// cleared.
		chatContentBlob = contents == null ? null : toBytes(new ArrayList<IMChatContent>(contents));
	}

	/**
	 * 读出后：由存储的列还原内容列表和发送者
	 */
	@SuppressWarnings("unchecked")
	public void afterLoad() {
		// The sender is rebuilt even when from was already set, replacing it with a Contact that
		// holds only serverId and name; it becomes null when the columns are 0 and null.
		from = toContact(fromServerId, fromName);
		if (chatContentBlob != null) {
			Object o = fromBytes(chatContentBlob);
			// A blob that cannot be decoded, or that decodes to something other than a List,
			// leaves contents unchanged rather than clearing it.
			if (o instanceof List) {
				contents = (List<IMChatContent>) o;
			}
		}
	}

	protected static Contact toContact(long serverId, String name) {
		// Only the pair 0 and null means no sender; for example, serverId 0 with a name set still
		// yields a Contact.
		if (serverId == 0 && name == null) {
			return null;
		}
		Contact c = new Contact();
		c.serverId = serverId;
		c.name = name;
		return c;
	}

	private static byte[] toBytes(Serializable o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			// Closing flushes the object stream's buffered data into bos before the bytes are
			// taken.
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static Object fromBytes(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		IMBaseChatMessage m = (IMBaseChatMessage) o;
		// When both rows have been saved, the local id alone decides; otherwise both need the same
		// positive server id. Example: an unsaved copy (id 0, msgServerId 100) equals the stored
		// row (id 5, msgServerId 100), but saved rows 5 and 6 differ even with the same server id.
		if (id > 0 && m.id > 0) {
			return id == m.id;
		}
		return msgServerId > 0 && msgServerId == m.msgServerId;
	}

	/**
	 * Every instance of a class hashes alike, so hash-based sets and maps put each message class
	 * in one bucket and fall back to equals.
	 */
	@Override
	public int hashCode() {
		// equals可能按本地id或服务器id判断相等，散列不能只取其中之一
		return getClass().hashCode();
	}
}
