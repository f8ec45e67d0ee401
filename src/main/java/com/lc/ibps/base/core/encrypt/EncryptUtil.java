/*
 * Decrypts configuration passwords through Druid's ConfigTools.
 */
package com.lc.ibps.base.core.encrypt;

import com.alibaba.druid.filter.config.ConfigTools;

/**
 * 数据库密码解密，使用 Druid 的默认密钥（密文由 ConfigTools.encrypt 生成）
 */
public class EncryptUtil {

	private EncryptUtil() {
	}

	public static String decrypt(String cipherText) {
		// Any failure, including malformed cipher text, becomes an unchecked
		// IllegalArgumentException that keeps the original cause.
		try {
			return ConfigTools.decrypt(cipherText);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to decrypt the password", e);
		}
	}
}
