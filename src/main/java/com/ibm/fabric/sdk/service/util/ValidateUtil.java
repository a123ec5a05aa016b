/*
 * Static helpers that probe whether a TCP host and port accept a connection, and that build a
 * one-item error list whose code and message come from PropertiesUtil's configured
 * missing-or-invalid-argument entries.
 */
package com.ibm.fabric.sdk.service.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.ibm.fabric.sdk.service.entity.Error;

/**
 * 工具类
 */
public class ValidateUtil {

	private static Logger logger = Logger.getLogger(ValidateUtil.class);

	/**
	 * 测试主机端口是否可连接
	 * 
	 * @param host
	 * @param port
	 * @return true可连接，false不可连接
	 */
	public static boolean isHostConnectable(String host, int port) {
		Socket socket = new Socket();
		try {
			// The connect waits at most 10 seconds; any IOException, including a timeout or a
			// refused connection, is logged and makes the method return false.
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(30000);
		} catch (IOException e) {
			logger.error(String.format("测试主机 %s 端口号 %s 链接错误: %s", host, port, e.getMessage().toString()));
			return false;
		} finally {
			try {
				// The finally block closes the socket on both the success and failure paths; a
				// failure to close is only logged and does not change the returned value.
				socket.close();
			} catch (IOException e) {
				logger.error(String.format("测试关闭主机链接错误: %s", e.getMessage().toString()));
			}
		}
		return true;
	}

	/**
	 * 获取错误消息列表
	 * 
	 * @param field
	 * @return
	 */
	public static List<Error> getErrorMessage(String field) {
		// Error here is the project's com.ibm.fabric.sdk.service.entity.Error, not
		// java.lang.Error; the returned list always holds exactly one entry, whose message
		// template is filled with the field name.
		List<Error> errors = new ArrayList<Error>();
		Error error = new Error();
		error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId));
		error.setStatement(
				PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[] { field }));
		errors.add(error);
		return errors;
	}

}
