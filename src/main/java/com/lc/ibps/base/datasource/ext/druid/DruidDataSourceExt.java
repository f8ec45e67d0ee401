/*
 * A Druid connection pool that configures itself from the data source registry once Spring has
 * injected its two properties. afterPropertiesSet looks up the IDataSource bean named by datasouce
 * and takes the entry for dsalias, or the default entry when no alias is set. It copies driver,
 * URL, user and password into the pool, then applies each non-empty extra variable to this pool by
 * property name.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;

public class DruidDataSourceExt extends DruidDataSource implements InitializingBean {

	private static final long serialVersionUID = 2476299299278643719L;

	// 数据源接口名
	private String datasouce;

	// 数据源别名
	private String dsalias;

	public void afterPropertiesSet() throws Exception {
		IDataSource dataSource = (IDataSource) AppUtil
				.getBean(datasouce);
		DataSourceVo dataSourceVo = null;
		if (StringUtil.isNotEmpty(dsalias)) {//如果别名不为空获取别名的内容,否则获取默认配置.
			dataSourceVo = dataSource.getDataSourceVo(dsalias);
		} else {
			dataSourceVo = dataSource.getDefaultDataSourceVo();
		}
		// A missing entry stops bean creation with the Druid data source creation error.
		if(null==dataSourceVo){
			throw new BaseException(StateEnum.ERROR_SQL_DRUID_DATASOURCE_CREATE.getCode(), StateEnum.ERROR_SQL_DRUID_DATASOURCE_CREATE.getText());
		}
		super.setDriverClassName(dataSourceVo.getDriver());
		super.setUrl(dataSourceVo.getDriverUrl());
		super.setUsername(dataSourceVo.getUser());
		super.setPassword(dataSourceVo.getPassword());

		Map<String, String> variables = dataSourceVo.getVariables();
		if (BeanUtils.isNotEmpty(variables)) {
			Set<String> keySet = variables.keySet();
			// Keys are meant to name properties of this pool, e.g. a variable maxActive=20 is
			// passed to BeanUtils.setProperty as ("maxActive", "20"); entries with empty values
			// are skipped and leave Druid's defaults.
			for (String key : keySet) {
				if (StringUtil.isEmpty(variables.get(key))) {
					continue;
				}
				BeanUtils.setProperty(this, key, variables.get(key));
			}
		}

	}

	/**
	 * Bean name of the IDataSource implementation; Spring injects it before calling
	 * afterPropertiesSet, which needs it.
	 */
	public void setDatasouce(String datasouce) {
		this.datasouce = datasouce;
	}

	public void setDsalias(String dsalias) {
		this.dsalias = dsalias;
	}
}
