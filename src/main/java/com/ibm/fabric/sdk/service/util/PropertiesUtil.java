package com.ibm.fabric.sdk.service.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesUtil {

	private static Logger logger = Logger.getLogger(PropertiesUtil.class);

	private static Properties properties = null;

	private static PropertiesUtil _instance = null;

	private static String configPath = "/service.properties";

	// 错误码与错误信息
	public static final String ArgMissInvalidId = "ArgMissInvalidId";
	public static final String ArgMissInvalidMsg = "ArgMissInvalidMsg";
	public static final String OtherExceptionId = "OtherExceptionId";
	public static final String OtherExceptionMsg = "OtherExceptionMsg";
	public static final String OrgNotExistId = "OrgNotExistId";
	public static final String OrgNotExistMsg = "OrgNotExistMsg";
	public static final String ChannelExistId = "ChannelExistId";
	public static final String ChannelExistMsg = "ChannelExistMsg";
	public static final String ChannelNotExistId = "ChannelNotExistId";
	public static final String ChannelNotExistMsg = "ChannelNotExistMsg";
	public static final String PeerJoinedId = "PeerJoinedId";
	public static final String PeerJoinedMsg = "PeerJoinedMsg";
	public static final String PeerNotExistId = "PeerNotExistId";
	public static final String PeerNotExistMsg = "PeerNotExistMsg";
	public static final String ChaincodeNotExistId = "ChaincodeNotExistId";
	public static final String ChaincodeNotExistMsg = "ChaincodeNotExistMsg";
	public static final String ChaincodeInstallFailedId = "ChaincodeInstallFailedId";
	public static final String ChaincodeInstallFailedMsg = "ChaincodeInstallFailedMsg";
	public static final String EndorserNotEnoughId = "EndorserNotEnoughId";
	public static final String EndorserNotEnoughMsg = "EndorserNotEnoughMsg";
	public static final String ProposalInconsistentId = "ProposalInconsistentId";
	public static final String ProposalInconsistentMsg = "ProposalInconsistentMsg";
	public static final String ProposalFailedId = "ProposalFailedId";
	public static final String ProposalFailedMsg = "ProposalFailedMsg";
	public static final String TransEventInvalidId = "TransEventInvalidId";
	public static final String TransEventInvalidMsg = "TransEventInvalidMsg";
	public static final String TransEventFailedId = "TransEventFailedId";
	public static final String TransEventFailedMsg = "TransEventFailedMsg";

	// Kafka
	public static final String TopicName = "KAFKA_TOPIC_NAME";
	public static final String Bootstrap_Servers = "KAFKA_BOOTSTRAP_SERVERS";

	// 应用
	public static final String ThreadNumber = "THREAD_NUMBER";
	private static final String KeyValueStoreFile = "KEY_VALUE_STORE_FILE";
	private static final String SerializedNetworkFile = "SERIALIZED_NETWORK_FILE";

	private PropertiesUtil() {
		constructProperty();
	}

	public void loadConf(String configPath) {
		try {
			InputStream fileInputStream = this.getClass().getResourceAsStream(configPath);
			if (fileInputStream == null) {
				logger.error(String.format("Failed to load property file from: %s", configPath));
				return;
			}
			try {
				properties.load(fileInputStream);
			} finally {
				fileInputStream.close();
			}
		} catch (FileNotFoundException e2) {
			logger.error(String.format("Failed to load property file from: %s", configPath));
			logger.error(e2.getMessage().toString());
		} catch (IOException exception) {
			logger.error(exception.getMessage().toString());
		}
	}

	private void constructProperty() {
		if (properties == null) {
			properties = new Properties();
			loadConf(configPath);
		}
	}

	public static synchronized PropertiesUtil getInstance() {
		if (_instance == null) {
			_instance = new PropertiesUtil();
		}
		return _instance;
	}

	private static String getProperty(String key) {
		String value;
		try {
			value = properties.getProperty(key, "");
			value = new String(value.getBytes("ISO-8859-1"), "UTF-8");
			if (value == null || value.trim().equals(""))
				return "";
			return value.trim();
		} catch (Exception e) {
			return " ";
		}
	}

	private String getProperty(String key, String[] args) {
		return MessageFormat.format(getProperty(key), (Object[]) args);
	}

	/**
	 * 获取错误码
	 */
	public String getErrId(String key) {
		return getProperty(key);
	}

	/**
	 * 获取错误信息, args 依次填入信息中的 {0}, {1} ...
	 */
	public String getErrMsg(String key, String... args) {
		return getProperty(key, args);
	}

	public String getKafkaProperty(String key) {
		return getProperty(key);
	}

	public int getAppPropertyInt(String key) {
		return Integer.parseInt(getProperty(key));
	}

	public static String getKeyValueStoreFile() {
		return getProperty(KeyValueStoreFile);
	}

	public static String getSerializedNetworkFile() {
		return getProperty(SerializedNetworkFile);
	}

}
