/*
 * Status codes: "00" marks success and "11" marks failure.
 */
package com.ibm.fabric.sdk.service.entity;

/**
 * 返回状态常量
 */
public class ResultConstants {
	public static String STATE_SUCCESS = "00";
	public static String STATE_FAIL = "11";
}
