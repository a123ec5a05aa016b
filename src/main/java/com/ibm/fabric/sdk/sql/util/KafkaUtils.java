package com.ibm.fabric.sdk.sql.util;

import com.ibm.fabric.sdk.service.util.JacksonUtil;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.Logger;

public class KafkaUtils {

	private static Logger logger = Logger.getLogger(KafkaUtils.class);

	/**
	 * 把消息以JSON发送到kafka的Topic, 等待broker确认后返回; 发送失败时抛出异常
	 */
	public static void sendMsgToKafka(KafkaMessage kafkaMessage) throws Exception {
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, Constants.BOOTSTRAP_SERVERS);
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
			producer.send(new ProducerRecord<>(Constants.TOPIC_NAME, kafkaMessage.getTransactionId(),
					JacksonUtil.toJSon(kafkaMessage))).get();
		} catch (Exception e) {
			logger.error(String.format("发送至kafka失败 # %s # : %s", kafkaMessage.getTransactionId(), e.getMessage()));
			throw e;
		}
	}
}
