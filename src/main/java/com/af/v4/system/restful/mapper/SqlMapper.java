/*
 * SQL registry read from sql.json. All lookups come from AbstractResourceMapper.
 */
package com.af.v4.system.restful.mapper;

import org.springframework.stereotype.Component;

/**
 * SQL语句注册表（sql.json）
 */
@Component
public class SqlMapper extends AbstractResourceMapper {
    public SqlMapper() {
        super("sql.json");
    }
}
