/*
 * Starts the Spring Boot service, scanning every package under com.af.v4.system for components,
 * and registers the Jackson module that lets org.json JSONObject and JSONArray values be written
 * as JSON.
 */
package com.af.v4.system.restful;

import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 服务启动入口
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class RestfulApplication {
    public static void main(String[] args) {
        SpringApplication.run(RestfulApplication.class, args);
    }

    /**
     * 使Jackson能输出Logic返回的JSONObject、JSONArray
     */
    @Bean
    public JsonOrgModule jsonOrgModule() {
        return new JsonOrgModule();
    }
}
