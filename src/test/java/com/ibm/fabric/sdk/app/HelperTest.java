package com.ibm.fabric.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class HelperTest {

	@Test
	public void keepsChannelsOrgsAndChaincodesInTheNetworkFile() throws Exception {
		String channel = "bookkeeping" + System.nanoTime();
		assertFalse(Helper.checkChannel(channel));
		Helper.setOrgsForChannel(channel, "peerOrg1");
		assertTrue(Helper.getOrgsForChannel(channel).isEmpty());

		Helper.setChannel(channel, null);
		assertTrue(Helper.checkChannel(channel));
		Helper.setOrgsForChannel(channel, "peerOrg1");
		Helper.setOrgsForChannel(channel, "peerOrg2");
		Helper.setOrgsForChannel(channel, "peerOrg1");
		assertEquals(new HashSet<>(Arrays.asList("peerOrg1", "peerOrg2")), Helper.getOrgsForChannel(channel));

		Helper.setChaincodesInfoForChannel(channel, "cc#github.com/cc#1", "Installed");
		Helper.setChaincodesInfoForChannel(channel, "cc#github.com/cc#2", "Installed");
		Helper.setChaincodesInfoForChannel(channel, "other#github.com/other#1", "Instantiated");
		assertEquals("cc#github.com/cc#2", Helper.getChaincodesInfoForChannel(channel, "cc", "Installed"));
		assertEquals("other#github.com/other#1", Helper.getChaincodesInfoForChannel(channel, "other", "Instantiated"));
		assertNull(Helper.getChaincodesInfoForChannel(channel, "cc", "Instantiated"));
	}
}
