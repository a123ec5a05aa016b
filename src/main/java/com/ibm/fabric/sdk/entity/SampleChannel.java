/*
 * Mutable bean describing one channel as seen from a peer: the channel name, the peer location,
 * the block height, and the current and previous block hashes, all set and read through plain
 * accessors.
 */
package com.ibm.fabric.sdk.entity;

/**
 * Channel 对象
 */
public class SampleChannel {
	private String channelName;// channel名称
	private String peerLocation;// peer节点
	/**
	 * This is a primitive long, so a height that was never set reads as 0 rather than null.
	 */
	private long height;// 区块高度
	private String chainCurrentHash;// 区块当前hash
	private String chainPreviousHash;// 区块上一个hash

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getPeerLocation() {
		return peerLocation;
	}

	public void setPeerLocation(String peerLocation) {
		this.peerLocation = peerLocation;
	}

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	public String getChainCurrentHash() {
		return chainCurrentHash;
	}

	public void setChainCurrentHash(String chainCurrentHash) {
		this.chainCurrentHash = chainCurrentHash;
	}

	public String getChainPreviousHash() {
		return chainPreviousHash;
	}

	public void setChainPreviousHash(String chainPreviousHash) {
		this.chainPreviousHash = chainPreviousHash;
	}
}
