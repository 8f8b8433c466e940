/*
 * Holds one saved web page of the web app store settings as a Parcelable value. The nested
 * IdConvertor hands out local ids and turns App records into these entries. fromApps copies each
 * App's id, name, web address and attachment into a new entry and gives it a fresh id from
 * generateId, whose counter is shared by the whole process. writeToParcel and the Parcel
 * constructor must keep the same field order: voId, serverId, name, url, icon.
 */
package com.garsadex.pocket.store.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.common.pojo.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 网页应用商店设置里的一项（收藏的网页）：voId 为本地标识，serverId 为服务端的应用 id（新加的为 0）。
 * 字段的 index 与 WebAppStoreNewOrEditActivity 的表单项对应。
 */
public class WebAppStoreItemVo implements Parcelable {

	@EntityField(index = 1)
	public long voId;

	@EntityField(index = 2)
	public long serverId;

	@EntityField(index = 3)
	public String name;

	@EntityField(index = 4)
	public String url;

	@EntityField(index = 5)
	public Attachment icon;

	public WebAppStoreItemVo() {
	}

	/**
	 * 本地标识的生成与应用的转换
	 */
	public static class IdConvertor {
		/**
		 * Last id handed out, shared by every caller in the process; it starts at zero, so the
		 * first id is simply the current time.
		 */
		private static final AtomicLong lastId = new AtomicLong();

		/** 本进程内不重复的本地标识（按时间递增） */
		public static long generateId() {
			// Compare-and-set loop: read the last id, take the larger of last plus one and the
			// clock, and retry if another thread changed the counter in between. For example, two
			// calls within the same millisecond 1000 give 1000 and then 1001, so ids keep rising
			// even when the clock stalls or steps back.
			while (true) {
				long last = lastId.get();
				long next = Math.max(last + 1, System.currentTimeMillis());
				if (lastId.compareAndSet(last, next)) {
					return next;
				}
			}
		}

		/**
		 * A null list yields an empty list, never null.
		 */
		public static List<WebAppStoreItemVo> fromApps(List<App> apps) {
			List<WebAppStoreItemVo> vos = new ArrayList<WebAppStoreItemVo>();
			if (apps != null) {
				for (App app : apps) {
					WebAppStoreItemVo vo = new WebAppStoreItemVo();
					vo.voId = generateId();
					vo.serverId = app.appID;
					vo.name = app.appName;
					// A null webAppInfo leaves url null instead of failing.
					vo.url = app.webAppInfo == null ? null : app.webAppInfo.url;
					vo.icon = app.attachment;
					vos.add(vo);
				}
			}
			return vos;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(voId);
		dest.writeLong(serverId);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeParcelable(icon, flags);
	}

	protected WebAppStoreItemVo(Parcel in) {
		voId = in.readLong();
		serverId = in.readLong();
		name = in.readString();
		url = in.readString();
		icon = in.readParcelable(Attachment.class.getClassLoader());
	}

	public static final Creator<WebAppStoreItemVo> CREATOR = new Creator<WebAppStoreItemVo>() {
		@Override
		public WebAppStoreItemVo createFromParcel(Parcel in) {
			return new WebAppStoreItemVo(in);
		}

		@Override
		public WebAppStoreItemVo[] newArray(int size) {
			return new WebAppStoreItemVo[size];
		}
	};

	@Override
	public String toString() {
		return "WebAppStoreItemVo{voId=" + voId + ", serverId=" + serverId + ", name='" + name + "', url='" + url + "'}";
	}
}
