/*
 * Serializable snapshot of a network: a set of channel names plus three maps keyed by channel
 * name, which hold each channel's organizations and its installed and instantiated chaincode info
 * as string-to-string maps. The constructor and setters store the given collections by reference,
 * so changes the caller makes later show through the getters, and the reverse holds too. The
 * fields start as empty collections, but the only constructor overwrites all four, so a null
 * argument leaves that field null.
 */
package com.ibm.fabric.sdk.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Channel信息对象
 */
public class SampleNetwork implements Serializable {
	/**
	 * This is a fixed serial version id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 8077132186383604356L;
	private Set<String> channelNames = new HashSet<String>();// channelName列表
	private Map<String, Set<String>> channelOrgsMap = new HashMap<String, Set<String>>();// 每个channel下的Org
	private Map<String, Map<String, String>> channelInstalledChaincodesInfoMap = new HashMap<String, Map<String, String>>();// 每个channel下的装载的链码信息
	private Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap = new HashMap<String, Map<String, String>>();// 每个channel下的实例化的合约信息

	public SampleNetwork(Set<String> channelNames, Map<String, Set<String>> channelOrgsMap,
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap,
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap) {
		this.channelNames = channelNames;
		this.channelOrgsMap = channelOrgsMap;
		this.channelInstalledChaincodesInfoMap = channelInstalledChaincodesInfoMap;
		this.channelInstantiatedChaincodesInfoMap = channelInstantiatedChaincodesInfoMap;
	}

	/**
	 * The accessors are named getChannels and setChannels while the field is channelNames, so
	 * bean-introspection tools see a property called channels.
	 */
	public Set<String> getChannels() {
		return channelNames;
	}

	public void setChannels(Set<String> channelNames) {
		this.channelNames = channelNames;
	}

	public Map<String, Set<String>> getChannelOrgsMap() {
		return channelOrgsMap;
	}

	public void setChannelOrgsMap(Map<String, Set<String>> channelOrgsMap) {
		this.channelOrgsMap = channelOrgsMap;
	}

	public Map<String, Map<String, String>> getChannelInstalledChaincodesInfoMap() {
		return channelInstalledChaincodesInfoMap;
	}

	public void setChannelInstalledChaincodesInfoMap(
			Map<String, Map<String, String>> channelInstalledChaincodesInfoMap) {
		this.channelInstalledChaincodesInfoMap = channelInstalledChaincodesInfoMap;
	}

	public Map<String, Map<String, String>> getChannelInstantiatedChaincodesInfoMap() {
		return channelInstantiatedChaincodesInfoMap;
	}

	public void setChannelInstantiatedChaincodesInfoMap(
			Map<String, Map<String, String>> channelInstantiatedChaincodesInfoMap) {
		this.channelInstantiatedChaincodesInfoMap = channelInstantiatedChaincodesInfoMap;
	}

}
