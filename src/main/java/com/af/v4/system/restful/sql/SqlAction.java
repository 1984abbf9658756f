/*
 * Runs native SQL on the Hibernate Session of the EntityManager bound to the caller's current
 * transaction. query turns rows into a JSONArray through StandardAliasTransformer, and
 * bulkSQLUpdate returns the affected row count. The session is looked up again on every call, so
 * each statement joins whatever transaction is active at that moment.
 */
package com.af.v4.system.restful.sql;

import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;

/**
 * 在当前事务的Hibernate Session上执行原生SQL
 */
@Component
public class SqlAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlAction.class);

    private final EntityManagerFactory entityManagerFactory;

    public SqlAction(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    public JSONArray query(String name, String sql) {
        return query(name, sql, null, null);
    }

    /**
     * 分页查询
     *
     * @param pageNo   页号，从0开始
     * @param pageSize 每页行数
     * @return 各行（列名小写）
     */
    public JSONArray query(String name, String sql, Integer pageNo, Integer pageSize) {
        LOGGER.debug("SQL[" + name + "]: " + sql);
        NativeQuery<?> query = getSession().createNativeQuery(sql);
        query.setResultTransformer(StandardAliasTransformer.INSTANCE);
        // Paging applies only when pageNo is non-null, and then pageSize must be non-null too.
        // Pages count from 0, so page 2 of size 10 starts at row 20.
        if (pageNo != null) {
            query.setFirstResult(pageNo * pageSize);
            query.setMaxResults(pageSize);
        }
        return new JSONArray(query.list());
    }

    /**
     * 执行更新语句
     *
     * @return 影响的行数
     */
    public Integer bulkSQLUpdate(String name, String sql) {
        LOGGER.debug("SQL[" + name + "]: " + sql);
        return getSession().createNativeQuery(sql).executeUpdate();
    }

    private Session getSession() {
        return EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory).unwrap(Session.class);
    }
}
