/*
 * ORMLite entity for table t_personal_configure. On top of BaseModel's generated id, it adds an
 * indexed module column stored as the enum constant's name, an option string, a long-string JSON
 * column and an integer version.
 */
package com.garsadex.pocket.common.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一条个人配置：所属模块、可选的细分项（option）和配置内容（JSON）。
 */
@DatabaseTable(tableName = "t_personal_configure")
public class PersonalConfigure extends BaseModel {

	@DatabaseField(columnName = "configure_module", dataType = DataType.ENUM_STRING, index = true)
	public ConfigureModule configureModule;

	@DatabaseField(columnName = "configure_option")
	public String configureOption;

	@DatabaseField(columnName = "configure_json", dataType = DataType.LONG_STRING)
	public String configureJson;

	@DatabaseField(columnName = "version")
	public int version;
}
