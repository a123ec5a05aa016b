package com.ibm.fabric.sdk.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SDKPropertiesUtil {
	
	private static Logger logger = Logger.getLogger(SDKPropertiesUtil.class);

	private static Properties properties = null;
	
	private static SDKPropertiesUtil _instance = null;
	
	private static String configPath = "/sdkservice.properties";
	
	// SDK Service config file path parameter
	private static final String BasePath = "BASE_PATH";
	private static final String NetworkConfigFile = "NETWORK_CONFIG_FILE";
	private static final String SDKConfigFile = "SDK_CONFIG_FILE";
	private static final String ParameterConfigFile = "PARAMETER_CONFIG_FILE";	
	private static final String ArtifactsPath = "ARTIFACTS_PATH";
	private static final String GoPath = "GO_PATH";
	private static final String PolicyPath = "POLICY_PATH";
	private static final String IpfsApi = "IPFS_API";

	
	private SDKPropertiesUtil() {
		constructProperty();
	}
	
	public void loadConf(String configPath) {
		try {
			// The leading "/" in configPath resolves from the classpath root, not from this
			// class's package.
			InputStream fileInputStream = this.getClass().getResourceAsStream(configPath);
			if (fileInputStream == null) {
				logger.error(String.format("Failed to load property file from: %s",
						configPath));
				// The properties stay empty but non-null, so constructProperty never retries the
				// load and every getter returns "" or only BASE_PATH.
				return;
			}
			try {
				properties.load(fileInputStream);
			} finally {
				fileInputStream.close();
			}
		} catch (FileNotFoundException e2) {
			logger.error(String.format("Failed to load property file from: %s",
					configPath));
			logger.error(e2.getMessage().toString());
		}catch (IOException exception) {
			logger.error(exception.getMessage().toString());
		}
	}

	private void constructProperty() {
		if (properties == null) {
			properties = new Properties();
			loadConf(configPath);
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one instance and load the file once.
	 */
	public static synchronized SDKPropertiesUtil getInstance() {
		System.out.println("enter");
		if (_instance == null) {
			_instance = new SDKPropertiesUtil();
		}
		return _instance;
	}

	private static String getProperty(String key) {
		String value;
		try {
			// A missing or blank key yields "", so the path getters then return BASE_PATH alone.
			value = properties.getProperty(key, "");
			// Properties.load(InputStream) reads bytes as ISO-8859-1, so re-encoding with that
			// charset and decoding as UTF-8 recovers non-ASCII text saved as UTF-8 in the file.
			value = new String(value.getBytes("ISO-8859-1"), "UTF-8");
			if (value == null || value.trim().equals(""))
				return "";
			return value.trim();
		} catch (Exception e) {
			return " ";
		}
	}

	@SuppressWarnings("unused")
	private String getProperty(String key, String[] args) {
		String prop = getProperty(key);
		Object[] objArgs = null;
		if (args != null) {
			List<String> argList = Arrays.asList(args);
			objArgs = argList.toArray();
		}
		return MessageFormat.format(prop, objArgs);
	}

	/**
	 * Get "NETWORK_CONFIG_FILE" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "NETWORK_CONFIG_FILE" value
	 */
	public String getNetworkConfigFile() {
		// Plain concatenation with no separator added: BASE_PATH "/opt/fabric/" and "network.yaml"
		// give "/opt/fabric/network.yaml", so BASE_PATH must end with "/".
		return getProperty(BasePath) + getProperty(NetworkConfigFile);
	}

	/**
	 * Get "SDK_CONFIG_FILE" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "SDK_CONFIG_FILE" value
	 */
	public String getSDKConfigFile() {
		return getProperty(BasePath) + getProperty(SDKConfigFile);
	}

	/**
	 * Get "PARAMETER_CONFIG_FILE" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "PARAMETER_CONFIG_FILE" value
	 */
	public String getParameterConfigFile() {
		return getProperty(BasePath) + getProperty(ParameterConfigFile);
	}

	/**
	 * Get "ARTIFACTS_PATH" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "ARTIFACTS_PATH" value
	 */
	public String getArtifactsPath() {
		return getProperty(BasePath) + getProperty(ArtifactsPath);
	}

	/**
	 * Get "GO_PATH" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "GO_PATH" value
	 */
	public String getGoPath() {
		return getProperty(BasePath) + getProperty(GoPath);
	}

	/**
	 * Get "POLICY_PATH" value from sdkservice.properties file, prefixed with "BASE_PATH"
	 * @return "BASE_PATH" + "POLICY_PATH" value
	 */
	public String getPolicyPath() {
		return getProperty(BasePath) + getProperty(PolicyPath);
	}

	/**
	 * Get "IPFS_API" value from sdkservice.properties file
	 * @return "IPFS_API" value
	 */
	public String getIpfsApi() {
		return getProperty(IpfsApi);
	}

}
