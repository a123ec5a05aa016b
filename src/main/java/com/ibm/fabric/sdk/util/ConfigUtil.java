package com.ibm.fabric.sdk.util;

import com.ibm.fabric.sdk.entity.SampleOrg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 网络配置与运行参数: 读取 SDKPropertiesUtil 指定的网络配置文件与参数配置文件
 */
public class ConfigUtil {

	private static Logger logger = Logger.getLogger(ConfigUtil.class);

	private static ConfigUtil config = null;

	private static final Properties network = new Properties();
	private static final Properties parameter = new Properties();
	private static final Map<String, SampleOrg> sampleOrgs = new LinkedHashMap<>();

	private ConfigUtil() {
		load(network, SDKPropertiesUtil.getInstance().getNetworkConfigFile());
		load(parameter, SDKPropertiesUtil.getInstance().getParameterConfigFile());
		for (String orgName : split(network.getProperty("ORGS"))) {
			String prefix = "org." + orgName + ".";
			SampleOrg org = new SampleOrg(orgName, network.getProperty(prefix + "mspid"));
			org.setDomainName(network.getProperty(prefix + "domname"));
			org.setCALocation(network.getProperty(prefix + "ca_location"));
			for (String[] location : locations(network.getProperty(prefix + "orderer_locations")))
				org.addOrdererLocation(location[0], location[1]);
			for (String[] location : locations(network.getProperty(prefix + "peer_locations")))
				org.addPeerLocation(location[0], location[1]);
			for (String[] location : locations(network.getProperty(prefix + "eventhub_locations")))
				org.addEventHubLocation(location[0], location[1]);
			sampleOrgs.put(orgName, org);
		}
	}

	public static synchronized ConfigUtil getConfig() {
		if (config == null) {
			config = new ConfigUtil();
		}
		return config;
	}

	private static void load(Properties properties, String file) {
		try (InputStream input = new FileInputStream(file)) {
			properties.load(input);
		} catch (IOException e) {
			logger.error(String.format("Failed to load config file from: %s", file));
			throw new UncheckedIOException(e);
		}
	}

	private static String[] split(String value) {
		return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	// 名称@地址 列表
	private static String[][] locations(String value) {
		String[] items = split(value);
		String[][] locations = new String[items.length][];
		for (int i = 0; i < items.length; i++)
			locations[i] = items[i].split("@", 2);
		return locations;
	}

	public String[] getOrgNames() {
		return split(parameter.getProperty("ORG_NAMES"));
	}

	public String[] getUserNames() {
		return split(parameter.getProperty("USER_NAMES"));
	}

	// 机构 -> peer 名称
	public Map<String, String[]> getPeerNames() {
		Map<String, String[]> peerNames = new HashMap<>();
		for (String orgName : getOrgNames())
			peerNames.put(orgName, split(parameter.getProperty("PEER_NAMES." + orgName)));
		return peerNames;
	}

	public String[] getChannelNames() {
		return split(parameter.getProperty("CHANNEL_NAMES"));
	}

	// 通道 -> 合约信息 (名称#路径#版本)
	public Map<String, String[]> getChaincodeInfos() {
		Map<String, String[]> chaincodeInfos = new HashMap<>();
		for (String channelName : getChannelNames())
			chaincodeInfos.put(channelName, split(parameter.getProperty("CHAINCODE_INFOS." + channelName)));
		return chaincodeInfos;
	}

	public String[] getPolicyFileNames() {
		return split(parameter.getProperty("POLICY_FILE_NAMES"));
	}

	public String getInitParameter() {
		String value = parameter.getProperty("INIT_PARAMETER", "").trim();
		return value.isEmpty() ? "{}" : value;
	}

	public boolean getCASetting() {
		return Boolean.parseBoolean(parameter.getProperty("CA_SETTING"));
	}

	public boolean getAsynInvokeSetting() {
		return Boolean.parseBoolean(parameter.getProperty("ASYN_INVOKE_SETTING"));
	}

	public String getCryptoConfigPath() {
		return network.getProperty("CRYPTO_CONFIG_PATH");
	}

	public static String getAdminName() {
		return parameter.getProperty("ADMIN_NAME");
	}

	public Collection<SampleOrg> getOrgs() {
		return sampleOrgs.values();
	}

	public static SampleOrg getSDKOrg(String name) {
		return sampleOrgs.get(name);
	}

	public Properties getOrdererProperties(String name) {
		return new Properties();
	}

	public Properties getPeerProperties(String name) {
		return new Properties();
	}

	public Properties getEventHubProperties(String name) {
		return new Properties();
	}

	public static long getOrdererWaitTime() {
		return Long.parseLong(parameter.getProperty("ORDERER_WAIT_TIME"));
	}

	public int getTransactionWaitTime() {
		return Integer.parseInt(parameter.getProperty("TRANSACTION_WAIT_TIME"));
	}

	public int getDeployWaitTime() {
		return Integer.parseInt(parameter.getProperty("DEPLOY_WAIT_TIME"));
	}

	public long getProposalWaitTime() {
		return Long.parseLong(parameter.getProperty("PROPOSAL_WAIT_TIME"));
	}
}
