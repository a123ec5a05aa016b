package com.ibm.fabric.sdk.service.util;

import java.io.IOException;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具类
 */
public class JacksonUtil {

	private static Logger logger = Logger.getLogger(JacksonUtil.class);

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJSon(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			logger.error(String.format("对象转换 JSON 错误: %s", e.getMessage()));
			return null;
		}
	}

	public static <T> T readValue(String json, Class<T> valueType) {
		try {
			return mapper.readValue(json, valueType);
		} catch (IOException e) {
			logger.error(String.format("JSON 转换对象错误: %s", e.getMessage()));
			return null;
		}
	}

	/**
	 * 获取 JSON 第一层字段的文本值, 字段不存在或 JSON 无效时返回 null
	 */
	public static String extractJsonValue(String json, String key) {
		JsonNode node = readField(json, key);
		if (node == null)
			return null;
		return node.isValueNode() ? node.asText() : node.toString();
	}

	/**
	 * 把 JSON 第一层的数组字段读入以该字段为成员的对象, 字段不存在时返回 null
	 */
	public static <T> T extractJsonArray(String json, String key, Class<T> valueType) {
		JsonNode node = readField(json, key);
		if (node == null)
			return null;
		return mapper.convertValue(mapper.createObjectNode().set(key, node), valueType);
	}

	private static JsonNode readField(String json, String key) {
		try {
			return mapper.readTree(json).get(key);
		} catch (IOException e) {
			logger.error(String.format("JSON 解析错误: %s", e.getMessage()));
			return null;
		}
	}
}
