/*
 * Builds the one F3ExecutorPool bean, named threadPoolExecutor, from the four F3ExecutorPool.*
 * properties; the placeholders have no defaults, so startup fails if any key is missing.
 */
package com.zw.eurekaclient.component;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class F3ExecutorPoolConfig {

    @Value("${F3ExecutorPool.corePoolSize}")
    private int corePoolSize;

    @Value("${F3ExecutorPool.maximumPoolSize}")
    private int maxPoolSize;

    @Value("${F3ExecutorPool.keepAliveTime}")
    private int keepAliveSeconds;

    @Value("${F3ExecutorPool.queueCapacity}")
    private int queueCapacity;

    @Bean(value = "threadPoolExecutor")
    public F3ExecutorPool threadPoolExecutor(){
        return new F3ExecutorPool(corePoolSize,maxPoolSize,keepAliveSeconds,queueCapacity);
    }

}
