/*
 * Parcelable paging request carried in a loader's Bundle. writeToParcel and the Parcel constructor
 * must keep the same field order: data, startId, count, start, refresh, fromCache.
 */
package com.garsadex.pocket.common.loader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分页加载的参数：从第 start 条（0 为第一页）、以 startId 为游标取 count 条；refresh 表示下拉刷新，fromCache 表示读本地缓存。
 */
public class LoaderRequest<T> implements Parcelable {
	public T data;
	public long startId;
	public int count;
	public int start;
	public boolean refresh;
	public boolean fromCache;

	public LoaderRequest() {
	}

	@SuppressWarnings("unchecked")
	protected LoaderRequest(Parcel in) {
		// readValue needs a class loader that can resolve the type of data, and writeValue handles
		// only the types Parcel supports.
		data = (T) in.readValue(LoaderRequest.class.getClassLoader());
		startId = in.readLong();
		count = in.readInt();
		start = in.readInt();
		// Booleans are written as 1 or 0 and read back as true when nonzero.
		refresh = in.readInt() != 0;
		fromCache = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(data);
		dest.writeLong(startId);
		dest.writeInt(count);
		dest.writeInt(start);
		dest.writeInt(refresh ? 1 : 0);
		dest.writeInt(fromCache ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "LoaderRequest{startId=" + startId + ", count=" + count + ", start=" + start + ", refresh=" + refresh
				+ ", fromCache=" + fromCache + ", data=" + data + "}";
	}

	/**
	 * A raw Creator, so unparcelled requests come back with data of an unchecked type.
	 */
	public static final Creator<LoaderRequest> CREATOR = new Creator<LoaderRequest>() {
		@Override
		public LoaderRequest createFromParcel(Parcel in) {
			return new LoaderRequest(in);
		}

		@Override
		public LoaderRequest[] newArray(int size) {
			return new LoaderRequest[size];
		}
	};
}
