/*
 * Spring routing data source whose lookup key is the alias DbContextHolder returns for each
 * connection request.
 */
package com.lc.ibps.base.datasource.dynamic;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程的数据源别名路由，未设置或未注册的别名使用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	@Override
	protected Object determineCurrentLookupKey() {
		return DbContextHolder.getDataSource();
	}
}
