/*
 * Walks a mixed list of view objects in place and strips pictures that have no file key. Only
 * MomentLineVo and ReplyLineVo entries are changed; other types are left untouched.
 */
package com.garsadex.pocket.common.vo;

import android.text.TextUtils;

import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.reply.vo.ReplyLineVo;

import java.util.Iterator;
import java.util.List;

/**
 * 显示前检查列表项的图片附件：去掉没有文件 key（无法加载）的图片。
 */
public class AttachmentVoHelper {

	public static void checkAttachments(List<?> vos) {
		if (vos == null) {
			return;
		}
		for (Object vo : vos) {
			if (vo instanceof MomentLineVo) {
				MomentLineVo moment = (MomentLineVo) vo;
				if (moment.pictures != null) {
					// Entries are removed through the iterator so the list can shrink while it is
					// walked.
					for (Iterator<ImJsonParser.ImPictureOrFile> it = moment.pictures.iterator(); it.hasNext();) {
						ImJsonParser.ImPictureOrFile p = it.next();
						if (p == null || TextUtils.isEmpty(p.fileKey)) {
							it.remove();
						}
					}
					// A moment whose pictures were all removed gets null, so later code sees no
					// picture list at all rather than an empty one.
					if (moment.pictures.isEmpty()) {
						moment.pictures = null;
					}
				}
			} else if (vo instanceof ReplyLineVo) {
				ReplyLineVo reply = (ReplyLineVo) vo;
				if (reply.pics != null) {
					for (Iterator<Attachment> it = reply.pics.iterator(); it.hasNext();) {
						Attachment a = it.next();
						// Reply pictures hold raw bytes, which are turned into text with the
						// platform charset and parsed as picture JSON; a null entry or null bytes
						// count as a picture that cannot be loaded.
						ImJsonParser.ImPictureOrFile p = a == null || a.attachValue == null ? null
								: ImJsonParser.ImPictureOrFile.parse(new String(a.attachValue));
						if (p == null || TextUtils.isEmpty(p.fileKey)) {
							it.remove();
						}
					}
				}
			}
		}
	}
}
