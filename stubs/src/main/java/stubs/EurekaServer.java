/*
 * Stand-in host: the real Eureka server of spring-cloud-starter-netflix-eureka-server on
 * localhost:8761, registering with nobody.
 */
package stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;

import java.util.Map;

@SpringBootApplication(exclude = KafkaAutoConfiguration.class)
@EnableEurekaServer
public class EurekaServer {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(EurekaServer.class);
        // Being defaults, these give way to command-line arguments or other property sources; with
        // both client flags off, this server neither registers itself nor fetches a registry.
        application.setDefaultProperties(Map.of(
                "server.port", "8761",
                "spring.application.name", "eureka-server",
                "eureka.client.register-with-eureka", "false",
                "eureka.client.fetch-registry", "false"));
        application.run(args);
    }
}
