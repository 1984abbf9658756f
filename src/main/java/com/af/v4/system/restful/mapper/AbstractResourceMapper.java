/*
 * Loads a registry file from the classpath root into a map from alias to string properties, which
 * the logic, SQL and plugin registries extend. The constructor reads the file once. Subclasses
 * then read registrations directly, while getValue pairs an alias with its path property, or with
 * null when the alias is not registered.
 */
package com.af.v4.system.restful.mapper;

import cn.hutool.core.io.resource.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源注册表，从类路径根目录下的注册文件（如 logic.json）读取：别名 -> 注册属性
 */
public abstract class AbstractResourceMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceMapper.class);

    protected final Map<String, Map<String, String>> registrations = new HashMap<>();

    protected AbstractResourceMapper(String fileName) {
        // A missing file is not an error: the registry stays empty, so every lookup finds nothing.
        if (ResourceUtil.getResource(fileName) == null) {
            LOGGER.info("未找到注册文件{}，该类资源没有注册", fileName);
            return;
        }
        JSONObject json = new JSONObject(ResourceUtil.readUtf8Str(fileName));
        for (String alias : json.keySet()) {
            Map<String, String> res = new HashMap<>();
            // Every value is stored as its String.valueOf text, so a number 5 is kept as "5".
            // getJSONObject throws if an alias maps to anything but an object, and that aborts
            // construction.
            json.getJSONObject(alias).toMap().forEach((key, value) -> res.put(key, String.valueOf(value)));
            registrations.put(alias, res);
        }
        LOGGER.info("从{}加载了{}项注册", fileName, registrations.size());
    }

    /**
     * 取资源的别名和路径，未注册时路径为null
     */
    public CommonResource<String> getValue(String name) {
        Map<String, String> res = registrations.get(name);
        return new CommonResource<>(name, res == null ? null : res.get("path"));
    }

    /**
     * 已注册的资源
     *
     * @param <T> 路径类型
     */
    public static class CommonResource<T> {
        private final String alias;
        private final T path;

        public CommonResource(String alias, T path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public T getPath() {
            return path;
        }
    }
}
