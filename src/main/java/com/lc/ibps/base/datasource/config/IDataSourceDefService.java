/*
 * Turns a data source definition into a usable DataSource; each implementation decides which pool
 * backs it.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

/**
 * 按数据源定义创建数据源
 */
public interface IDataSourceDefService {

	DataSource createDataSource(DataSourceVo dataSourceVo);
}
