/*
 * Parcelable entry for one employee. Only serverId, sortKey and time cross the Parcel; contact
 * stays behind.
 */
package com.garsadex.pocket.store.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 一个享有服务的员工：serverId 为员工的服务端 id，time 为其服务的到期时间
 */
public class PersonInfo implements Parcelable {

	public long serverId;
	public long sortKey;
	/** 服务到期时间（毫秒） */
	public long time;
	/** 选人时带上的联系人，只在本进程内使用，不随 Parcel 传递 */
	public transient Contact contact;

	public PersonInfo() {
	}

	/**
	 * contact is null after unparcelling, so PersonListAdapter falls back to looking the contact
	 * up by serverId.
	 */
	protected PersonInfo(Parcel in) {
		serverId = in.readLong();
		sortKey = in.readLong();
		time = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeLong(sortKey);
		dest.writeLong(time);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PersonInfo> CREATOR = new Creator<PersonInfo>() {
		@Override
		public PersonInfo createFromParcel(Parcel in) {
			return new PersonInfo(in);
		}

		@Override
		public PersonInfo[] newArray(int size) {
			return new PersonInfo[size];
		}
	};
}
