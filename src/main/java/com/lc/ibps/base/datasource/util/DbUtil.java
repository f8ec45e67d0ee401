/*
 * Helpers that work out which database product a data source uses and how table and field names
 * should be cased for it. The type comes from a JDBC URL prefix, a driver class name, the
 * per-thread value in DbContextHolder, or an alias lookup over the IDataSource bean's list.
 * getBusinessTableUpperOrLower turns a type into one of the three case modes below, and
 * fieldNameUpperOrLowerCase applies a mode to a name. getDBSchemaByAlias reads the PostgreSQL
 * schema from the URL query of the entry with that alias.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

import java.util.List;

public class DbUtil {
	
	
	/**
	 * 表名大小写保持默认
	 */
	public final static String BUSINESS_DEF = "def";
	
	/**
	 * 表名大小写转为大写，如：oracle
	 */
	public final static String BUSINESS_UPPER = "upper";
	
	/**
	 * 表名大小写转为小写
	 * ，如：mysql
	 */
	public final static String BUSINESS_LOWER = "lower";
	
	
	private DbUtil() {
	}
	
	/**
	 * 根据连接地址获取数据库类型
	 *
	 * @param url
	 */
	public static String getDbTypeByUrl(String url) {
		String db = null;
		if (StringUtil.isEmpty(url)) {
			return null;
		} else if (url.startsWith("jdbc:derby:")) {
			db = "derby";
		} else if (url.startsWith("jdbc:mysql:")) {
			db = "mysql";
		} else if (url.startsWith("jdbc:oracle:")) {
			db = "oracle";
		} else if (url.startsWith("jdbc:microsoft:")
				|| url.startsWith("jdbc:sqlserver:")) {
			db = "mssql";
		} else if (url.startsWith("jdbc:sybase:Tds:")) {
			db = "sybase";
		} else if (url.startsWith("jdbc:jtds:")) {
			db = "jtds";
		} else if (url.startsWith("jdbc:fake:")
				|| url.startsWith("jdbc:mock:")) {
			db = "mock";
		} else if (url.startsWith("jdbc:postgresql:")) {
			db = "postgres";
		} else if (url.startsWith("jdbc:hsqldb:")) {
			db = "hsql";
		} else if (url.startsWith("jdbc:db2:")) {
			db = "db2";
		} else if (url.startsWith("jdbc:sqlite:")) {
			db = "sqlite";
		} else if (url.startsWith("jdbc:ingres:")) {
			db = "ingres";
		} else if (url.startsWith("jdbc:h2:")) {
			db = "h2";
		} else if (url.startsWith("jdbc:mckoi:")) {
			db = "mckoi";
		} else if (url.startsWith("jdbc:cloudscape:")) {
			db = "cloudscape";
		} else if (url.startsWith("jdbc:informix-sqli:")) {
			db = "informix";
		} else if (url.startsWith("jdbc:timesten:")) {
			db = "timesten";
		} else if (url.startsWith("jdbc:as400:")) {
			db = "as400";
		} else if (url.startsWith("jdbc:sapdb:")) {
			db = "sapdb";
		} else if (url.startsWith("jdbc:JSQLConnect:")) {
			db = "JSQLConnect";
		} else if (url.startsWith("jdbc:JTurbo:")) {
			db = "JTurbo";
		} else if (url.startsWith("jdbc:firebirdsql:")) {
			db = "firebirdsql";
		} else if (url.startsWith("jdbc:interbase:")) {
			db = "interbase";
		} else if (url.startsWith("jdbc:pointbase:")) {
			db = "pointbase";
		} else if (url.startsWith("jdbc:edbc:")) {
			db = "edbc";
		} else if (url.startsWith("jdbc:mimer:multi1:")) {
			db = "mimer";
		} else if (url.startsWith("jdbc:dm:")) {
			db = "dm";
		}//达梦数据库
		return db;
	}
	
	/**
	 * 根据驱动获取数据库类型
	 *
	 * @param driver
	 */
	public static String getDbTypeByDriver(String driver) {
		// Case-sensitive substring tests run in this order, so an earlier test takes precedence:
		// "com.mysql.cj.jdbc.Driver" gives "mysql", while "dm.jdbc.driver.DmDriver" passes the
		// earlier tests and gives "dm". Empty or unmatched names give null.
		String db = null;
		if (StringUtil.isEmpty(driver)) {
			return null;
		} else if (driver.contains("oracle")) {
			db = "oracle";
		} else if (driver.contains("SQLServer")) {
			db = "mssql";
		} else if (driver.contains("db2")) {
			db = "db2";
		} else if (driver.contains("mysql")) {
			db = "mysql";
		} else if (driver.contains("h2")) {
			db = "h2";
		} else if (driver.contains("dm")) {
			db = "dm";
		} else if (driver.contains("postgres")) {
			db = "postgres";
		}
		return db;
	}
	
	/**
	 * 针对POSTGRESQL模式
	 */
	private static String postgreSQLSchema(String url) {
		// Only the part after the first "?" is read; with no query the schema defaults to
		// "public".
		String[] urlArray = url.split("\\?");
		if (urlArray.length == 1) {
			return "public";
		}
		String urlParam = urlArray[1];
		// searchpath is checked before currentSchema, so when both appear searchpath wins.
		if (urlParam.contains("searchpath=")) {
			// Queries written with XML-escaped ampersands are split on "&amp;", others on "&".
			if (urlParam.contains("&amp;")) {
				String[] urlParamArray = urlParam.split("&amp;");
				for (String urlParamItem : urlParamArray) {
					if (urlParamItem.contains("searchpath=")) {
						return urlParamItem.replaceAll("searchpath=", "");
					}
				}
			} else {
				String[] urlParamArray = urlParam.split("&");
				for (String urlParamItem : urlParamArray) {
					if (urlParamItem.contains("searchpath=")) {
						return urlParamItem.replaceAll("searchpath=", "");
					}
				}
			}
		} else if (urlParam.contains("currentSchema=")) {
			// E.g. "?currentSchema=app&ssl=true" splits into "currentSchema=app" and "ssl=true",
			// and the first item yields "app".
			if (urlParam.contains("&amp;")) {
				String[] urlParamArray = urlParam.split("&amp;");
				for (String urlParamItem : urlParamArray) {
					if (urlParamItem.contains("currentSchema=")) {
						return urlParamItem.replaceAll("currentSchema=", "");
					}
				}
			} else {
				String[] urlParamArray = urlParam.split("&");
				for (String urlParamItem : urlParamArray) {
					if (urlParamItem.contains("currentSchema=")) {
						return urlParamItem.replaceAll("currentSchema=", "");
					}
				}
			}
		}
		// Reached when neither key is present in the query.
		return "public";

	}
	


	/**
	 * 获取当前实际数据库类型
	 */
	public static String getCurDBtype(){
		return DbContextHolder.getDbType();
	}
	
	/**
	 * 根据别名 获取实际数据库类型
	 */
	public static String getDBtypeByAliases(String aliases){
		
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        // Stays empty when no entry has this alias; the first match ends the scan.
        String dbtype="";
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.getAlias().equals(aliases)) {
               dbtype=vo.getDbType();
                break;
            }
        }
        return dbtype;
	}
	
	/**
	 * 根据别名获取数据库的Schema（用于处理postgresql多数据源）
	 * @param alias
	 */
	public static String getDBSchemaByAlias(String alias){
		// "public" is returned when no entry has this alias; the URL of the first match is parsed
		// whatever its database type.
		String schema="public";
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.getAlias().equals(alias)) {
            	String driverUrl=vo.getDriverUrl();
            	schema= postgreSQLSchema(driverUrl);
            	break;
            }
        }
		return schema;
	}

	
	/**
	 * 获取数据库的表，统一转为大写还是小写（包括oracle、mysql、mssql、db2、h2、达梦等等）
	 */
	public static String getBusinessTableUpperOrLower(){
		return getBusinessTableUpperOrLower(getCurDBtype());
	}
	
	/**
	 * 根据别名转为大写还是小写
	 */
	public static String getBusinessTableUpperOrLowerByAlias(String dbAlias){
		// A blank alias falls back to the current thread's type held by DbContextHolder.
		if(StringUtil.isBlank(dbAlias)){
			return getBusinessTableUpperOrLower();
		}
		return getBusinessTableUpperOrLower(getDBtypeByAliases(dbAlias));
	}
	
	/**
	 * 获取数据库的表，统一转为大写还是小写（包括oracle、mysql、mssql、db2、h2、达梦等等） 
	 * @param dbType
	 */
	public static String getBusinessTableUpperOrLower(String dbType){

		// mssql 表名不存在大小写问题，保持默认
		if ("oracle".equals(dbType)) {
			// oracle, dm and postgres map to upper, mysql to lower; mssql, db2, h2, null and any
			// other type keep default casing.
			return  DbUtil.BUSINESS_UPPER;//大写
		} else if ("mssql".equals(dbType)) {
			return DbUtil.BUSINESS_DEF;//默认
		} else if ("db2".equals(dbType)) {
			return DbUtil.BUSINESS_DEF;//默认
		} else if ("mysql".equals(dbType)) {
			return  DbUtil.BUSINESS_LOWER;//小写
		} else if ("h2".equals(dbType)) {
			return DbUtil.BUSINESS_DEF;//默认
		} else if ("dm".equals(dbType)) {
			return  DbUtil.BUSINESS_UPPER;//大写
		}
		else if ("postgres".equals(dbType)) {
			return  DbUtil.BUSINESS_UPPER;//大写
		}
		return DbUtil.BUSINESS_DEF;//默认
	}
	
	/**
	 * 根据表名转为大写还是小写（包括oracle、mysql、mssql、db2、h2、达梦等等）
	 * @param upperlower
	 * @param fieldName
	 */
	public static String fieldNameUpperOrLowerCase(String upperlower,String fieldName){
		// The mode is compared ignoring case; fieldName must be non-null for upper or lower, and
		// any other mode, null included, returns it unchanged.
		if(DbUtil.BUSINESS_UPPER.equalsIgnoreCase(upperlower)){
			return fieldName.toUpperCase();
		}else if(DbUtil.BUSINESS_LOWER.equalsIgnoreCase(upperlower)){
			return fieldName.toLowerCase();
		}
		return fieldName;
	}
	
	
}
