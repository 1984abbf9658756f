/*
 * Runs logic source through Expression.run in a fresh transaction that suspends any current one
 * and rolls back on any Exception. The new transaction takes a new connection, so a data source
 * chosen before the call applies to it.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.expression.Expression;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在新事务中执行Logic，使其使用事先设置的数据源
 */
@Service
public class LogicNewTranService {
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Object runNewTranExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }
}
