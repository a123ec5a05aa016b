package com.ibm.fabric.sdk.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric_ca.sdk.HFCAClient;

/**
 * 组织对象: 网络配置中的一个机构及其用户与节点
 */
public class SampleOrg {
	private final String name;
	private final String mspid;
	private String domainName;
	private String caLocation;
	private Properties caProperties = null;
	private HFCAClient caClient;
	private SampleUser admin;
	private SampleUser peerAdmin;
	private Map<String, SampleUser> userMap = new HashMap<>();
	private Map<String, String> peerLocations = new HashMap<>();
	private Map<String, String> ordererLocations = new HashMap<>();
	private Map<String, String> eventHubLocations = new HashMap<>();
	private Set<Peer> peers = new HashSet<>();

	public SampleOrg(String name, String mspid) {
		this.name = name;
		this.mspid = mspid;
	}

	public String getName() {
		return name;
	}

	public String getMSPID() {
		return mspid;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getCALocation() {
		return caLocation;
	}

	public void setCALocation(String caLocation) {
		this.caLocation = caLocation;
	}

	public Properties getCAProperties() {
		return caProperties;
	}

	public HFCAClient getCAClient() {
		return caClient;
	}

	public void setCAClient(HFCAClient caClient) {
		this.caClient = caClient;
	}

	public SampleUser getAdmin() {
		return admin;
	}

	public void setAdmin(SampleUser admin) {
		this.admin = admin;
	}

	public SampleUser getPeerAdmin() {
		return peerAdmin;
	}

	public void setPeerAdmin(SampleUser peerAdmin) {
		this.peerAdmin = peerAdmin;
	}

	public void addUser(SampleUser user) {
		userMap.put(user.getName(), user);
	}

	public SampleUser getUser(String name) {
		return userMap.get(name);
	}

	public void addPeerLocation(String name, String location) {
		peerLocations.put(name, location);
	}

	public String getPeerLocation(String name) {
		return peerLocations.get(name);
	}

	public Set<String> getPeerNames() {
		return Collections.unmodifiableSet(peerLocations.keySet());
	}

	public void addOrdererLocation(String name, String location) {
		ordererLocations.put(name, location);
	}

	public String getOrdererLocation(String name) {
		return ordererLocations.get(name);
	}

	public Set<String> getOrdererNames() {
		return Collections.unmodifiableSet(ordererLocations.keySet());
	}

	public void addEventHubLocation(String name, String location) {
		eventHubLocations.put(name, location);
	}

	public String getEventHubLocation(String name) {
		return eventHubLocations.get(name);
	}

	public Set<String> getEventHubNames() {
		return Collections.unmodifiableSet(eventHubLocations.keySet());
	}

	public void addPeer(Peer peer) {
		peers.add(peer);
	}

	public Set<Peer> getPeers() {
		return Collections.unmodifiableSet(peers);
	}
}
