/*
 * A CloudLineVo is one row of the cloud disk list, built from a Cloud record by CloudLineVoMapper.
 * It travels between screens as a Parcelable, and the list finds it by equals and orders it by
 * compareTo. Server id identifies a row, but rows not yet on the server (id 0) are told apart by
 * localId. copy updates a row in place, so references held by the list stay valid.
 */
package com.garsadex.pocket.cloud.vo;

import android.text.TextUtils;
import android.text.format.Formatter;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.FileIcons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 云盘列表中的一行：文件夹或文件（也用于顶层线路与根目录）。id 为服务器 id（根目录为 1，
 * 本地新建还没上传的文件为 0），localId 为本地库 id。
 */
public class CloudLineVo implements Parcelable, Comparable<CloudLineVo> {

	/** 根目录的 id */
	public static final long ROOT_ID = 1L;

	public long id;
	public int localId;
	public long parentId;
	public String name;
	public Cloud.CloudType cloudType;
	public Cloud.LineType lineType;
	/** 文件的内容类别（按扩展名），文件夹为 null */
	public FileIcons.ContentKind contentKind;
	/** 文件的附件信息（key、大小），文件夹为 null */
	public AnnexViewItemVo attachment;
	public String hashcode;
	public String filePath;
	public String expand;
	/** 上传进度 0~100；-1 表示上传失败 */
	public float progress;
	/** 刚上传成功（列表中标出） */
	public boolean justUploaded;
	/** 分页游标：所在页的起点 */
	public long cursor;
	public long updatedTime;

	public CloudLineVo() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; a change to one side
	 * needs the same change to the other.
	 */
	protected CloudLineVo(Parcel in) {
		ClassLoader loader = CloudLineVo.class.getClassLoader();
		id = in.readLong();
		localId = in.readInt();
		parentId = in.readLong();
		name = in.readString();
		// readValue and writeValue carry a null enum or attachment through the parcel; folders
		// have a null contentKind and a null attachment.
		cloudType = (Cloud.CloudType) in.readValue(loader);
		lineType = (Cloud.LineType) in.readValue(loader);
		contentKind = (FileIcons.ContentKind) in.readValue(loader);
		attachment = (AnnexViewItemVo) in.readValue(loader);
		hashcode = in.readString();
		filePath = in.readString();
		expand = in.readString();
		progress = in.readFloat();
		// A boolean is carried as an int, 1 or 0.
		justUploaded = in.readInt() != 0;
		cursor = in.readLong();
		updatedTime = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(localId);
		dest.writeLong(parentId);
		dest.writeString(name);
		dest.writeValue(cloudType);
		dest.writeValue(lineType);
		dest.writeValue(contentKind);
		dest.writeValue(attachment);
		dest.writeString(hashcode);
		dest.writeString(filePath);
		dest.writeString(expand);
		dest.writeFloat(progress);
		dest.writeInt(justUploaded ? 1 : 0);
		dest.writeLong(cursor);
		dest.writeLong(updatedTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CloudLineVo> CREATOR = new Creator<CloudLineVo>() {
		@Override
		public CloudLineVo createFromParcel(Parcel in) {
			return new CloudLineVo(in);
		}

		@Override
		public CloudLineVo[] newArray(int size) {
			return new CloudLineVo[size];
		}
	};

	public boolean isRoot() {
		return id == ROOT_ID;
	}

	/**
	 * 把 from 的内容复制到 to（保留 to 对象本身，列表中的引用不变）
	 */
	public static void copy(CloudLineVo to, CloudLineVo from) {
		if (to == null || from == null) {
			return;
		}
		to.id = from.id;
		to.localId = from.localId;
		to.parentId = from.parentId;
		to.name = from.name;
		to.cloudType = from.cloudType;
		to.lineType = from.lineType;
		to.contentKind = from.contentKind;
		to.attachment = from.attachment;
		to.hashcode = from.hashcode;
		to.filePath = from.filePath;
		to.expand = from.expand;
		to.progress = from.progress;
		to.justUploaded = from.justUploaded;
		to.cursor = from.cursor;
		to.updatedTime = from.updatedTime;
	}

	/**
	 * 同一行：服务器 id 相同（未上传的本地文件 id 为 0，按 localId 比）。列表按它找到旧行并换成新对象。
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CloudLineVo)) {
			return false;
		}
		CloudLineVo other = (CloudLineVo) o;
		// When ids match and are positive, the rows are the same regardless of localId. When ids
		// match and are not positive, localId decides. For example, (0, 5) and (0, 6) differ,
		// while (42, 5) and (42, 9) are equal.
		return id == other.id && (id > 0 || localId == other.localId);
	}

	@Override
	public int hashCode() {
		// This follows the same split as equals. A positive 64-bit id is folded into an int by
		// XOR-ing its high and low halves; otherwise localId is the hash.
		return id > 0 ? (int) (id ^ (id >>> 32)) : localId;
	}

	/**
	 * 自然顺序为新的在前：服务器 id 大的排前面（列表与分页都按 id 从大到小）。
	 */
	@Override
	public int compareTo(CloudLineVo other) {
		// Ordering is descending by id; for example, ids 3, 9 and 5 sort as 9, 5, 3. Rows with
		// equal ids, including all unuploaded rows at id 0, compare as 0.
		return id > other.id ? -1 : (id < other.id ? 1 : 0);
	}

	@Override
	public String toString() {
		return "CloudLineVo{id=" + id + ", localId=" + localId + ", parentId=" + parentId + ", name=" + name
				+ ", type=" + cloudType + "}";
	}

	/**
	 * Cloud 与列表行之间的转换
	 */
	public static class CloudLineVoMapper {

		public static CloudLineVo createRoot() {
			CloudLineVo root = new CloudLineVo();
			// The root row has no parent, name or local id; only its id and DIR type are set.
			root.id = ROOT_ID;
			root.cloudType = Cloud.CloudType.DIR;
			return root;
		}

		public static CloudLineVo fromCloud(Cloud cloud) {
			if (cloud == null) {
				return null;
			}
			CloudLineVo vo = new CloudLineVo();
			// id takes the server id and localId takes the local table id, so an unuploaded record
			// maps to id 0.
			vo.id = cloud.serverId;
			vo.localId = cloud.id;
			vo.parentId = cloud.parentId;
			vo.name = cloud.name;
			vo.cloudType = cloud.cloudType;
			vo.lineType = cloud.cloudPermitType;
			vo.hashcode = cloud.hashcode;
			vo.filePath = cloud.filePath;
			vo.expand = cloud.expand;
			vo.updatedTime = cloud.updatedTime;
			// Rows already on the server always show 100. A local row shows -1 if FAILED,
			// otherwise its stored progress.
			if (cloud.serverId <= 0) {
				// 本地文件：失败的显示为 -1，其余按记录的进度
				vo.progress = cloud.status == Cloud.CloudStatus.FAILED ? -1 : cloud.progress;
			} else {
				vo.progress = 100;
			}
			// Only files get contentKind and an attachment, so both stay null for folders.
			if (cloud.cloudType == Cloud.CloudType.FILE) {
				vo.contentKind = FileIcons.getContentKind(cloud.name);
				vo.attachment = toAnnex(cloud);
			}
			return vo;
		}

		private static AnnexViewItemVo toAnnex(Cloud cloud) {
			AnnexViewItemVo annex = new AnnexViewItemVo();
			annex.name = cloud.name;
			annex.hashCode = cloud.hashcode;
			// Size and value come from the stored attachment when one exists. Otherwise they come
			// from expand, whose JSON holds the size.
			if (cloud.attachment != null) {
				annex.totle = cloud.attachment.attachSize;
				if (cloud.attachment.attachValue != null) {
					annex.value = new String(cloud.attachment.attachValue);
				}
			} else if (!TextUtils.isEmpty(cloud.expand)) {
				annex.value = cloud.expand;
				try {
					ImJsonParser.ImPictureOrFile file = new Gson().fromJson(cloud.expand, ImJsonParser.ImPictureOrFile.class);
					if (file != null) {
						annex.totle = file.getSize();
					}
				} catch (Exception e) {
					// 属性不全时大小未知
				}
			}
			// 文件详情显示的大小
			annex.size = Formatter.formatFileSize(MoaApplication.getInstance(), annex.totle);
			return annex;
		}
	}
}
