package com.ibm.fabric.sdk.service.entity;

import java.util.List;

/**
 * 返回结果对象
 */
public class Result {
	private String result;// 状态码, 见 ResultConstants
	private String content;// 返回内容
	private String message;// 返回消息
	private List<Error> errors;// 错误列表

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Error> getErrors() {
		return errors;
	}

	public void setErrors(List<Error> errors) {
		this.errors = errors;
	}
}
