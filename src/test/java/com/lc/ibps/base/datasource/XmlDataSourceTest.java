/*
 * Spring Boot tests of loading data source definitions from XML. They check which file is chosen
 * from the database type and active profile, which definition is the default, and how property
 * overrides and password decryption apply. They also check searches by type and filter, and
 * conversion to XML and back. Tests change settings by putting a property source named test in
 * front of the environment and reloading.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class XmlDataSourceTest {

	@Autowired
	private IDataSource xmlDataSource;

	@Autowired
	private ConfigurableEnvironment environment;

	/**
	 * addFirst gives these properties priority over the application's own, and Spring drops an
	 * earlier source of the same name, so a second call replaces the settings instead of stacking
	 * them.
	 */
	private void reloadWith(Map<String, Object> properties) {
		environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
		xmlDataSource.reload();
	}

	@AfterEach
	void restore() {
		// Reloads only when a test changed the environment, so the next test starts from the base
		// definitions.
		if (environment.getPropertySources().remove("test") != null) {
			xmlDataSource.reload();
		}
	}

	private static List<String> aliases(List<DataSourceVo> vos) {
		return vos.stream().map(DataSourceVo::getAlias).toList();
	}

	@Test
	void loadsTheFileOfTypeAndProfileWithDefaultAndOverride() {
		// Order follows the file, with main first even though core is the default.
		assertThat(aliases(xmlDataSource.getAllDataSourceVo())).containsExactly("main", "core", "archive", "report");
		// the one marked default, not the first
		assertThat(xmlDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("core");
		// A null alias looks up the default definition.
		assertThat(xmlDataSource.getDataSourceVo(null).getAlias()).isEqualTo("core");
		assertThat(xmlDataSource.getDefaultDataSourceVo().getVariables()).containsEntry("maxActive", "7");
		// node[0] overrides the URL of the first definition only, and nothing else
		DataSourceVo main = xmlDataSource.getDataSourceVo("main");
		assertThat(main.getDriverUrl()).isEqualTo("jdbc:h2:mem:main;DB_CLOSE_DELAY=-1");
		assertThat(main.getUser()).isEqualTo("sa");
		assertThat(main.getVariables()).containsEntry("validationQuery", "SELECT 'x'");
	}

	@Test
	void triesTypeAndProfileThenProfileThenDefaultFileThenFails(CapturedOutput output) throws Exception {
		// With type mysql the h2 definitions no longer load; profile_a and profile_b load instead.
		reloadWith(Map.of("db.dbType", "mysql"));
		assertThat(aliases(xmlDataSource.getAllDataSourceVo())).containsExactly("profile_a", "profile_b");
		// none is marked default: the first is
		assertThat(xmlDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("profile_a");

		// This replaces the mysql setting; with profile none the definitions come from the default
		// file, conf/dataSource.xml.
		reloadWith(Map.of("spring.profiles.active", "none"));
		assertThat(aliases(xmlDataSource.getAllDataSourceVo())).containsExactly("dataSource_default");

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A loader with no parent cannot see the application's resources, so even the default file
		// is missing, and the reload logs that and leaves no definitions.
		Thread.currentThread().setContextClassLoader(new ClassLoader(null) {
		});
		try {
			xmlDataSource.reload();
		} finally {
			// Restored in finally so a failed reload cannot leave later code on the empty loader.
			Thread.currentThread().setContextClassLoader(loader);
		}
		assertThat(xmlDataSource.getAllDataSourceVo()).isEmpty();
		assertThat(output).contains("Datasource xml conf/dataSource.xml does not exist");

		// threads that look up together while the map is empty fill it once
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// The barrier releases all eight lookups at once so they race on the empty map.
		CyclicBarrier barrier = new CyclicBarrier(8);
		List<Future<DataSourceVo>> lookups = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			lookups.add(pool.submit(() -> {
				barrier.await();
				return xmlDataSource.getDataSourceVo(null);
			}));
		}
		for (Future<DataSourceVo> lookup : lookups) {
			assertThat(lookup.get().getAlias()).isEqualTo("dataSource_default");
		}
		pool.shutdown();
		// Exactly one entry shows the concurrent fills did not add the default twice.
		assertThat(aliases(xmlDataSource.getAllDataSourceVo())).containsExactly("dataSource_default");
	}

	@Test
	void decryptsPasswordsOnlyWhenEncryptIsOn() {
		reloadWith(Map.of("db.dbType", "mysql"));
		// With encryption off the stored text is returned as written.
		assertThat(xmlDataSource.getDataSourceVo("profile_a").getPassword()).startsWith("Gzb4GwM0");
		reloadWith(Map.of("db.dbType", "mysql", "db.encrypt", "true"));
		assertThat(xmlDataSource.getDataSourceVo("profile_a").getPassword()).isEqualTo("secret");

		// a default whose password fails to decrypt is not loaded, and looking it up again only fails again
		reloadWith(Map.of("spring.profiles.active", "plain", "db.encrypt", "true"));
		assertThat(xmlDataSource.getDataSourceVo("plain")).isNull();
		assertThat(xmlDataSource.getDataSourceVo("plain")).isNull();
	}

	@Test
	void findsByDbTypeAndByEachFilterKey() {
		// Definitions are matched on their type; archive and report are the postgres ones, in file
		// order.
		assertThat(aliases(xmlDataSource.findDataSourceVos("postgres"))).containsExactly("archive", "report");
		assertThat(xmlDataSource.findDataSources(new QueryFilter())).hasSize(4);
		assertThat(aliases(filter(Map.of("NAME", "%Arch%")))).containsExactly("archive");
		assertThat(aliases(filter(Map.of("ALIAS", "%re")))).containsExactly("core", "report");
		// The STATUS value still matches with its surrounding spaces.
		assertThat(aliases(filter(Map.of("STATUS", " inactived ")))).containsExactly("archive");
		// filters together all hold, and other keys filter nothing
		assertThat(aliases(filter(Map.of("NAME", "%DB%", "ALIAS", "%re", "STATUS", "actived")))).containsExactly("core", "report");
		assertThat(filter(Map.of("page", "1"))).hasSize(4);
	}

	/**
	 * Builds a filter whose params hold the given keys, which is where findDataSources reads them.
	 */
	private List<DataSourceVo> filter(Map<String, Object> params) {
		QueryFilter queryFilter = new QueryFilter();
		queryFilter.getParams().putAll(params);
		return xmlDataSource.findDataSources(queryFilter);
	}

	@Test
	void convertsToXmlAndBackWithOverridesAndStripsSecrets() throws Exception {
		List<DataSourceVo> all = xmlDataSource.getAllDataSourceVo();
		String xml = DataSourceXmlUtil.toXml(all);
		// Variables are written as one element per key.
		assertThat(xml).contains("<maxActive>7</maxActive>");
		List<DataSourceVo> back = DataSourceXmlUtil.toVos(xml, "com.lc.db.datasources.node");
		// Reading the XML and writing it again gives the same text, so nothing is lost in the
		// round trip.
		assertThat(DataSourceXmlUtil.toXml(back)).isEqualTo(xml);

		// the XML as written names xml_main: the override bound under the prefix replaces it
		String raw = FileUtil.readByClassPath("conf/dataSource-h2-test.xml");
		List<DataSourceVo> vos = DataSourceXmlUtil.toVos(raw, "com.lc.db.datasources.node");
		assertThat(vos.get(0).getDriverUrl()).isEqualTo("jdbc:h2:mem:main;DB_CLOSE_DELAY=-1");
		assertThat(vos.get(1).getDriverUrl()).isEqualTo("jdbc:h2:mem:core;DB_CLOSE_DELAY=-1");

		// Clears the URL, params, user and password, while identifying fields such as the alias
		// stay.
		DataSourceXmlUtil.removeSensitiveAttibutes(vos);
		DataSourceVo main = vos.get(0);
		assertThat(main.getDriverUrl()).isNull();
		assertThat(main.getParams()).isNull();
		assertThat(main.getUser()).isNull();
		assertThat(main.getPassword()).isNull();
		assertThat(main.getAlias()).isEqualTo("main");
	}
}
