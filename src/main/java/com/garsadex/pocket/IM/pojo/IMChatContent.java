/*
 * One item of a message's content. The class is Serializable because IMBaseChatMessage stores the
 * whole list with Java serialization in a single blob column. The fields cover every content kind,
 * and which ones are filled depends on contentType.
 */
package com.garsadex.pocket.IM.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 一条聊天消息中的一项内容（文本、图片、语音、位置、系统消息...）。
 * 随消息一起序列化保存在消息表的chatContentBlob列中。
 */
public class IMChatContent implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier blobs readable after compatible field changes; a
	 * different value would make old blobs fail to decode, leaving contents unrestored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 群系统消息的种类
	 */
	public enum SystemMsgKind {
		ADD_GROUP_MEMBERS, DEL_GROUP_MEMBERS, CHANGE_GROUP_OWNER, DESTROY_GROUP, IM_GROUPT_TO_GROUP
	}

	/**
	 * 用户评论内容（原始字节）
	 */
	public static class UserContent implements Serializable {
		private static final long serialVersionUID = 1L;
		private byte[] data;

		public void setData(byte[] data) {
			this.data = data;
		}

		public byte[] getData() {
			return data;
		}
	}

	public IMContentType contentType;
	public String text;
	/** "经度,纬度,地址" */
	public String location;
	public String systemContent;
	public SystemMsgKind systemMsgType;
	public List<Long> pids;
	public List<String> names;
	public String newName;
	public long contentId;
	public long contentSize;
	public String attachHashCode;
	public String thumbPicturePath;
	public String originalPicturePath;
	public byte[] thumbPictureBytes;
	public byte[] originalPictureBytes;
	/** 语音文件路径 */
	public String voice;
	public byte[] voiceBytes;
	public long voiceTime;
	public byte[] videoBytes;
	public UserContent contentUser;
	/** 上传进度，只在内存中使用 */
	public transient int progress;
}
