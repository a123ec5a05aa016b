package com.ibm.fabric.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.fabric.sdk.util.FileServices;

/**
 * Upload and download through IPFS (the stand-in that stubs/start.sh starts, at IPFS_API).
 */
public class TestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void downloadGivesBackTheUploadedBytes() throws Exception {
		File file = folder.newFile("Hello ipfs.txt");
		byte[] bytes = ("Hello ipfs " + System.nanoTime() + "\n").getBytes("UTF-8");
		Files.write(file.toPath(), bytes);
		String hash = new FileServices().serviceUploadFile(file);
		assertArrayEquals(bytes, com.ibm.fabric.sdk.Test.downLoadFile(hash));
	}

	@Test
	public void unknownHashGivesNoBytes() {
		assertEquals(0, com.ibm.fabric.sdk.Test.downLoadFile("QmP4Epxi3ZYLM3eSc4xhDFwghP6W9x3JckX7hKPyDMAnK6").length);
	}
}
