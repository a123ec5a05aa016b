package com.ibm.fabric.sdk.util;

import com.ibm.fabric.sdk.service.entity.Result;
import com.ibm.fabric.sdk.service.entity.ResultConstants;
import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.service.util.ValidateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * 工具类
 */
public class Util {

	/**
	 * 参数缺失或无效时返回的 JSON
	 * 
	 * @param field
	 * @return
	 */
	public static String getErrorMessage(String field) {
		Result result = new Result();
		result.setResult(ResultConstants.STATE_FAIL);
		result.setContent("");
		result.setErrors(ValidateUtil.getErrorMessage(field));
		return JacksonUtil.toJSon(result);
	}

	/**
	 * 查找 keystore 目录中的私钥文件 (*_sk)
	 */
	public static File findFileSk(File directory) {
		File[] files = directory.listFiles((dir, name) -> name.endsWith("_sk"));
		if (files == null || files.length == 0)
			throw new IllegalStateException(String.format("No private key (*_sk) found in %s", directory));
		return files[0];
	}

	/**
	 * 把合约源码目录打包为 tar.gz 流, 条目以 pathPrefix 为前缀
	 */
	public static InputStream generateTarGzInputStream(File sourceDirectory, String pathPrefix) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream archive = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
			archive.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			addToArchive(archive, sourceDirectory, pathPrefix);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static void addToArchive(TarArchiveOutputStream archive, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					addToArchive(archive, child, entryName + "/" + child.getName());
			return;
		}
		TarArchiveEntry entry = new TarArchiveEntry(file, entryName);
		archive.putArchiveEntry(entry);
		Files.copy(file.toPath(), archive);
		archive.closeArchiveEntry();
	}
}
