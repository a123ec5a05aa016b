package com.ibm.fabric.sdk.util;

import java.lang.reflect.Field;

import org.hyperledger.fabric.sdk.helper.Config;

/**
 * Fabric SDK 配置: 重置 SDK 的配置单例, 并指向 SDKPropertiesUtil 指定的 SDK 配置文件
 */
public class ConfigHelper {

	// 重置 SDK 配置单例, 下次使用时重新读取配置文件
	public void clearConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		Field field = Config.class.getDeclaredField("config");
		field.setAccessible(true);
		field.set(null, null);
	}

	// 指定 SDK 配置文件
	public void customizeConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		System.setProperty(Config.ORG_HYPERLEDGER_FABRIC_SDK_CONFIGURATION, SDKPropertiesUtil.getInstance().getSDKConfigFile());
	}
}
