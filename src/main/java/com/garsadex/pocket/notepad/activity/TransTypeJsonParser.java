/*
 * Plain field holders that Gson maps to and from attachment JSON for text, picture and location
 * content. The picture type can also be built from a compression result and prints itself as JSON.
 */
package com.garsadex.pocket.notepad.activity;

import com.garsadex.pocket.utils.BitmapUtils;
import com.google.gson.Gson;

/**
 * 附件内容(typeinfo 为 "text"、"picture"、"location")的 JSON 实体
 */
public class TransTypeJsonParser {

	/** 文本: {"text":"..."} */
	public static class TransTypeText {
		public String text;

		public String getText() {
			return text;
		}
	}

	/** 图片: {"fileKey":"...","size":..,"width":..,"height":..,"flag":..} */
	public static class TransTypePicture {
		public String fileKey;
		public long size;
		public int width;
		public int height;
		/** 1 为原图, 0 为压缩图 */
		public int flag;

		/**
		 * flag stays 0, marking a compressed image. width and height stay 0 when the result
		 * carries no image size.
		 */
		public static TransTypePicture fromCompResult(BitmapUtils.CompResult result) {
			TransTypePicture picture = new TransTypePicture();
			picture.fileKey = result.fileKey;
			picture.size = result.fileSize;
			if (result.imageSize != null) {
				picture.width = result.imageSize.width;
				picture.height = result.imageSize.height;
			}
			return picture;
		}

		public String getFileKey() {
			return fileKey;
		}

		public void setFileKey(String fileKey) {
			this.fileKey = fileKey;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		@Override
		public String toString() {
			// Serializes the public fields with Gson, so toString gives the JSON layout described
			// above.
			return new Gson().toJson(this);
		}
	}

	/** 位置: 经纬度为字符串, address 可能为空或 "null" */
	public static class TransTypeLocation {
		public String longitude;
		public String latitude;
		public String address;

		public String getLongitude() {
			return longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getAddress() {
			return address;
		}
	}
}
