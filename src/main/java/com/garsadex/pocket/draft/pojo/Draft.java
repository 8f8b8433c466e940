/*
 * Maps a draft to the t_draft table through ORMLite and carries it across Parcels. serverId and
 * draftType form a unique pair, so two drafts of different types may share a server id.
 * writeToParcel and createFromParcel must keep the same field order, after the base class's own
 * fields.
 */
package com.garsadex.pocket.draft.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsadex.pocket.common.pojo.BaseModel;

/**
 * 草稿
 * 
 */
@DatabaseTable(tableName = "t_draft")
public class Draft extends BaseModel {
	/**
	 * Column names shared with DraftDao's query builders.
	 */
	public static final String DRAFT_SERVER_ID_FIELD_NAME = "draft_server_id";
	public static final String DRAFT_CONTENT_FIELD_NAME = "draft_content";
	public static final String DRAFT_TYPE_FIELD_NAME = "draft_type";

	/** draft的serverId（与草稿类型一起唯一：不同类型的草稿可有相同的serverId） */
	@DatabaseField(columnName = DRAFT_SERVER_ID_FIELD_NAME, uniqueCombo = true)
	public String serverId;

	/** 草稿 */
	@DatabaseField(columnName = DRAFT_CONTENT_FIELD_NAME)
	public String content;

	/** 草稿类型 */
	@DatabaseField(columnName = DRAFT_TYPE_FIELD_NAME, dataType = DataType.ENUM_INTEGER, uniqueCombo = true)
	public DraftType draftType;

	/** 写入草稿的客户端类型（AndroidUtils.getClientDevTypeOrdinal） */
	@DatabaseField(columnName = "client_id")
	public long clientId;

	/** 草稿所属的用户 id */
	@DatabaseField(columnName = "own_id")
	public long ownId;

	public static final Parcelable.Creator<Draft> CREATOR = new Parcelable.Creator<Draft>() {
		@Override
		public Draft createFromParcel(Parcel in) {
			// The base constructor reads BaseModel's fields first, matching writeToParcel's super
			// call; clientId and ownId are not parcelled, so they come back as 0.
			Draft draft = new Draft(in);
			draft.serverId = in.readString();
			draft.content = in.readString();
			String type = in.readString();
			// A null type is written as a null string, so the type stays null; an unknown name
			// would make valueOf throw IllegalArgumentException.
			if (!TextUtils.isEmpty(type)) {
				draft.draftType = DraftType.valueOf(type);
			}
			return draft;
		}

		@Override
		public Draft[] newArray(int size) {
			return new Draft[size];
		}
	};

	/**
	 * 草稿类型
	 * 
	 */
	public enum DraftType {
		/**
		 * Stored as ENUM_INTEGER, that is by ordinal, so reordering or inserting values changes
		 * what saved rows mean; new values belong at the end.
		 */
		Chat_Contact,
		Chat_Group, 
		Chat_IM_Group,
		Chat_Private_Team, Chat_Public_Team, Chat_Work_Discuss, Notify,
		Workflow_Apply
	}

	public Draft() {

	}

	protected Draft(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(serverId);
		dest.writeString(content);
		dest.writeString(this.draftType != null ? this.draftType.toString() : null);

	}

}
