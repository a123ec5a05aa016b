package com.ibm.fabric.sdk;

import com.ibm.fabric.sdk.app.Router;
import com.ibm.fabric.sdk.sql.util.ExecutorsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 启动类: 标准输入每行一次调用, 字段以空格分隔, 输出 Router 返回的 JSON
 * EnrollUser | CreateChannel | JoinChannel | InstallChaincode
 * 方法名 orgName userName functionName argumentJson [chaincodePath]
 */
public class Main {
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] fields = line.trim().split(" ");
			if (fields.length == 1)
				System.out.println(Router.routeMethods(fields[0]));
			else
				System.out.println(Router.routeMethods(fields[0], field(fields, 1), field(fields, 2), field(fields, 3),
						field(fields, 4), field(fields, 5)));
		}
		// 等待异步交易完成后退出
		ExecutorService executorService = ExecutorsUtil.getInstance();
		executorService.shutdown();
		executorService.awaitTermination(5, TimeUnit.MINUTES);
		System.exit(0);
	}

	private static String field(String[] fields, int index) {
		return index < fields.length ? fields[index] : null;
	}
}
