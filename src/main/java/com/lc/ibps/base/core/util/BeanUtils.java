/*
 * Small reflection helpers: an emptiness test over common container types, plus thin wrappers over
 * Spring's property copy and property setting.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Bean 工具
 */
public class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * null、空字符串、空集合、空 Map、空数组为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object counts as non-empty, and so does a string made only of spaces.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 把 orig 的属性复制到 dest
	 */
	public static void copyProperties(Object dest, Object orig) {
		// Spring takes the source first, so the arguments are swapped: orig is read and dest is
		// written.
		org.springframework.beans.BeanUtils.copyProperties(orig, dest);
	}

	/**
	 * 设置属性，字符串值转为属性的类型
	 */
	public static void setProperty(Object bean, String name, Object value) {
		new BeanWrapperImpl(bean).setPropertyValue(name, value);
	}
}
