/*
 * Returns the first row of an ORMLite query, or null when nothing matches.
 */
package com.garsadex.pocket.common;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/**
 * 查询的便捷方法。
 */
public class DatabaseQuery {

	/**
	 * 第一条结果，没有时为 null。
	 */
	public static <T> T queryForFirst(QueryBuilder<T, ?> builder) throws SQLException {
		return builder.queryForFirst();
	}
}
