/*
 * Registers the datasource beans, but only when com.lc.db.mybatis.enabled is "true" or is not set.
 * XmlDataSource supplies the definitions, and DruidDataSourceExt is pointed at it by bean name.
 * DynamicDataSource starts with that Druid bean as its default target and no other targets.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.impl.XmlDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceDefExt;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceExt;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 实现注册所有的数据源。
 *
 */
@Configuration
@ConditionalOnProperty(
		prefix="com.lc.db.mybatis",
		name = "enabled",
		havingValue = "true"
		,matchIfMissing = true
)
public class DataSourceConfigure {
	
	/**
	 * Each bean waits for the "appUtil" bean, because XmlDataSource reads properties and looks up
	 * beans through AppUtil's static methods.
	 */
	@Bean
	@DependsOn("appUtil")
	public XmlDataSource xmlDataSource(){
		return new XmlDataSource();
	}
	
	@Bean
	@DependsOn("appUtil")
	public DruidDataSourceDefExt dataSourceDef(){
		return new DruidDataSourceDefExt();
	}
	
	@Bean
	@DependsOn("appUtil")
	public DruidDataSourceExt dataSource_config(){
		DruidDataSourceExt druidDataSourceExt = new DruidDataSourceExt();
		// The string is the bean name Spring derives from the xmlDataSource() method above, so
		// renaming that method breaks this link.
		druidDataSourceExt.setDatasouce("xmlDataSource");
		return druidDataSourceExt;
	}
	
	@Bean
	@DependsOn("appUtil")
	public DynamicDataSource dataSource(DruidDataSourceExt dataSource_config){
		DynamicDataSource dynamicDataSource = new DynamicDataSource();
		dynamicDataSource.setDefaultTargetDataSource(dataSource_config);
		dynamicDataSource.setTargetDataSources(new HashMap<>());
		return dynamicDataSource;
	}
	
}
