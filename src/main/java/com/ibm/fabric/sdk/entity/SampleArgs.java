/*
 * Mutable holder for three string values (query type, argument type and argument) with plain
 * accessors; nothing validates or defaults them, so unset fields read as null.
 */
package com.ibm.fabric.sdk.entity;

/**
 * 参数对象
 */
public class SampleArgs {
	private String queryType;
	private String argType;
	private String arg;

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getArgType() {
		return argType;
	}

	public void setArgType(String argType) {
		this.argType = argType;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

}
