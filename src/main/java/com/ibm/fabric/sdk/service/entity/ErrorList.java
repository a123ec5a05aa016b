package com.ibm.fabric.sdk.service.entity;

import java.util.List;

/**
 * 错误列表对象
 */
public class ErrorList {
	private List<Error> error;

	public List<Error> getError() {
		return error;
	}

	public void setError(List<Error> error) {
		this.error = error;
	}
}
