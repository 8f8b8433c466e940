/*
 * Base for local database entities. It provides an integer key that the database generates, plus
 * creator and updater fields. The four audit fields are transient, so Java serialization and Gson
 * skip them, and no column is declared for them here. Two of them are exposed through the
 * getCreator/setCreator and getCreationTime/setCreationTime pairs, which subclasses can map to
 * columns.
 */
package com.garsadex.pocket.common.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * 本地数据库实体的基类：自增的本地主键 id（入库），以及创建/修改人与时间（子类需要入库时自己声明列）。
 * 可打包传递，子类先写/读这里的字段。
 */
public class BaseModel implements Parcelable {

	/**
	 * The database assigns the key on insert, and a new object keeps 0 until then.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/** 创建人（用户 id 文字）与创建时间（服务器时间）；不进 JSON：子类自己声明的同名字段才是 JSON 字段 */
	public transient String createdBy;
	public transient long createdTime;

	/** 最后修改人与修改时间 */
	public transient String updatedBy;
	public transient long updatedTime;

	public BaseModel() {
	}

	/**
	 * A subclass's Parcel constructor should call this first and then read its own fields, in the
	 * same order its writeToParcel writes them after calling super.
	 */
	protected BaseModel(Parcel in) {
		id = in.readInt();
		createdBy = in.readString();
		createdTime = in.readLong();
		updatedBy = in.readString();
		updatedTime = in.readLong();
	}

	/** 子类把创建人、创建时间入库时的列访问器（@DatabaseField(useGetSet = true) 的 creator / creationTime） */
	public String getCreator() {
		return createdBy;
	}

	public void setCreator(String creator) {
		this.createdBy = creator;
	}

	public long getCreationTime() {
		return createdTime;
	}

	public void setCreationTime(long creationTime) {
		this.createdTime = creationTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(createdBy);
		dest.writeLong(createdTime);
		dest.writeString(updatedBy);
		dest.writeLong(updatedTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
