/*
 * Reads plugins.json and, while it is being constructed, creates one instance per registered alias
 * through the no-argument constructor of the class named by that alias's class property.
 */
package com.af.v4.system.restful.mapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 插件注册表（plugins.json），启动时为每个插件创建一个实例
 */
@Component
public class PluginMapper extends AbstractResourceMapper {
    private final Map<String, Map<String, Object>> plugins = new HashMap<>();

    public PluginMapper() throws ReflectiveOperationException {
        super("plugins.json");
        for (Map.Entry<String, Map<String, String>> entry : registrations.entrySet()) {
            // A class that cannot be found or built throws here, and that stops this bean, and so
            // the application, from starting.
            Object plugin = Class.forName(entry.getValue().get("class")).getDeclaredConstructor().newInstance();
            // The single instance is kept for the life of the mapper, so any state it holds
            // carries over between requests.
            plugins.put(entry.getKey(), Map.of("value", plugin));
        }
    }

    /**
     * 全部插件：别名 -> {value: 插件实例}
     */
    public Map<String, Map<String, Object>> getAllMap() {
        return plugins;
    }
}
