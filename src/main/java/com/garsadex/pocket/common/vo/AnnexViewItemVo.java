/*
 * Holds one attachment shown in a download list and carries it between components as a Parcelable.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them, and
 * status travels as its ordinal. updateStatus looks in the download folder to mark a finished
 * file, or to reset a SUCCESS whose file has gone.
 */
package com.garsadex.pocket.common.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.constants.StoragePaths;

import java.io.File;

/**
 * 附件（文件）详情界面显示的一项：名字、文件 hash、附件内容（JSON），以及下载状态与进度。
 */
public class AnnexViewItemVo implements Parcelable {

	public enum Status {
		/** 未下载 */
		DEFAULT,
		/** 已排队，等待开始 */
		ACTIVE,
		DOWNLOADING,
		SUCCESS,
		FAIL,
		/** 下载已暂停 */
		PAUSE
	}

	public String name;
	public String hashCode;
	/** 附件内容（ImPictureOrFile 的 JSON） */
	public String value;
	/** 显示用的大小文字 */
	public String size;
	/** 总字节数与已下载字节数 */
	public long totle;
	public long current;
	/** 下载进度 0-100 */
	public int progress;
	public Status status = Status.DEFAULT;

	public AnnexViewItemVo() {
	}

	protected AnnexViewItemVo(Parcel in) {
		name = in.readString();
		hashCode = in.readString();
		value = in.readString();
		size = in.readString();
		totle = in.readLong();
		current = in.readLong();
		progress = in.readInt();
		// A status written as -1 (null) comes back as DEFAULT; every other value is an index into
		// Status.values(), so changing the order of the constants changes how stored parcels
		// decode.
		int s = in.readInt();
		status = s < 0 ? Status.DEFAULT : Status.values()[s];
	}

	/**
	 * 按本地是否已有下载好的文件（下载目录里 hash_名字）更新状态：有则 SUCCESS，
	 * 原为 SUCCESS 而文件已不在时回到 DEFAULT。下载中的状态不变。
	 */
	public void updateStatus() {
		// With a null name the file looked for is hash_file.
		File file = new File(StoragePaths.ATTACHMENT_DIR, hashCode + "_" + (name == null ? "file" : name));
		// When totle <= 0 the size is unknown and any existing file counts as complete; otherwise
		// a file of 400 bytes with totle 1000 counts as partial.
		if (file.isFile() && (totle <= 0 || file.length() >= totle)) {
			status = Status.SUCCESS;
			progress = 100;
		} else if (status == Status.SUCCESS) {
			status = Status.DEFAULT;
			progress = 0;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(hashCode);
		dest.writeString(value);
		dest.writeString(size);
		dest.writeLong(totle);
		dest.writeLong(current);
		dest.writeInt(progress);
		dest.writeInt(status == null ? -1 : status.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AnnexViewItemVo> CREATOR = new Creator<AnnexViewItemVo>() {
		@Override
		public AnnexViewItemVo createFromParcel(Parcel in) {
			return new AnnexViewItemVo(in);
		}

		@Override
		public AnnexViewItemVo[] newArray(int size) {
			return new AnnexViewItemVo[size];
		}
	};
}
