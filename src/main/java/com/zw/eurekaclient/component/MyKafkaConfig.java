/*
 * Binds the myKafka.* properties, including producer settings and topic names, and turns the
 * broker list and group id into consumer Properties. buildKafkaProperty fixes the other consumer
 * settings: auto commit is off so offsets must be committed by the consuming code, reading starts
 * from the earliest offset when the group has none committed, and both key and value are read as
 * Strings.
 */
package com.zw.eurekaclient.component;

import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MyKafkaConfig {

    @Value("${myKafka.bookers}")
    private String bookers;

    @Value("${myKafka.retry}")
    private Integer retry;

    @Value("${myKafka.ack}")
    private String ack;

    @Value("${myKafka.batchSize}")
    private Integer batchSize;

    @Value("${myKafka.bufferMemory}")
    private Integer bufferMemory;

    @Value("${myKafka.producer.topic.output808}")
    private String output808;

    @Value("${myKafka.consumer.topic.groupId}")
    private String groupId;

    @Value("${myKafka.consumer.topic.output808}")
    private String topic808;

    public Properties buildKafkaProperty() {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bookers);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        // With auto commit off, the 1000 ms commit interval on the next line has no effect.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        properties.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        properties.put("session.timeout.ms", "30000");
        properties.put("auto.offset.reset", "earliest");
        properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return properties;
    }
}
