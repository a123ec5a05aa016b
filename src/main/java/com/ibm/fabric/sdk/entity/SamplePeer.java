package com.ibm.fabric.sdk.entity;

/**
 * peer 对象 (SamplePeerList 的元素)
 */
public class SamplePeer {
}
