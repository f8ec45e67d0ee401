/*
 * Contract for looking up data source definitions by alias or database type, searching them with a
 * filter, reloading them, and selecting one by alias for later connections.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.List;

/**
 * 数据源定义接口
 */
public interface IDataSource {

	DataSourceVo getDefaultDataSourceVo();

	DataSourceVo getDataSourceVo(String alias);

	List<DataSourceVo> getAllDataSourceVo();

	List<DataSourceVo> findDataSourceVos(String dbType);

	void reload();

	String getDbType(String alias);

	void setDataSource(String alias);

	List<DataSourceVo> findDataSources(QueryFilter queryFilter);
}
