/*
 * Completes connection validation queries for each database type.
 */
package com.lc.ibps.base.datasource.constants;

/**
 * 数据库常量
 */
public class DbConstant {

	private DbConstant() {
	}

	/**
	 * 连接校验语句：oracle、达梦需要 FROM DUAL，db2 需要 FROM SYSIBM.SYSDUMMY1
	 */
	public static String getValidationQuerySQL(String dbType, String query) {
		// Case is ignored, but spaces are needed on both sides: for oracle, "SELECT 1" gives
		// "SELECT 1 FROM DUAL", while "select 1 from dual" comes back unchanged.
		if (query.toUpperCase().contains(" FROM ")) {
			return query;
		}
		if ("oracle".equals(dbType) || "dm".equals(dbType)) {
			return query + " FROM DUAL";
		}
		if ("db2".equals(dbType)) {
			return query + " FROM SYSIBM.SYSDUMMY1";
		}
		return query;
	}
}
