/*
 * Logic registry read from logic.json. getRes hands out the whole property map of an alias, or
 * null when the alias is unregistered.
 */
package com.af.v4.system.restful.mapper;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 业务逻辑注册表（logic.json）
 */
@Component
public class LogicMapper extends AbstractResourceMapper {
    public LogicMapper() {
        super("logic.json");
    }

    /**
     * 取业务逻辑的注册属性，如 dataSource
     */
    public Map<String, String> getRes(String name) {
        return registrations.get(name);
    }
}
