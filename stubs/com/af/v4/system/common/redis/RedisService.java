/*
 * 替身：代替公共Redis模块的 RedisService，只含本服务调用到的 get，经 Spring Data Redis 读取真实的Redis。
 */
package com.af.v4.system.common.redis;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis服务
 */
@Component
public class RedisService {
    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 获取缓存的值
     *
     * @param key 缓存键
     * @return 缓存值，不存在时为null
     */
    public String get(String key) {
        return redisTemplate.opsForValue().get(key);
    }
}
