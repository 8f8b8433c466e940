/*
 * Snapshots a Task into a Parcelable, so screens can pass it through Intents. TaskVoFactory copies
 * the fields from a Task. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order. Equality and hash depend only on serverId, so two snapshots of one task at
 * different versions compare equal.
 */
package com.garsadex.pocket.task.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务详情、子任务编辑用的任务数据（可随 Intent 传递）。
 */
public class TaskVo implements Parcelable {

	public int id;
	public long serverId;
	public long parentId;
	public String title;
	public String content;
	public long deadTime;
	public long createTime;
	public long finishTime;
	public int version;
	public long groupId;
	public Task.TaskStatue status;
	/** 创建人 */
	public SimpleContact creator;
	/** 负责人 */
	public List<SimpleContact> principals;
	/** 相关人 */
	public List<SimpleContact> memberContacts;
	public List<Long> childIds;
	/** 附件（图片） */
	public List<Attachment> attachments;

	public TaskVo() {
	}

	protected TaskVo(Parcel in) {
		id = in.readInt();
		serverId = in.readLong();
		parentId = in.readLong();
		title = in.readString();
		content = in.readString();
		deadTime = in.readLong();
		createTime = in.readLong();
		finishTime = in.readLong();
		version = in.readInt();
		groupId = in.readLong();
		int s = in.readInt();
		// -1 means a null status; any other value indexes TaskStatue.values().
		status = s < 0 ? null : Task.TaskStatue.values()[s];
		// Read with SimpleContact's class loader, which pairs with writeParcelable in
		// writeToParcel.
		creator = in.readParcelable(SimpleContact.class.getClassLoader());
		principals = in.createTypedArrayList(SimpleContact.CREATOR);
		memberContacts = in.createTypedArrayList(SimpleContact.CREATOR);
		// The unchecked cast holds because writeToParcel always writes either null or an ArrayList
		// of Long.
		childIds = (List<Long>) in.readSerializable();
		attachments = in.createTypedArrayList(Attachment.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(serverId);
		dest.writeLong(parentId);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeLong(deadTime);
		dest.writeLong(createTime);
		dest.writeLong(finishTime);
		dest.writeInt(version);
		dest.writeLong(groupId);
		dest.writeInt(status == null ? -1 : status.ordinal());
		dest.writeParcelable(creator, flags);
		dest.writeTypedList(principals);
		dest.writeTypedList(memberContacts);
		// Copies into an ArrayList so the serialized value is a concrete serializable list,
		// whatever List type childIds holds.
		dest.writeSerializable(childIds == null ? null : new ArrayList<Long>(childIds));
		dest.writeTypedList(attachments);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** 同一个任务（serverId 相同）的两个 vo 相等 */
	@Override
	public boolean equals(Object o) {
		return o instanceof TaskVo && ((TaskVo) o).serverId == serverId;
	}

	@Override
	public int hashCode() {
		return (int) (serverId ^ (serverId >>> 32));
	}

	public static final Creator<TaskVo> CREATOR = new Creator<TaskVo>() {
		@Override
		public TaskVo createFromParcel(Parcel in) {
			return new TaskVo(in);
		}

		@Override
		public TaskVo[] newArray(int size) {
			return new TaskVo[size];
		}
	};

	public static class TaskVoFactory {

		/** null 任务得到 null */
		public static TaskVo create(Task task) {
			if (task == null) {
				return null;
			}
			TaskVo vo = new TaskVo();
			vo.id = task.id;
			vo.serverId = task.serverId;
			vo.parentId = task.parentServerId;
			vo.content = task.taskContent;
			// title and content both take taskContent.
			vo.title = task.taskContent;
			vo.deadTime = task.deadTime;
			vo.createTime = task.createTime;
			vo.finishTime = task.finishTime;
			vo.version = task.version;
			vo.groupId = task.groupId;
			vo.status = task.taskStatue;
			vo.creator = task.createPerson;
			// The contact lists are copied, so changing the vo's lists leaves the Task's lists
			// alone. The contacts inside are still shared, and childIds and attachments are shared
			// by reference.
			vo.principals = task.headContacts == null ? null : new ArrayList<SimpleContact>(task.headContacts);
			vo.memberContacts = task.memberContacts == null ? null : new ArrayList<SimpleContact>(task.memberContacts);
			vo.childIds = task.childTaskIds;
			vo.attachments = task.attachments;
			return vo;
		}

		/** 跳过 null 任务 */
		public static List<TaskVo> create(List<Task> tasks) {
			ArrayList<TaskVo> list = new ArrayList<TaskVo>();
			if (tasks != null) {
				for (Task t : tasks) {
					if (t != null) {
						list.add(create(t));
					}
				}
			}
			return list;
		}
	}
}
