/*
 * Reads configuration through Spring Boot binding and forwards bean lookups to AppUtil, so it
 * shares AppUtil's need for an initialised context.
 */
package com.lc.ibps.base.core.util;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

/**
 * 环境属性工具
 */
public class EnvUtil {

	private EnvUtil() {
	}

	public static <T> T getBean(Class<T> clazz) {
		return AppUtil.getBean(clazz);
	}

	/**
	 * 绑定前缀下的列表，如 prefix[0].driver-url，未配置时返回 null
	 */
	public static <T> List<T> getObjectProperties(Environment environment, String prefix, Class<T> clazz) {
		// Bindable.listOf collects the indexed keys into a list of clazz instances.
		return Binder.get(environment).bind(prefix, Bindable.listOf(clazz)).orElse(null);
	}
}
