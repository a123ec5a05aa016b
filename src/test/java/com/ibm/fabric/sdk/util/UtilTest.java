package com.ibm.fabric.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Test;

import com.ibm.fabric.sdk.service.util.JacksonUtil;

public class UtilTest {

	@Test
	public void errorMessageIsAFailedResultNamingTheField() {
		String json = Util.getErrorMessage("'orgName'");
		assertEquals("11", JacksonUtil.extractJsonValue(json, "result"));
		String errors = JacksonUtil.extractJsonValue(json, "errors");
		assertTrue(errors, errors.contains("\"code\":\"1001\""));
		assertTrue(errors, errors.contains("'orgName'"));
	}

	@Test
	public void chaincodeArchiveHoldsEveryFileUnderThePrefix() throws Exception {
		File dir = Files.createTempDirectory("cc").toFile();
		new File(dir, "lib").mkdir();
		Files.write(new File(dir, "main.go").toPath(), "package main".getBytes());
		Files.write(new File(dir, "lib/util.go").toPath(), "package lib".getBytes());
		Set<String> names = new HashSet<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(
				new GzipCompressorInputStream(Util.generateTarGzInputStream(dir, "src/github.com/cc")))) {
			for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;)
				names.add(entry.getName());
		}
		assertEquals(2, names.size());
		assertTrue(names.contains("src/github.com/cc/main.go"));
		assertTrue(names.contains("src/github.com/cc/lib/util.go"));
	}

	@Test
	public void findsThePrivateKeyFileOfAKeystore() throws Exception {
		File dir = Files.createTempDirectory("keystore").toFile();
		new File(dir, "cert.pem").createNewFile();
		new File(dir, "abc_sk").createNewFile();
		assertEquals("abc_sk", Util.findFileSk(dir).getName());
	}
}
