/*
 * Keeps the current thread's data source alias and database type in two TransmittableThreadLocal
 * slots, so code on that thread, and tasks TTL carries to other threads, can tell which configured
 * source to use. The set methods fill both slots, taking the alias and type from the IDataSource
 * bean's list or from the db.dbType property. getDbType fills the type slot lazily when nothing is
 * held. clearDataSource removes both values; without it a pooled thread keeps the previous ones.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.sql.SQLException;
import java.util.List;

/**
 *<pre>
 * 描述：数据源上下文持有者
 *</pre>
 */
public class DbContextHolder {
    private DbContextHolder() {
    }

    /**
     * The setters below always write both slots together; only getDbType writes the type slot
     * alone.
     */
    private static final ThreadLocal<String> contextHolderAlias = new TransmittableThreadLocal<String>();
    private static final ThreadLocal<String> contextHolderDbType = new TransmittableThreadLocal<String>();


    /**
    * 设置数据源的变量
    */
    public static void setDataSource(String dsAlias, String dbType) {
        contextHolderAlias.set(dsAlias);
        // A blank type is looked up from the IDataSource bean by alias, e.g. setDataSource("ds1",
        // null) stores the type registered for ds1.
        if (StringUtil.isBlank(dbType)) {
            IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
            dbType = iDataSource.getDbType(dsAlias);
        }
        contextHolderDbType.set(dbType);
    }


    /**
    * 设置默认数据源
    */
    public static void setDefaultDataSource() {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        String dsAlias = "";
        // There is no break, so if several entries are default the last one in the list wins; with
        // none the alias stays empty.
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.getIsDefault()) {
                dsAlias = vo.getAlias();
            }
        }
        // The type comes from the db.dbType property, not from the chosen entry.
        String dbType = AppUtil.getProperty("db.dbType");
        contextHolderAlias.set(dsAlias);
        contextHolderDbType.set(dbType);
    }


    /**
    * 设置数据源为主数据源
    */
    public static void setLeaderDataSource() {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        String dbAlias = "";
        String dbType = "";
        // An entry must be both default and leader; the last such match wins, and with none both
        // slots receive empty strings.
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.isDefault() && vo.isLeader()) {
                dbAlias = vo.getAlias();
                dbType = vo.getDbType();
            }
        }
        contextHolderAlias.set(dbAlias);
        contextHolderDbType.set(dbType);
    }

    /**
    * 设置数据源为从数据源
    */
    public static void setFollowerDataSource() {
        IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
        List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
        String dbAlias = "";
        String dbType = "";
        // Same scan as the leader case, but it matches entries that are default followers.
        for (DataSourceVo vo : allDataSourceVo) {
            if (vo.isDefault() && vo.isFollower()) {
                dbAlias = vo.getAlias();
                dbType = vo.getDbType();
            }
        }
        contextHolderAlias.set(dbAlias);
        contextHolderDbType.set(dbType);
    }


    /**
    * 获得数据源的变量
    */
    public static String getDataSource() {
        return contextHolderAlias.get();
    }


    /**
     * 获得当前的实际数据库类型
     */
    public static String getDbType() {
        String dbType = contextHolderDbType.get();
        // When no type is held, it is read through DataSourceUtil and cached in the slot; if that
        // read fails, db.dbType (or "mysql") is returned without caching, so the next call tries
        // again.
        if(BeanUtils.isEmpty(dbType)){
            try {
                dbType = DataSourceUtil.getDefaultDbType();
                contextHolderDbType.set(dbType);
            } catch (SQLException e) {
                dbType = AppUtil.getProperty("db.dbType", "mysql");
            }
        }
        return dbType;
    }


    /**
    * 清空数据源交换变量
    */
    public static void clearDataSource() {
        contextHolderAlias.remove();
        contextHolderDbType.remove();
    }


}
