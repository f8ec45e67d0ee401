/*
 * Builds a DruidDataSourceExt for one definition, reading only its alias, and initialises it
 * before returning.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

/**
 * 按数据源定义创建 Druid 连接池，设置方式与默认数据源相同
 */
public class DruidDataSourceDefExt implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		DruidDataSourceExt druidDataSourceExt = new DruidDataSourceExt();
		druidDataSourceExt.setDatasouce("xmlDataSource");
		druidDataSourceExt.setDsalias(dataSourceVo.getAlias());
		try {
			druidDataSourceExt.afterPropertiesSet();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return druidDataSourceExt;
	}
}
