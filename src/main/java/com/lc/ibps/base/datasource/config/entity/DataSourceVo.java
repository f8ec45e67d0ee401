/*
 * Plain data holder describing one data source: its identity, connection settings, status flags
 * and pool properties. It is passed to IDataSourceDefService.createDataSource, and
 * DataSourceConfig.Node extends it.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据源定义，XML 中为 &lt;dataSource&gt;，元素名即字段名
 */
public class DataSourceVo {

	/**
	 * DruidDataSourceDefExt passes this value on as the pool alias.
	 */
	private String alias;

	private String name;

	private String dbType;

	private String driver;

	private String driverUrl;

	private String user;

	private String password;

	private String params;

	// actived：启用
	private String status;

	private boolean isDefault;

	private boolean auth;

	private boolean leader;

	private boolean follower;

	// Druid 连接池属性，如 validationQuery、maxActive
	private Map<String, String> variables = new LinkedHashMap<>();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isActived() {
		// The match is exact and case-sensitive, so a null status or "Actived" counts as inactive.
		return "actived".equals(status);
	}

	/**
	 * getIsDefault and isDefault return the same flag; getIsDefault gives property tools a getter
	 * that pairs with setIsDefault.
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(boolean leader) {
		this.leader = leader;
	}

	public boolean isFollower() {
		return follower;
	}

	public void setFollower(boolean follower) {
		this.follower = follower;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * Replaces the map itself, so a null argument leaves getVariables returning null.
	 */
	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}
}
