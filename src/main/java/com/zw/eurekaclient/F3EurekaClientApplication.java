/*
 * Boots the Spring application as a Eureka client with caching and scheduling turned on, scanning
 * every package under com.zw so the components, caches and connection handling below are all
 * picked up.
 */
package com.zw.eurekaclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 部颁协议接入客户端
 */
@SpringBootApplication
@EnableEurekaClient
@EnableCaching
@EnableScheduling
@ComponentScan(basePackages = {"com.zw.**.**"})
public class F3EurekaClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(F3EurekaClientApplication.class, args);
    }

}
