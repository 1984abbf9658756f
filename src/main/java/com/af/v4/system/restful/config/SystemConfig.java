/*
 * Reads the system version alias from Redis and blocks until it is present. getVersionAliasValue
 * retries every 1.5 seconds and logs a waiting message each time, until the key holds a value. An
 * interrupt during the sleep ends the wait with an unchecked exception wrapping the
 * InterruptedException.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.common.redis.RedisService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class SystemConfig {
    private final RedisService redisService;

    public static final String STANDARD_VERSION_VALUE = "standard";
    public static final String VERSION_ALIAS_KEY = "System@versionAlias";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);

    public SystemConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    public String getVersionAliasValue() {
        String versionAliasValue = redisService.get(VERSION_ALIAS_KEY);
        while (versionAliasValue == null) {
            LOGGER.info("等待af-system服务设置系统定制版本别名，请检查af-system服务是否正常启动...");
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            versionAliasValue = redisService.get(VERSION_ALIAS_KEY);
        }
        return versionAliasValue;
    }
}
