package com.ibm.fabric.sdk.entity;

/**
 * Block 对象
 */
public class SampleBlock {
	private String blockNumber;// 区块号
	private String previousHash;// 上一个区块hash
	private String currentHash;// 当前区块hash
	private String dataHash;// 数据hash

	public String getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(String blockNumber) {
		this.blockNumber = blockNumber;
	}

	public String getPreviousHash() {
		return previousHash;
	}

	public void setPreviousHash(String previousHash) {
		this.previousHash = previousHash;
	}

	public String getCurrentHash() {
		return currentHash;
	}

	public void setCurrentHash(String currentHash) {
		this.currentHash = currentHash;
	}

	public String getDataHash() {
		return dataHash;
	}

	public void setDataHash(String dataHash) {
		this.dataHash = dataHash;
	}
}
