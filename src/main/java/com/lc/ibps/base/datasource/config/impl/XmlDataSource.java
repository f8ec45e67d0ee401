/*
 * Loads datasource definitions from a classpath XML chosen by database type and active profile.
 * Each entry's validation query is adjusted and its password decrypted when configured, and the
 * result is cached in a static map keyed by alias, with one default alias. Lookups fill the cache
 * lazily while holding a lock on that map. reload rebuilds it and registers a fresh DataSource for
 * each alias through IDataSourceDefService and DataSourceUtil. The remaining methods filter the
 * cached list for queries and store the chosen alias and its driver-derived database type in
 * DbContextHolder.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class XmlDataSource implements IDataSource {
	protected static final Logger logger = LoggerFactory
			.getLogger(XmlDataSource.class);

    /**
     * Tried from most specific to least: with db.dbType mysql and profile dev, the order is
     * conf/dataSource-mysql-dev.xml, then conf/dataSource-dev.xml, then this default.
     */
    private static final String DEFAULT_XML_PATH = "conf/dataSource.xml";
    private static final String XML_PATH = "conf/dataSource-%s.xml";
    private static final String XML_TYPE_PATH = "conf/dataSource-%s-%s.xml";

    /**
     * Static, so every instance shares it. LinkedHashMap keeps XML order, which getAllDataSourceVo
     * and the first-entry default rely on.
     */
    private static final Map<String, DataSourceVo> dataSourceVoMap = new LinkedHashMap<>();
    /**
     * Reset to empty at the start of each load; a non-blank value during a load means a default
     * has already been claimed.
     */
    private static String defaultAlias;
    
    @Autowired
    private DataSourceConfig dataSourceConfig;

    @Override
    public DataSourceVo getDefaultDataSourceVo() {
        return getDataSourceVo(defaultAlias);
    }
    
    @Override
	public DataSourceVo getDataSourceVo(String alias) {
		// Loads only when the cache is empty. A failed load is logged, and a later call retries as
		// long as the map is still empty.
		synchronized (dataSourceVoMap) {
	    	if(BeanUtils.isEmpty(dataSourceVoMap)) {
	    		try {
	    			initMap();
	    		} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
	    	}
		}
    	// A null or empty alias resolves to the default entry.
    	if(StringUtil.isEmpty(alias)) {
    		alias = defaultAlias;
    	}
        return dataSourceVoMap.get(alias);
	}

	@Override
	public List<DataSourceVo> getAllDataSourceVo() {
		// Returns a copy in XML order. It does not trigger loading, so it is empty until
		// getDataSourceVo or reload has run.
		return new ArrayList<DataSourceVo>(dataSourceVoMap.values());
	}
	
	
	@Override
	public List<DataSourceVo> findDataSourceVos(String dbType) {
		List<DataSourceVo> dataSourceVosByDbType = new ArrayList<DataSourceVo>();
		
		List<DataSourceVo> all = getAllDataSourceVo();
		for(DataSourceVo dvo : all) {
			// Exact, case-sensitive match against the configured dbType; a null dbType argument
			// throws.
			if(dbType.equals(dvo.getDbType())) {
				dataSourceVosByDbType.add(dvo);
			}
		}
		
		return dataSourceVosByDbType;
	}

	@Override
	public void reload() {
		// The lock is held across rebuild and registration so that lazy lookups never start a
		// second load against the map while it is being rebuilt.
		synchronized (dataSourceVoMap) {
			try {
				initMap();
				reloadDynamicDS();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
	}

	/**
	 * 重新加载数据到 动态数据源容器中
	 */
	private void reloadDynamicDS() throws IllegalAccessException, NoSuchFieldException{
		if(BeanUtils.isEmpty(dataSourceVoMap)) {
			return;
		}
		
		Set<String> keySet = dataSourceVoMap.keySet();
		IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
		
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			DataSourceVo dataSourceVo = dataSourceVoMap.get(key);
			
			// Each alias gets a newly created DataSource, registered under that same alias.
			DataSource createDataSource = dataSourceDefService.createDataSource(dataSourceVo);
			DataSourceUtil.addDataSource(key, createDataSource, true);
		}
	}

    @SuppressWarnings("unchecked")
	private void initMap() {
    	// Clearing first drops aliases that were removed from the XML, and resetting defaultAlias
    	// restarts the duplicate-default check.
    	dataSourceVoMap.clear();
    	defaultAlias = "";
        
    	// Defaults are mysql and dev when the properties are absent.
    	String dbType = AppUtil.getProperty("db.dbType", "mysql");
        String active = AppUtil.getProperty("spring.profiles.active", "dev");
        
        String xml = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading datasource xml from {}.",
						String.format(XML_TYPE_PATH, dbType, active));
			}
			xml = FileUtil.readByClassPath(String.format(XML_TYPE_PATH, dbType, active));
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Don't exist datasource xml of {}.",
						String.format(XML_TYPE_PATH, dbType, active));
			}
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Loading datasource xml from {}.",
							String.format(XML_PATH, active));
				}
				xml = FileUtil.readByClassPath(String.format(XML_PATH, active));
			} catch (Exception e1) {
				if (logger.isDebugEnabled()) {
					logger.debug("Don't exist datasource xml of {}.",
							String.format(XML_PATH, active));
				}
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Loading datasource xml from {}.",
								DEFAULT_XML_PATH);
					}
					xml = FileUtil.readByClassPath(DEFAULT_XML_PATH);
				} catch (Exception e2) {
					// All three files are missing; callers catch and log this exception.
					throw new BaseException(StateEnum.ERROR_EXIST_DATASOURCE_XML.getCode(), 
							String.format(StateEnum.ERROR_EXIST_DATASOURCE_XML.getText(), DEFAULT_XML_PATH), new Object[] { DEFAULT_XML_PATH });
				}
			}
		}

		// Connection overrides from dataSourceConfig are already applied to the entries returned
		// here.
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, dataSourceConfig);
        for (Object vo : dataSourceVos) {
            DataSourceVo dataSourceVo = new DataSourceVo();
            BeanUtils.copyProperties(dataSourceVo, vo);
            if (logger.isInfoEnabled()) {
                logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
            }
            
            // Uses SELECT 'x' when no validationQuery variable is set, then lets DbConstant adapt
            // it to the entry's dbType.
            String validationQuery = dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
            validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
            dataSourceVo.getVariables().put("validationQuery", validationQuery);
            
            // 设置默认数据源信息
            if(dataSourceVo.getIsDefault()) {
            	// A second default entry in the same file terminates the process inside
            	// setDefaultAlias.
            	setDefaultAlias(dataSourceVo);
            }
            
            // 解密密码
            String password = dataSourceVo.getPassword();
    		// Only when db.encrypt is true; the cached entry then holds the decrypted password.
    		if (isEncrypt()) {
    			password = EncryptUtil.decrypt(password);
    		}
    		dataSourceVo.setPassword(password);
    		
            // With a duplicate alias, the later entry replaces the earlier one but keeps the
            // earlier position in iteration order.
            dataSourceVoMap.put(dataSourceVo.getAlias(), dataSourceVo);
        }

        // 如果未配置默认数据源，使用第一条作为默认数据源
        if (StringUtil.isBlank(defaultAlias)) {
            // With no entry marked default, the first parsed entry becomes the default; an empty
            // list throws IndexOutOfBoundsException here.
            setDefaultAlias(dataSourceVos);
        }
    }

    private static void setDefaultAlias(List<DataSourceVo> dataSourceVos) {
        defaultAlias = dataSourceVos.get(0).getAlias();
    }

    private static void setDefaultAlias(DataSourceVo dataSourceVo) {
        // A non-blank value means an earlier entry in this load was already default, so the JVM
        // exits with status -1.
        if (StringUtil.isNotBlank(defaultAlias)) {
            logger.error("默认数据源有且只有一个，请检查数据源配置！");
            System.exit(-1);
        }
        defaultAlias = dataSourceVo.getAlias();
    }

    /**
     * 是否加密，默认为非加密。
     *
     * @return 是否加密。
     */
    private boolean isEncrypt() {
        // Case-insensitive: "TRUE" or "True" enables decryption, and any other value disables it.
        String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
        return Boolean.valueOf(encrypt);
    }

	@Override
	public String getDbType(String alias) {
		DataSourceVo vo = null;
		// The dynamic layer's default alias is not a key in the cache, so it is mapped to the XML
		// default entry. The type comes from the driver class, not from the dbType field; an
		// unknown alias yields null.
		if(DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			vo = getDefaultDataSourceVo();
		}else {
			vo = getDataSourceVo(alias);
		}
		if (BeanUtils.isNotEmpty(vo)) {
			return DbUtil.getDbTypeByDriver(vo.getDriver());
		}

		return null;
	}
	
    @Override
    public void setDataSource(String alias) {
    	DataSourceVo vo = getDataSourceVo(alias);
    	// Nothing is stored for the default alias. For any other alias the entry must exist, or
    	// reading its driver throws.
    	if(!DataSourceUtil.getDefaultDsAlias().equals(alias)) {
    		String dbType = DbUtil.getDbTypeByDriver(vo.getDriver());
    		
    		DbContextHolder.setDataSource(alias, dbType);
    	}
    	
    }

	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		// NAME and ALIAS have surrounding % trimmed and match by substring; STATUS is trimmed and
		// must match exactly. The filters combine as AND: NAME "%order%" with STATUS "actived"
		// keeps only entries whose name contains "order" and whose status is actived.
		Map<String,Object> params =queryFilter.getParams();
		List<DataSourceVo> vos = getAllDataSourceVo();
		// The loops iterate vos but remove from this separate copy, so removal never disturbs the
		// list being iterated.
		List<DataSourceVo> resultList = new ArrayList<>(vos);
		if(BeanUtils.isNotEmpty( params)){
			String nameTemp = (String)params.get("NAME");
			String aliasTemp = (String)params.get("ALIAS");
			String statusTemp = (String)params.get("STATUS");
			if(StringUtil.isNotEmpty(nameTemp)){
				String name = StringUtil.trimBoth(nameTemp, "%");
				for(DataSourceVo vo:vos){
					String nameValue = vo.getName();
					if(!nameValue.contains(name)){
						resultList.remove(vo);
					}
				}
			}
			if(StringUtil.isNotEmpty(aliasTemp)){
				String alias = StringUtil.trimBoth(aliasTemp, "%");
				for(DataSourceVo vo:vos){
					if(!vo.getAlias().contains(alias)){
						resultList.remove(vo);
					}
				}
			}
			if(StringUtil.isNotEmpty(statusTemp)){
				String status=StringUtil.trim(statusTemp);
				for(DataSourceVo vo:vos){
					String statusValue = vo.getStatus();
					if(!statusValue.equals(status)){
						resultList.remove(vo);
					}
				}
			}
		}else{
			// Without params, every cached entry is returned, wrapped in a synchronized list.
			resultList = Collections.synchronizedList(vos);
		}
		return resultList;
	}
}
