package com.ibm.fabric.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

import com.ibm.fabric.sdk.service.util.JacksonUtil;
import com.ibm.fabric.sdk.sql.util.Constants;
import com.ibm.fabric.sdk.sql.util.KafkaMessage;
import com.ibm.fabric.sdk.sql.util.KafkaUtils;
import com.ibm.fabric.sdk.util.ConfigUtil;

/**
 * 之后的一次运行 (新的 JVM, 在 RouterTest 之后): 通道由序列化的网络文件恢复; 异步调用提交后把消息发到 Kafka
 */
public class TestRouterLaterRun {

	private static String route(String method, String function, String json) {
		return Router.routeMethods(method, "peerOrg2", "user1", function, json, null);
	}

	private static String value(String json, String key) {
		return JacksonUtil.extractJsonValue(json, key);
	}

	@Test
	public void restoredChannelServesQueriesAndAnAsynchronousInvoke() throws Exception {
		assertEquals("10", value(value(route("QueryChaincode", "query", "{\"id\":\"a1\"}"), "content"), "amount"));

		// 打开异步调用开关
		Field field = ConfigUtil.class.getDeclaredField("parameter");
		field.setAccessible(true);
		((Properties) field.get(null)).setProperty("ASYN_INVOKE_SETTING", "true");

		Properties props = new Properties();
		props.put("bootstrap.servers", Constants.BOOTSTRAP_SERVERS);
		props.put("group.id", "later-run-" + System.nanoTime());
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(Collections.singletonList(Constants.TOPIC_NAME));
			String json = route("InvokeChaincode", "invoke", "{\"id\":\"b2\",\"tranCode\":\"0102\",\"amount\":\"20\"}");
			assertEquals(json, "00", value(json, "result"));
			String txId = value(value(json, "message"), "TransactionID");

			String message = null;
			long end = System.currentTimeMillis() + 120000;
			while (message == null && System.currentTimeMillis() < end)
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500)))
					if (txId.equals(value(record.value(), "transactionId")))
						message = record.value();
			assertNotNull("no Kafka message for " + txId, message);
			assertEquals("00", value(value(message, "msg"), "retCode"));

			String tx = route("QueryChannel", "query", "{\"queryType\":\"TransactionInfo\",\"argType\":\"TxID\",\"arg\":\"" + txId + "\"}");
			assertEquals("{\"result\":\"true\"}", value(tx, "content"));

			// 发送失败 (消息超过 1 MB) 时抛出异常, 而不是当作已确认
			KafkaMessage large = new KafkaMessage();
			large.setTransactionId(txId);
			large.setMsg(new String(new char[2 << 20]).replace('\0', 'x'));
			assertThrows(Exception.class, () -> KafkaUtils.sendMsgToKafka(large));
		}
	}
}
