/*
 * Lazily creates one shared fixed-size thread pool; its thread count comes from an application
 * property that is read when the class loads.
 */
package com.ibm.fabric.sdk.sql.util;

import com.ibm.fabric.sdk.service.util.PropertiesUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorsUtil {
	/**
	 * 创建线程池类(单例)
	 */
	private static volatile ExecutorService _instance;

	private ExecutorsUtil() {
	}

	private static final int threadNumber = PropertiesUtil.getInstance()
			.getAppPropertyInt(PropertiesUtil.ThreadNumber);

	public static ExecutorService getInstance() {
		if (_instance == null) {
			synchronized (ExecutorsUtil.class) {
				// The second null check inside the lock, together with the volatile field, ensures
				// that concurrent first callers create only one pool.
				if (_instance == null) {
					_instance = Executors.newFixedThreadPool(threadNumber);
				}
			}
		}
		return _instance;
	}

}
