/*
 * Spring Boot tests of the routing data source. They cover which pool a connection comes from by
 * default, after reload and after a per-thread alias switch. They also cover how unknown aliases
 * and the default, leader and follower flags resolve, how pools are added under an alias, and how
 * DbUtil derives database type, schema and name case. Routing is checked through the URL of a real
 * connection.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceExt;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DynamicDataSourceTest {

	private static final String MAIN_URL = "jdbc:h2:mem:main";
	private static final String CORE_URL = "jdbc:h2:mem:core";

	@Autowired
	private IDataSource xmlDataSource;

	@Autowired
	@Qualifier("dataSource")
	private DynamicDataSource dataSource;

	@Autowired
	@Qualifier("dataSource_config")
	private DruidDataSource dataSourceConfig;

	/**
	 * The alias set through DbContextHolder lasts for the thread, so clearing it after each test
	 * stops one test's alias from sending a later test to another pool.
	 */
	@AfterEach
	void clear() {
		DbContextHolder.clearDataSource();
	}

	/**
	 * Tells which database the current routing reaches by opening a connection and reading its
	 * metadata URL; try-with-resources returns the connection to its pool.
	 */
	private String url() throws SQLException {
		try (Connection connection = dataSource.getConnection()) {
			return connection.getMetaData().getURL();
		}
	}

	@Test
	void defaultPoolIsTheDefaultDefinitionWithItsVariables() throws Exception {
		assertThat(url()).isEqualTo(CORE_URL);
		assertThat(dataSourceConfig.getMaxActive()).isEqualTo(7);
		assertThat(dataSourceConfig.getValidationQuery()).isEqualTo("SELECT 'x'");

		// A pool bean whose alias has no definition: its setup must fail with the create error
		// code.
		DruidDataSourceExt missing = new DruidDataSourceExt();
		missing.setDatasouce("xmlDataSource");
		missing.setDsalias("missing");
		assertThatThrownBy(missing::afterPropertiesSet).isInstanceOfSatisfying(BaseException.class,
				e -> assertThat(e.getCode()).isEqualTo(StateEnum.ERROR_SQL_DRUID_DATASOURCE_CREATE.getCode()));
	}

	@Test
	void reloadRegistersAPoolForEveryDefinition() {
		xmlDataSource.reload();
		// Each definition in the loaded file gets a pool in the routing map, keyed by its alias.
		assertThat(dataSource.getResolvedDataSources()).containsKeys("main", "core", "archive", "report");
		// core is the default definition, so its pool carries the same maxActive of 7 as the
		// dataSource_config bean.
		assertThat(((DruidDataSource) dataSource.getResolvedDataSources().get("core")).getMaxActive()).isEqualTo(7);
	}

	@Test
	void switchesThisThreadToTheAliasAndBack() throws Exception {
		xmlDataSource.reload();
		xmlDataSource.setDataSource("main");
		assertThat(url()).isEqualTo(MAIN_URL);
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// The table is made only in main so the later query on the default pool can show the
			// two databases are distinct.
			statement.execute("CREATE TABLE ONLY_MAIN (ID INT)");
		}
		assertThat(DbContextHolder.getDbType()).isEqualTo("h2");

		// With a null type the type comes from the alias's definition, here postgres; no
		// connection is opened in this step.
		DbContextHolder.setDataSource("archive", null);
		assertThat(DbContextHolder.getDbType()).isEqualTo("postgres");

		DbContextHolder.clearDataSource();
		assertThat(url()).isEqualTo(CORE_URL);
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// This query failing shows that the cleared thread reaches the core database, not
			// main.
			assertThatThrownBy(() -> statement.executeQuery("SELECT * FROM ONLY_MAIN")).isInstanceOf(SQLException.class);
		}
		// nothing set: the type of the default pool
		assertThat(DbContextHolder.getDbType()).isEqualTo("h2");
	}

	@Test
	void unknownAliasFallsBackAndFlagsPickTheDefault() throws Exception {
		xmlDataSource.reload();
		// An alias with no pool does not fail: the routing falls back to the default pool, core.
		DbContextHolder.setDataSource("unknown", "h2");
		assertThat(url()).isEqualTo(CORE_URL);

		DbContextHolder.setDefaultDataSource();
		assertThat(DbContextHolder.getDataSource()).isEqualTo("core");
		assertThat(DbContextHolder.getDbType()).isEqualTo("h2");

		// The leader flag also resolves to the default alias, core.
		DbContextHolder.setLeaderDataSource();
		assertThat(DbContextHolder.getDataSource()).isEqualTo("core");
		// the default is not a follower: no alias, so the default pool
		DbContextHolder.setFollowerDataSource();
		assertThat(DbContextHolder.getDataSource()).isEmpty();
		assertThat(url()).isEqualTo(CORE_URL);
	}

	@Test
	void addDataSourceKeepsOrReplacesAnAliasAlreadyHeld() throws Exception {
		// Two distinct pools let isSameAs show which one the alias holds.
		DataSource first = new DruidDataSource();
		DataSource second = new DruidDataSource();
		DataSourceUtil.addDataSource("extra", first, true);
		// The last argument decides whether an alias already held is replaced: false keeps first,
		// and true later installs second.
		DataSourceUtil.addDataSource("extra", second, false);
		assertThat(dataSource.getResolvedDataSources().get("extra")).isSameAs(first);
		DataSourceUtil.addDataSource("extra", second, true);
		assertThat(dataSource.getResolvedDataSources().get("extra")).isSameAs(second);
	}

	@Test
	void dbUtilTellsTypesByUrlDriverAndAlias() {
		// The type is read from the URL, so a postgresql URL gives postgres.
		assertThat(DbUtil.getDbTypeByUrl("jdbc:postgresql://localhost/ibps")).isEqualTo("postgres");
		assertThat(DbUtil.getDbTypeByUrl("jdbc:dm://localhost")).isEqualTo("dm");
		assertThat(DbUtil.getDbTypeByDriver("oracle.jdbc.OracleDriver")).isEqualTo("oracle");
		assertThat(DbUtil.getDbTypeByDriver("org.postgresql.Driver")).isEqualTo("postgres");
		// By alias the type comes from the definition; an unknown alias gives an empty string
		// rather than null.
		assertThat(DbUtil.getDBtypeByAliases("archive")).isEqualTo("postgres");
		assertThat(DbUtil.getDBtypeByAliases("nowhere")).isEmpty();
	}

	@Test
	void dbUtilSchemaAndTableCaseRules() {
		// Each alias maps to its own schema: report's schema differs from its alias, and main's h2
		// definition yields public.
		assertThat(DbUtil.getDBSchemaByAlias("archive")).isEqualTo("archive");
		assertThat(DbUtil.getDBSchemaByAlias("report")).isEqualTo("reporting");
		assertThat(DbUtil.getDBSchemaByAlias("main")).isEqualTo("public");

		// mysql gives lower case and oracle upper; by alias the definition decides, and an empty
		// alias gives the default marker.
		assertThat(DbUtil.getBusinessTableUpperOrLower("mysql")).isEqualTo(DbUtil.BUSINESS_LOWER);
		assertThat(DbUtil.getBusinessTableUpperOrLower("oracle")).isEqualTo(DbUtil.BUSINESS_UPPER);
		assertThat(DbUtil.getBusinessTableUpperOrLowerByAlias("report")).isEqualTo(DbUtil.BUSINESS_UPPER);
		assertThat(DbUtil.getBusinessTableUpperOrLowerByAlias("")).isEqualTo(DbUtil.BUSINESS_DEF);
		// With no argument the case rule follows the alias set on this thread, here archive.
		DbContextHolder.setDataSource("archive", null);
		assertThat(DbUtil.getBusinessTableUpperOrLower()).isEqualTo(DbUtil.BUSINESS_UPPER);

		assertThat(DbUtil.fieldNameUpperOrLowerCase(DbUtil.BUSINESS_UPPER, "Name")).isEqualTo("NAME");
		assertThat(DbUtil.fieldNameUpperOrLowerCase(DbUtil.BUSINESS_LOWER, "Name")).isEqualTo("name");
		// The default marker leaves the name exactly as written.
		assertThat(DbUtil.fieldNameUpperOrLowerCase(DbUtil.BUSINESS_DEF, "Name")).isEqualTo("Name");
	}
}
