/*
 * Carries a contact summary inside tasks, in both directions between Contact and this class, and
 * across Parcels. Equality and hash depend only on serverId, so collections treat two summaries of
 * one person as duplicates even when their names differ. The factory converts a Contact list to
 * summaries and turns one summary back into a bare Contact.
 */
package com.garsadex.pocket.task.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务、发送记录里的联系人摘要：serverId、名字、头像标签和删除标记。两个摘要的 serverId 相同即视为同一人。
 */
public class SimpleContact implements Parcelable {

	public long serverId;
	public String name;
	public String lable;
	public IsDelete isDelete = IsDelete.NO;

	public SimpleContact() {
	}

	/**
	 * A null contact leaves the defaults in place: serverId 0, null name and label, and isDelete
	 * NO.
	 */
	public SimpleContact(Contact c) {
		if (c != null) {
			serverId = c.serverId;
			name = c.name;
			lable = c.thumbLabel;
			isDelete = c.isDelete;
		}
	}

	protected SimpleContact(Parcel in) {
		serverId = in.readLong();
		name = in.readString();
		lable = in.readString();
		// -1 stands for a null isDelete, as written by writeToParcel. Any other value indexes
		// IsDelete.values(), so the enum's order is part of the parcel format.
		int d = in.readInt();
		isDelete = d < 0 ? null : IsDelete.values()[d];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SimpleContact && ((SimpleContact) o).serverId == serverId;
	}

	@Override
	public int hashCode() {
		// Folds the long into an int the same way Long.hashCode does, which keeps it consistent
		// with equals on serverId.
		return (int) (serverId ^ (serverId >>> 32));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeLong(serverId);
		dest.writeString(name);
		dest.writeString(lable);
		dest.writeInt(isDelete == null ? -1 : isDelete.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SimpleContact> CREATOR = new Creator<SimpleContact>() {
		@Override
		public SimpleContact createFromParcel(Parcel in) {
			return new SimpleContact(in);
		}

		@Override
		public SimpleContact[] newArray(int size) {
			return new SimpleContact[size];
		}
	};

	public static class SimpleContactFactory {

		/**
		 * Skips null entries; a null list gives an empty list.
		 */
		public static List<SimpleContact> create(List<Contact> contacts) {
			List<SimpleContact> list = new ArrayList<SimpleContact>();
			if (contacts != null) {
				for (Contact c : contacts) {
					if (c != null) {
						list.add(new SimpleContact(c));
					}
				}
			}
			return list;
		}

		/**
		 * A null summary gives null. Contact fields other than these four keep whatever values a
		 * new Contact has.
		 */
		public static Contact toContact(SimpleContact sc) {
			if (sc == null) {
				return null;
			}
			Contact c = new Contact();
			c.serverId = sc.serverId;
			c.name = sc.name;
			c.thumbLabel = sc.lable;
			c.isDelete = sc.isDelete;
			return c;
		}
	}
}
