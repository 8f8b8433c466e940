package com.garsadex.pocket.common.vo;

/**
 * JSON 接口里的一个附件（字段与 PB_Attachment 相同）：typeinfo 为类型文字（如 "picture"、"file"），
 * value 为内容（多为文件的 JSON）。
 */
public class JSON_Attachment {
	public Long id;
	public String name;
	public Integer type;
	public String typeinfo;
	public String value;
	public Long size;
}
