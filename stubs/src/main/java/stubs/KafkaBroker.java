/*
 * Stand-in host: a real Kafka broker (spring-kafka-test's EmbeddedKafkaBroker, with its own
 * ZooKeeper) on localhost:9092, with the service's consumer topic. Runs until stopped.
 */
package stubs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBroker {

    public static void main(String[] args) throws InterruptedException {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        String topic = args.length > 0 ? args[0] : "f3_808_forward";
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, topic).kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker on " + broker.getBrokersAsString() + ", topic " + topic);
        Thread.currentThread().join();
    }
}
