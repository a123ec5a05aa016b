package com.ibm.fabric.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ibm.fabric.sdk.entity.SampleOrg;

public class ConfigUtilTest {

	private final ConfigUtil config = ConfigUtil.getConfig();

	@Test
	public void readsTheShippedParameterConfig() {
		assertArrayEquals(new String[] { "peerOrg1", "peerOrg2" }, config.getOrgNames());
		assertEquals(config.getOrgNames().length, config.getUserNames().length);
		assertArrayEquals(new String[] { "peer0.org2.example.com", "peer1.org2.example.com" },
				config.getPeerNames().get("peerOrg2"));
		assertEquals(3, config.getChaincodeInfos().get(config.getChannelNames()[0])[0].split("#").length);
		assertEquals("{}", config.getInitParameter());
	}

	@Test
	public void readsEachOrgOfTheNetworkConfig() {
		assertEquals(2, config.getOrgs().size());
		SampleOrg org = ConfigUtil.getSDKOrg("peerOrg2");
		assertEquals("Org2MSP", org.getMSPID());
		assertEquals("org2.example.com", org.getDomainName());
		assertEquals("http://localhost:8054", org.getCALocation());
		assertEquals("grpc://localhost:8056", org.getPeerLocation("peer1.org2.example.com"));
		assertEquals("grpc://localhost:8058", org.getEventHubLocation("peer1.org2.example.com"));
		assertEquals("grpc://localhost:7050", org.getOrdererLocation("orderer.example.com"));
		assertNull(ConfigUtil.getSDKOrg("peerOrg3"));
	}
}
