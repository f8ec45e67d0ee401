/*
 * Pairs numeric state codes with message templates; callers read both through the getters, and a
 * template holding %s needs formatting before display.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其提示信息
 */
public enum StateEnum {

	ERROR_EXIST_DATASOURCE_XML(6001, "Datasource xml %s does not exist"),
	ERROR_SQL_DRUID_DATASOURCE_CREATE(6002, "Failed to create the druid datasource: no datasource definition");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
