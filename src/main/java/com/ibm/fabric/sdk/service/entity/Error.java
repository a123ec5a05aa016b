package com.ibm.fabric.sdk.service.entity;

/**
 * 错误对象
 */
public class Error {
	private String code;// 错误码
	private String statement;// 错误信息

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}
}
