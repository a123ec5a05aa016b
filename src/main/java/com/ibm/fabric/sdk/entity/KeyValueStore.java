package com.ibm.fabric.sdk.entity;

/**
 * 键值存储对象
 */
public class KeyValueStore {
	private String storeKey;
	private String storeValue;

	public String getStoreKey() {
		return storeKey;
	}

	public void setStoreKey(String storeKey) {
		this.storeKey = storeKey;
	}

	public String getStoreValue() {
		return storeValue;
	}

	public void setStoreValue(String storeValue) {
		this.storeValue = storeValue;
	}

}
