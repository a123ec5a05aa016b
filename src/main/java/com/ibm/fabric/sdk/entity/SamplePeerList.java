/*
 * Mutable wrapper around a list of SamplePeer objects; the list is stored by reference and is null
 * until set.
 */
package com.ibm.fabric.sdk.entity;

import java.util.List;

/**
 * peer列表对象
 */
public class SamplePeerList {
	private List<SamplePeer> peerList;

	public List<SamplePeer> getPeerList() {
		return peerList;
	}

	public void setPeerList(List<SamplePeer> peerList) {
		this.peerList = peerList;
	}
}
