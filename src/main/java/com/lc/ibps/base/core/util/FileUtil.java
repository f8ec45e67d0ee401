/*
 * Loads class path resources as text.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * 文件工具
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * 读取类路径下的资源，资源不存在时抛出 FileNotFoundException
	 */
	public static String readByClassPath(String path) throws IOException {
		// try-with-resources closes the stream even when reading fails, and the bytes are decoded
		// as UTF-8 whatever the platform charset is.
		try (InputStream in = new ClassPathResource(path).getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
	}
}
