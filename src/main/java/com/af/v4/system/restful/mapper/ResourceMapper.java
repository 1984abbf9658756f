/*
 * Reads classpath text files as UTF-8 and caches each one in a map chosen by resource type and
 * keyed by name, so a file is read once until the cache for its type is cleared.
 */
package com.af.v4.system.restful.mapper;

import cn.hutool.core.io.resource.ResourceUtil;

import com.af.v4.system.restful.utils.enums.ResourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 资源文件读取，按类型和名称缓存
 */
@Component
public class ResourceMapper {
    private static final Map<ResourceType, Map<String, String>> CACHE = Map.of(
            ResourceType.LOGIC, new ConcurrentHashMap<>(),
            ResourceType.SQL, new ConcurrentHashMap<>());

    /**
     * 读取类路径下的资源文件（UTF-8）
     *
     * @param type 资源类型
     * @param name 资源名称
     * @param path 文件路径
     * @return 文件内容
     */
    public String getString(ResourceType type, String name, String path) {
        // The cache key is the name, not the path: after the first read, a call with the same name
        // returns the cached text even when a different path is passed.
        return CACHE.get(type).computeIfAbsent(name, key -> ResourceUtil.readUtf8Str(path));
    }

    /**
     * 清理业务逻辑缓存
     */
    public static void clearLogicCache() {
        CACHE.get(ResourceType.LOGIC).clear();
    }

    /**
     * 清理SQL缓存
     */
    public static void clearSqlCache() {
        CACHE.get(ResourceType.SQL).clear();
    }
}
