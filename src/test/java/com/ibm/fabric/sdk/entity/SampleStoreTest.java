package com.ibm.fabric.sdk.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.hyperledger.fabric.sdk.Enrollment;
import org.junit.Test;

public class SampleStoreTest {

	@Test
	public void keepsARegisteredAndEnrolledUserForALaterStore() throws Exception {
		File file = File.createTempFile("store", ".properties");
		SampleUser user = new SampleStore(file).getMember("user1", "peerOrg1");
		assertFalse(user.isRegistered());
		assertFalse(user.isEnrolled());
		PrivateKey key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
		user.setEnrollmentSecret("secret");
		user.setEnrollment(new SampleStore.StoreEnrollment(key, "CERT"));
		user.setMspId("Org1MSP");

		SampleUser again = new SampleStore(file).getMember("user1", "peerOrg1");
		assertTrue(again.isRegistered());
		assertTrue(again.isEnrolled());
		Enrollment enrollment = again.getEnrollment();
		assertEquals("CERT", enrollment.getCert());
		assertEquals(key, enrollment.getKey());
		assertEquals("Org1MSP", again.getMspId());
		assertFalse(new SampleStore(file).getMember("user1", "peerOrg2").isEnrolled());
	}
}
