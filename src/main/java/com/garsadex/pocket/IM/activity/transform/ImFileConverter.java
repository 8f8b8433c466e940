/*
 * Converts TransTypePicture entries into ImPictureOrFile by copying fileKey, size, width, height
 * and flag. It does this either for one picture or for every picture in a PhotoPocket, in order.
 */
package com.garsadex.pocket.IM.activity.transform;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;
import com.garsadex.pocket.photo.PhotoPocket;

import java.util.ArrayList;
import java.util.List;

/**
 * 把待发送/已上传的图片(TransTypePicture)转成消息与附件里使用的 ImPictureOrFile(PhotoPocket.add 的反向)
 */
public class ImFileConverter {

	public static ImJsonParser.ImPictureOrFile toPictureOrFile(TransTypeJsonParser.TransTypePicture picture) {
		ImJsonParser.ImPictureOrFile file = new ImJsonParser.ImPictureOrFile();
		// A null picture yields an empty ImPictureOrFile rather than null.
		if (picture != null) {
			file.fileKey = picture.fileKey;
			file.size = picture.size;
			file.width = picture.width;
			file.height = picture.height;
			file.flag = picture.flag;
		}
		return file;
	}

	/** 图片袋中的全部图片, 按原顺序; 图片袋为 null 时为空列表 */
	public static List<ImJsonParser.ImPictureOrFile> toPictureOrFiles(PhotoPocket pocket) {
		List<ImJsonParser.ImPictureOrFile> files = new ArrayList<ImJsonParser.ImPictureOrFile>();
		// A null pocket gives an empty list; the pocket's pictures list itself is read without a
		// null check.
		if (pocket != null) {
			for (TransTypeJsonParser.TransTypePicture picture : pocket.pictures) {
				files.add(toPictureOrFile(picture));
			}
		}
		return files;
	}
}
