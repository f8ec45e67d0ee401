/*
 * Converts between the dataSources XML format and DataSourceVo lists with XStream. The root list
 * is aliased to dataSources, each entry to dataSource, and map properties are handled by
 * MapPropertyConverter. Parsing checks every default entry and terminates the JVM on an invalid
 * combination. It then overlays connection settings by position, taken from either an environment
 * property list or DataSourceConfig nodes. removeSensitiveAttibutes clears connection details in
 * place.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.xstream.MapPropertyConverter;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.DefaultMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class DataSourceXmlUtil {
	/**
	 * Prepended by toXml because XStream's toXML output has no XML declaration.
	 */
	private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private final static Logger LOGGER = LoggerFactory.getLogger(DataSourceXmlUtil.class);

	private DataSourceXmlUtil() {
	}

	public static String toXml(List<DataSourceVo> dataSourceVos) {
		XStream xStream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);
		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));

		String xml = xStream.toXML(dataSourceVos);
		return TOP + xml;
	}

	@SuppressWarnings("unchecked")
	public static List<DataSourceVo> toVos(String xml, String property) {
		// PureJavaReflectionProvider builds each DataSourceVo through its constructor, so field
		// initialisers apply to elements missing from the XML.
		XStream xStream = new XStream(new PureJavaReflectionProvider());
		// Security setup limits what fromXML will instantiate to XStream's default permitted types
		// plus DataSourceVo.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);
		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));
		
		List<DataSourceVo> datasources = (List<DataSourceVo>) xStream.fromXML(xml);
		for(DataSourceVo vo : datasources) {
			// A default entry must be active and must not be auth; either violation logs the alias
			// and exits with status -1.
			if(vo.isDefault() && !vo.isActived()) {
				LOGGER.error("DataSource[{}] default=true and must status=actived", vo.getAlias());
				System.exit(-1);
			}
			if(vo.isDefault() && vo.isAuth()) {
				LOGGER.error("DataSource[{}] cannot set 'default=true and auth=true', must set 'default=true and auth=false' or 'default=false and auth=true'", vo.getAlias());
				System.exit(-1);
			}
		}
		
		// Overrides come from the environment list bound at the given property name, and only when
		// com.lc.db.datasources.enabled is true.
		boolean ymlDatasourceEnabled=AppUtil.getProperty("com.lc.db.datasources.enabled",Boolean.class,false);
		if(ymlDatasourceEnabled) {
			List<DataSourceVo> dataSourceVos = EnvUtil.getObjectProperties(EnvUtil.getBean(Environment.class), property, DataSourceVo.class);
			if(dataSourceVos != null) {
				
				// Matching is by position, not alias: with 3 XML entries and 2 overrides, the
				// first two are overlaid and the third keeps its XML values.
				int len = Math.min(dataSourceVos.size(), datasources.size());
				for(int i = 0; i < len; i++) {
					DataSourceVo vo = datasources.get(i);
					DataSourceVo vo0 = dataSourceVos.get(i);
					// Only non-blank override fields replace XML values; blank or missing ones
					// leave the XML value in place.
					if(StringUtil.isNotBlank(vo0.getDbType())) {
						vo.setDbType(vo0.getDbType());
					}
					if(StringUtil.isNotBlank(vo0.getDriver())) {
						vo.setDriver(vo0.getDriver());
					}
					if(StringUtil.isNotBlank(vo0.getDriverUrl())) {
						vo.setDriverUrl(vo0.getDriverUrl());
					}
					if(StringUtil.isNotBlank(vo0.getUser())) {
						vo.setUser(vo0.getUser());
					}
					if(StringUtil.isNotBlank(vo0.getPassword())) {
						vo.setPassword(vo0.getPassword());
					}
				}
				
			}
		}
		
		return datasources;
	}

	@SuppressWarnings("unchecked")
	public static List<DataSourceVo> toVos(String xml, DataSourceConfig dataSourceConfig) {
		XStream xStream = new XStream(new PureJavaReflectionProvider());
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);
		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));
		
		List<DataSourceVo> datasources = (List<DataSourceVo>) xStream.fromXML(xml);
		for(DataSourceVo vo : datasources) {
			if(vo.isDefault() && !vo.isActived()) {
				LOGGER.error("DataSource[{}] default=true and must status=actived", vo.getAlias());
				System.exit(-1);
			}
			if(vo.isDefault() && vo.isAuth()) {
				LOGGER.error("DataSource[{}] cannot set 'default=true and auth=true', must set 'default=true and auth=false' or 'default=false and auth=true'", vo.getAlias());
				System.exit(-1);
			}
		}
		
		// dataSourceConfig must be non-null; overrides apply only when it is enabled and has
		// nodes.
		if(dataSourceConfig.isEnabled()) {
			List<DataSourceConfig.Node> dataSourceVos = dataSourceConfig.getNode();
			if(dataSourceVos != null) {
				
				int len = Math.min(dataSourceVos.size(), datasources.size());
				for(int i = 0; i < len; i++) {
					DataSourceVo vo = datasources.get(i);
					DataSourceConfig.Node vo0 = dataSourceVos.get(i);
					if(StringUtil.isNotBlank(vo0.getDbType())) {
						vo.setDbType(vo0.getDbType());
					}
					if(StringUtil.isNotBlank(vo0.getDriver())) {
						vo.setDriver(vo0.getDriver());
					}
					if(StringUtil.isNotBlank(vo0.getDriverUrl())) {
						vo.setDriverUrl(vo0.getDriverUrl());
					}
					if(StringUtil.isNotBlank(vo0.getUser())) {
						vo.setUser(vo0.getUser());
					}
					if(StringUtil.isNotBlank(vo0.getPassword())) {
						vo.setPassword(vo0.getPassword());
					}
				}
				
			}
		}
		
		return datasources;
	}
	
	/**
	 * 移除敏感属性
	 * @param dataSourceVos
	 */
	public static void removeSensitiveAttibutes(List<DataSourceVo> dataSourceVos) {
		// A null list does nothing. Otherwise the passed DataSourceVo objects lose their URL,
		// params, user and password in place.
		dataSourceVos = Optional.ofNullable(dataSourceVos).orElse(new ArrayList<>());
		for(DataSourceVo dataSourceVo : dataSourceVos) {
			dataSourceVo.setDriverUrl(null);
			dataSourceVo.setParams(null);
			dataSourceVo.setUser(null);
			dataSourceVo.setPassword(null);
		}
	}
	
}
