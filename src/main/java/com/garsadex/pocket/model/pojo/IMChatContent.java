/*
 * Serializable legacy chat content with the same fields as the newer IMChatContent; the converter
 * copies each field across one to one.
 */
package com.garsadex.pocket.model.pojo;

import com.garsadex.pocket.IM.pojo.IMContentType;

import java.io.Serializable;

/**
 * 旧版本保存的聊天内容（消息的 chatContentBlob 中可能仍是这种格式），读出后转换为
 * {@link com.garsadex.pocket.IM.pojo.IMChatContent}
 */
public class IMChatContent implements Serializable {

	/**
	 * Changing this value makes Java deserialization of previously written objects fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	public IMContentType contentType;
	public String text;
	public String location;
	public long contentId;
	public long contentSize;
	public String attachHashCode;
	public String thumbPicturePath;
	public String originalPicturePath;
	public String voice;
	public long voiceTime;

	/**
	 * 旧格式转为新格式；null 得 null
	 */
	public com.garsadex.pocket.IM.pojo.IMChatContent model_IMChatContentTo_im_ImChatContent(IMChatContent old) {
		if (old == null) {
			return null;
		}
		com.garsadex.pocket.IM.pojo.IMChatContent content = new com.garsadex.pocket.IM.pojo.IMChatContent();
		// Each field is assigned as is; a field added to either class has to be copied here by
		// hand.
		content.contentType = old.contentType;
		content.text = old.text;
		content.location = old.location;
		content.contentId = old.contentId;
		content.contentSize = old.contentSize;
		content.attachHashCode = old.attachHashCode;
		content.thumbPicturePath = old.thumbPicturePath;
		content.originalPicturePath = old.originalPicturePath;
		content.voice = old.voice;
		content.voiceTime = old.voiceTime;
		return content;
	}
}
