package com.ibm.fabric.sdk.sql.util;

/**
 * 发送到kafka的消息: 交易ID与合约返回
 */
public class KafkaMessage {

	private String transactionId;// 交易ID

	private String msg;// 合约返回的内容

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
