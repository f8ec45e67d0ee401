/*
 * Unchecked exception that carries a numeric state code, such as a StateEnum code, beside its
 * message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 带状态码的运行时异常，args 为已格式化进 message 的参数
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public BaseException(int code, String message) {
		this(code, message, null);
	}

	public BaseException(int code, String message, Object[] args) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
