/*
 * Carries the settings for the cloud-disk picker screen: titles, which entry types are listed and
 * which can be picked, selection count limits, bottom-bar text, icon and mode, the excluded ids
 * and the current directory. A caller fills it through Builder, whose build() derives the
 * single-select flag and defaults the root title. The object then travels between components as a
 * Parcelable. ChooseListener is the Serializable action that receives the picked entries together
 * with this configuration.
 */
package com.garsadex.pocket.cloud.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;

import java.io.Serializable;
import java.util.List;

/**
 * 云盘选择界面（CloudCheckListActivity）的参数：标题、可选类型、列出的类型、数量、底部按钮等。
 * 用 Builder 构造，经 Intent 的 "configure" 传入；选择结果交给 "action" 中的 ChooseListener。
 */
public class CloudChooseConfigure implements Parcelable {

	/** 根目录时标题栏的文字 */
	public String rootTitle;
	/** 列表上方的提示 */
	public String title;
	/** 可以选的类型 */
	public Cloud.CloudType typeFilter = Cloud.CloudType.ALL;
	/** 列出的类型 */
	public Cloud.CloudType loadType = Cloud.CloudType.ALL;
	/**
	 * Upper limit on picked entries; build() reads it to set singleSelect, so a value of exactly 1
	 * makes the picker single-select.
	 */
	public int maxCount;
	public int minCount;
	/** 1 表示单选 */
	public int singleSelect;
	/** 底部栏的显示方式，8（View.GONE）为不显示 */
	public int bottomMode;
	public String bottomText;
	public int iconRes;
	/** 条目勾选框的强制可见性，-1 为不强制 */
	public int forceVisibility = -1;
	/** 打开时自动进入：4 公司文件，5 个人文件 */
	public int pickType;
	/** 不能作为目标的目录（当前所在目录） */
	public long disabledId;
	/** 不列出的条目 */
	public long[] excludeIds;
	/** 1 表示显示确认栏（图标、提示、按钮） */
	public int layoutType;
	/** 加载方式（调用方的来源） */
	public int loadMode;
	public int requestCode;
	public boolean checkPermission;

	public CloudChooseConfigure() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a field added to one side must
	 * be added at the same position on the other, or every later value is read shifted.
	 */
	protected CloudChooseConfigure(Parcel in) {
		rootTitle = in.readString();
		title = in.readString();
		// The enums travel as Serializable objects, so a null filter or load type written here
		// comes back as null.
		typeFilter = (Cloud.CloudType) in.readSerializable();
		loadType = (Cloud.CloudType) in.readSerializable();
		maxCount = in.readInt();
		minCount = in.readInt();
		singleSelect = in.readInt();
		bottomMode = in.readInt();
		bottomText = in.readString();
		iconRes = in.readInt();
		forceVisibility = in.readInt();
		pickType = in.readInt();
		disabledId = in.readLong();
		// A null excludeIds is written as an absent array and read back as null, not as an empty
		// array.
		excludeIds = in.createLongArray();
		layoutType = in.readInt();
		loadMode = in.readInt();
		requestCode = in.readInt();
		// The boolean is carried as an int, 1 for true and 0 for false.
		checkPermission = in.readInt() != 0;
	}

	/**
	 * Field order here is the wire format that the Parcel constructor mirrors.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rootTitle);
		dest.writeString(title);
		dest.writeSerializable(typeFilter);
		dest.writeSerializable(loadType);
		dest.writeInt(maxCount);
		dest.writeInt(minCount);
		dest.writeInt(singleSelect);
		dest.writeInt(bottomMode);
		dest.writeString(bottomText);
		dest.writeInt(iconRes);
		dest.writeInt(forceVisibility);
		dest.writeInt(pickType);
		dest.writeLong(disabledId);
		dest.writeLongArray(excludeIds);
		dest.writeInt(layoutType);
		dest.writeInt(loadMode);
		dest.writeInt(requestCode);
		dest.writeInt(checkPermission ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild the object on the receiving side.
	 */
	public static final Creator<CloudChooseConfigure> CREATOR = new Creator<CloudChooseConfigure>() {
		@Override
		public CloudChooseConfigure createFromParcel(Parcel in) {
			return new CloudChooseConfigure(in);
		}

		@Override
		public CloudChooseConfigure[] newArray(int size) {
			return new CloudChooseConfigure[size];
		}
	};

	/**
	 * 选择完成后的动作；随 Intent 传递，子类须可序列化
	 */
	public static abstract class ChooseListener implements Serializable {
		/**
		 * Called with the picker activity, this configuration and the picked rows; implementations
		 * travel inside an Intent, so their captured state must be serializable.
		 */
		public abstract void onChoose(BaseFragmentActivity activity, CloudChooseConfigure configure, List<CloudLineVo> list);
	}

	public static class Builder {
		private final Context context;
		/**
		 * Every setter changes this one instance and build() returns it, so two build() calls
		 * return the same object, and a later setter call also changes an object that was already
		 * built.
		 */
		private final CloudChooseConfigure configure = new CloudChooseConfigure();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int res) {
			// setTitle fills rootTitle, the title-bar text, while setHint fills title, the prompt
			// shown above the list.
			configure.rootTitle = context.getString(res);
			return this;
		}

		public Builder setHint(int res) {
			configure.title = context.getString(res);
			return this;
		}

		public Builder setSelectableType(Cloud.CloudType type) {
			configure.typeFilter = type;
			return this;
		}

		public Builder setDisplayType(Cloud.CloudType type) {
			configure.loadType = type;
			return this;
		}

		public Builder setMaxSelectCount(int count) {
			configure.maxCount = count;
			return this;
		}

		public Builder setMinSelectCount(int count) {
			configure.minCount = count;
			return this;
		}

		public Builder setShowConfirm(boolean show) {
			// Stores the confirm-bar flag as 1 for shown and 0 for hidden.
			configure.layoutType = show ? 1 : 0;
			return this;
		}

		public Builder setFileChooseMode(int mode) {
			configure.bottomMode = mode;
			return this;
		}

		public Builder setDirChooseMode(int visibility) {
			// The value goes to forceVisibility; the default of -1 means the checkbox visibility
			// is not forced.
			configure.forceVisibility = visibility;
			return this;
		}

		public Builder setConfirmText(int res) {
			configure.bottomText = context.getString(res);
			return this;
		}

		public Builder setConfirmText(String text) {
			configure.bottomText = text;
			return this;
		}

		public Builder setConfirmIcon(int res) {
			configure.iconRes = res;
			return this;
		}

		public Builder setShieldIds(List<Long> ids) {
			// A null list clears the exclusions. A null element becomes 0, so [5, null, 7] gives
			// {5, 0, 7}.
			if (ids == null) {
				configure.excludeIds = null;
			} else {
				configure.excludeIds = new long[ids.size()];
				for (int i = 0; i < ids.size(); i++) {
					configure.excludeIds[i] = ids.get(i) == null ? 0 : ids.get(i);
				}
			}
			return this;
		}

		public Builder setRootMode(int pickType) {
			configure.pickType = pickType;
			return this;
		}

		public Builder setCurrentDir(long dirId) {
			configure.disabledId = dirId;
			return this;
		}

		public Builder setSourceType(int loadMode) {
			configure.loadMode = loadMode;
			return this;
		}

		public Builder setRequestCode(int requestCode) {
			configure.requestCode = requestCode;
			return this;
		}

		public CloudChooseConfigure build() {
			// Derived rather than set directly: maxCount 1 gives singleSelect 1, and maxCount 0 or
			// 3 gives 0.
			configure.singleSelect = configure.maxCount == 1 ? 1 : 0;
			// A missing title becomes an empty string, so the title bar gets an empty string
			// rather than null.
			if (configure.rootTitle == null) {
				configure.rootTitle = "";
			}
			return configure;
		}
	}
}
