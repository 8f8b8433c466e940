/*
 * One cloud-disk entry, folder or file, stored in the ORMLite cloud table. Server entries carry a
 * positive serverId and a version used to sync lists, while local uploads keep serverId at 0 and
 * track filePath, progress and status. The attachment and errorCode fields are transient and never
 * stored.
 */
package com.garsadex.pocket.cloud.pojo;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 云盘中的一项（文件夹或文件），本地缓存在 cloud 表中。serverId 为 0 的是本地新建、还没上传成功的文件。
 */
@DatabaseTable(tableName = "cloud")
public class Cloud extends BaseModel {

	/** 云盘条目的类别，按序号与服务器的 cloud_disk_type 对应 */
	public enum CloudType {
		ALL, DIR, FILE;

		/**
		 * Matches by ordinal position, so 1 gives DIR and any value outside 0 to 2 gives null;
		 * reordering the constants would change the mapping to the server's cloud_disk_type.
		 */
		public static CloudType fromValue(int value) {
			for (CloudType type : values()) {
				if (type.ordinal() == value) {
					return type;
				}
			}
			return null;
		}
	}

	/** 顶层线路（个人 / 域），按序号与服务器的 type 对应 */
	public enum LineType {
		PERSON, DOMAIN;

		/**
		 * Same ordinal rule: 0 gives PERSON, 1 gives DOMAIN, anything else gives null.
		 */
		public static LineType fromValue(int value) {
			for (LineType type : values()) {
				if (type.ordinal() == value) {
					return type;
				}
			}
			return null;
		}
	}

	/** 本地文件的上传状态 */
	public enum CloudStatus {
		UPLOADING, FAILED, SUCCESS
	}

	/**
	 * Positive for entries known to the server; CloudService.saveServerCloud skips any entry whose
	 * serverId is 0 or below.
	 */
	@DatabaseField(columnName = "server_id")
	public long serverId;

	/**
	 * For the top-level lines this is CloudService.ROOT_ID.
	 */
	@DatabaseField(columnName = "parent_id")
	public long parentId;

	@DatabaseField(columnName = "name")
	public String name;

	@DatabaseField(columnName = "cloud_type")
	public CloudType cloudType;

	@DatabaseField(columnName = "permit_type")
	public LineType cloudPermitType;

	/**
	 * Sent with the serverId in list queries, so the server returns only the entries whose version
	 * differs.
	 */
	@DatabaseField(columnName = "version")
	public int version;

	/** 附件的 JSON（入库用），与 attachment 相互转换见 CloudDaoUtils */
	@DatabaseField(columnName = "json_attachment")
	public String jsonAttachment;

	/**
	 * Not a DatabaseField, so it is not stored; the stored form is jsonAttachment.
	 */
	public transient Attachment attachment;

	/** 文件内容的摘要（附件的 file key） */
	@DatabaseField(columnName = "hashcode")
	public String hashcode;

	@DatabaseField(columnName = "progress")
	public float progress;

	@DatabaseField(columnName = "status")
	public CloudStatus status;

	@DatabaseField(columnName = "created_time")
	public long createdTime;

	@DatabaseField(columnName = "updated_time")
	public long updatedTime;

	@DatabaseField(columnName = "created_by")
	public String createdBy;

	@DatabaseField(columnName = "updated_by")
	public String updatedBy;

	@DatabaseField(columnName = "own_id")
	public long ownId;

	@DatabaseField(columnName = "client_id")
	public long clientId;

	/** 本地文件的路径（本地新建、还没上传的文件） */
	@DatabaseField(columnName = "file_path")
	public String filePath;

	/** 文件属性的 JSON（大小、宽高、key），重新上传时用 */
	@DatabaseField(columnName = "expand")
	public String expand;

	/** 批量创建时服务器对这一项给出的错误码 */
	public transient Integer errorCode;

	public void setOwnId(long ownId) {
		this.ownId = ownId;
	}
}
