/*
 * Kafka topic name and broker list, each read once from PropertiesUtil's Kafka settings when this
 * class is first initialized.
 */
package com.ibm.fabric.sdk.sql.util;

import com.ibm.fabric.sdk.service.util.PropertiesUtil;

public class Constants {
	
	public static final String TOPIC_NAME = PropertiesUtil.getInstance().getKafkaProperty(PropertiesUtil.TopicName);// kafka的Topic，相当于主题

	public static final String BOOTSTRAP_SERVERS = PropertiesUtil.getInstance().getKafkaProperty(PropertiesUtil.Bootstrap_Servers);// kafka的集群broker
}
