/*
 * Adds pools to the routing data source bean at run time, and reports the default pool's bean name
 * and database type.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源工具
 */
public class DataSourceUtil {

	// 默认数据源的 bean 名
	private static final String DEFAULT_DATASOURCE = "dataSource_config";

	private static final String DYNAMIC_DATASOURCE = "dataSource";

	private DataSourceUtil() {
	}

	/**
	 * 把数据源加入动态数据源容器，replace 为 false 时保留已有的同名数据源
	 */
	@SuppressWarnings("unchecked")
	public static void addDataSource(String alias, DataSource dataSource, boolean replace)
			throws IllegalAccessException, NoSuchFieldException {
		DynamicDataSource dynamicDataSource = (DynamicDataSource) AppUtil.getBean(DYNAMIC_DATASOURCE);
		// The map has no public getter, so reflection reads the private field on the Spring
		// superclass; if that field is renamed, this throws NoSuchFieldException.
		Field field = AbstractRoutingDataSource.class.getDeclaredField("targetDataSources");
		field.setAccessible(true);
		Map<Object, Object> targetDataSources = (Map<Object, Object>) field.get(dynamicDataSource);
		if (!replace && targetDataSources.containsKey(alias)) {
			return;
		}
		targetDataSources.put(alias, dataSource);
		// Without this call, the new alias would sit in the map but could not be routed to.
		dynamicDataSource.afterPropertiesSet();
	}

	public static String getDefaultDsAlias() {
		return DEFAULT_DATASOURCE;
	}

	/**
	 * 默认数据源的数据库类型
	 */
	public static String getDefaultDbType() throws SQLException {
		DataSource dataSource = (DataSource) AppUtil.getBean(DEFAULT_DATASOURCE);
		// Opens a real connection only to read the JDBC URL, and closes it on return.
		try (Connection connection = dataSource.getConnection()) {
			return DbUtil.getDbTypeByUrl(connection.getMetaData().getURL());
		}
	}
}
