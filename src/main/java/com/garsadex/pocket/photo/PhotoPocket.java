/*
 * Holds an ordered list of selected picture records and lets it survive Java serialization by
 * writing each picture as a Gson JSON string. Pictures are added directly or converted from an IM
 * picture-or-file record. remove ignores out-of-range indexes, and addAll appends another pocket's
 * entries.
 */
package com.garsadex.pocket.photo;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表单里已选好的图片（拍照或从相册选的，已压缩到本地），按加入的顺序排列。
 * 可序列化，界面回收后能取回（图片以 JSON 存）。
 */
public class PhotoPocket implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default serialization skips it. writeObject and readObject handle it instead.
	 */
	public transient List<TransTypeJsonParser.TransTypePicture> pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>();

	public int size() {
		return pictures.size();
	}

	public void add(TransTypeJsonParser.TransTypePicture picture) {
		pictures.add(picture);
	}

	public void add(ImJsonParser.ImPictureOrFile file) {
		// Copies only fileKey, size, width, height and flag. Other picture fields keep their
		// defaults.
		TransTypeJsonParser.TransTypePicture picture = new TransTypeJsonParser.TransTypePicture();
		picture.fileKey = file.fileKey;
		picture.size = file.size;
		picture.width = file.width;
		picture.height = file.height;
		picture.flag = file.flag;
		pictures.add(picture);
	}

	public void addAll(PhotoPocket other) {
		if (other != null) {
			// Adds the same picture objects, so both pockets then share them.
			pictures.addAll(other.pictures);
		}
	}

	public void remove(int index) {
		if (index >= 0 && index < pictures.size()) {
			pictures.remove(index);
		}
	}

	public void clear() {
		pictures.clear();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Gson gson = new Gson();
		// Writes the count first, then one writeUTF string per picture, and readObject reads them
		// back in that order. Each JSON string must fit writeUTF's 65535-byte encoded limit.
		out.writeInt(pictures.size());
		for (TransTypeJsonParser.TransTypePicture p : pictures) {
			out.writeUTF(gson.toJson(p));
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Gson gson = new Gson();
		int n = in.readInt();
		// Must assign the list here, because field initializers do not run when a Serializable
		// object is deserialized. Without this, pictures would be null.
		pictures = new ArrayList<TransTypeJsonParser.TransTypePicture>(n);
		for (int i = 0; i < n; i++) {
			pictures.add(gson.fromJson(in.readUTF(), TransTypeJsonParser.TransTypePicture.class));
		}
	}
}
