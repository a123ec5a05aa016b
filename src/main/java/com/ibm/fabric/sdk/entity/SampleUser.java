package com.ibm.fabric.sdk.entity;

import java.io.Serializable;
import java.util.Set;

import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * 用户对象: 每次注册或登记后保存到 SampleStore
 */
public class SampleUser implements User, Serializable {
	private static final long serialVersionUID = 8077132186383604355L;

	private String name;
	private String organization;
	private String mspId;
	private String enrollmentSecret;
	private Enrollment enrollment = null;
	private transient SampleStore keyValStore;

	public SampleUser(String name, String org, SampleStore store) {
		this.name = name;
		this.organization = org;
		this.keyValStore = store;
	}

	void setStore(SampleStore store) {
		this.keyValStore = store;
	}

	String getOrganization() {
		return organization;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<String> getRoles() {
		return null;
	}

	@Override
	public String getAccount() {
		return null;
	}

	@Override
	public String getAffiliation() {
		return null;
	}

	@Override
	public Enrollment getEnrollment() {
		return enrollment;
	}

	public void setEnrollment(Enrollment enrollment) {
		this.enrollment = enrollment;
		keyValStore.saveMember(this);
	}

	@Override
	public String getMspId() {
		return mspId;
	}

	public void setMspId(String mspId) {
		this.mspId = mspId;
		keyValStore.saveMember(this);
	}

	public String getEnrollmentSecret() {
		return enrollmentSecret;
	}

	public void setEnrollmentSecret(String enrollmentSecret) {
		this.enrollmentSecret = enrollmentSecret;
		keyValStore.saveMember(this);
	}

	public boolean isRegistered() {
		return enrollmentSecret != null;
	}

	public boolean isEnrolled() {
		return enrollment != null;
	}
}
