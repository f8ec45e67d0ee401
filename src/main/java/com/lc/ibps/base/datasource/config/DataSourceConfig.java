/*
 * Bound by Spring Boot from properties under com.lc.db.datasources: an enabled flag and a list of
 * nodes whose fields reuse the data source definition class. When nothing is configured, enabled
 * is false and node is null.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置文件中覆盖 XML 数据源定义的节点：com.lc.db.datasources.node[i].*
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources")
public class DataSourceConfig {

	private boolean enabled;

	private List<Node> node;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<Node> getNode() {
		return node;
	}

	public void setNode(List<Node> node) {
		this.node = node;
	}

	/**
	 * 一个覆盖节点，取 DataSourceVo 的 dbType、driver、driverUrl、user、password
	 */
	public static class Node extends DataSourceVo {
	}
}
