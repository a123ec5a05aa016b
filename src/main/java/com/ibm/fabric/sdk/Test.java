/*
 * Downloads the content for a fixed hash through FileServices and prints it as text; uploadFile
 * sends a fixed local file through the same service and returns the service's string.
 */
package com.ibm.fabric.sdk;

import com.ibm.fabric.sdk.util.FileServices;

import java.io.File;

public class Test {
	public static void main(String[] args) {
		byte[] result = downLoadFile("QmP4Epxi3ZYLM3eSc4xhDFwghP6W9x3JckX7hKPyDMAnK6");
		// new String(byte[]) decodes with the platform default charset, so non-ASCII content can
		// print differently on different machines.
		String fileData = new String(result);
		System.out.println(fileData);
	}
	
	public static String uploadFile() {
		File file = new File("/Users/sampleuser/Desktop/Hello ipfs.txt");
		FileServices ipfsServices = new FileServices();
	    return ipfsServices.serviceUploadFile(file);
	}
	
	public static byte[] downLoadFile(String hash) {
		FileServices ipfsServices = new FileServices();
	    return ipfsServices.serviceDownloadFile(hash);
	}
}
