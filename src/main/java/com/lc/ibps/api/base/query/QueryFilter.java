/*
 * Holds query parameters in a mutable map that callers fill through the returned reference.
 */
package com.lc.ibps.api.base.query;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询条件
 */
public class QueryFilter {

	private final Map<String, Object> params = new HashMap<>();

	public Map<String, Object> getParams() {
		return params;
	}
}
