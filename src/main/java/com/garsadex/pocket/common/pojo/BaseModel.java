package com.garsadex.pocket.common.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

/**
 * 本地数据库实体的基类：自增的本地主键 id。可打包传递，子类先写/读这里的字段。
 */
public class BaseModel implements Parcelable {

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	public BaseModel() {
	}

	protected BaseModel(Parcel in) {
		id = in.readInt();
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
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
