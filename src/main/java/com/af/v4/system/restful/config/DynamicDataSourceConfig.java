/*
 * Builds the application's primary routing data source from the connection pools bound under the
 * "db" configuration prefix. routingDataSource passes each listed pool through setProperties and
 * then registers it under its name. setProperties applies the shared pool sizes and timeouts, or
 * their defaults when they are unset, plus fixed eviction, validation, filter and driver-specific
 * settings. The first listed pool becomes the default target, so the list must be non-empty and
 * its order matters.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.restful.sql.dynamic.MyDruidDataSource;
import com.alibaba.druid.pool.DruidAbstractDataSource;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * 动态数据源加载
 */

@Configuration
@ConfigurationProperties(prefix = "db")
@Component
public class DynamicDataSourceConfig {
    /**
     * Pools bound from db.dataSourceList. Each entry's name is its routing key, and its driver
     * class name must be set because setProperties reads it without a null check.
     */
    private List<MyDruidDataSource> dataSourceList;

    private List<String> subClass;

    /**
     * Shared settings applied to every pool. A null value means the key was not configured, and
     * setProperties substitutes its default.
     */
    private Integer initialSize;
    private Integer minIdle;
    private Integer maxActive;
    private Integer maxWait;
    private Integer connectTimeout;
    private Integer socketTimeout;

    /**
     * 设置数据源路由，通过该类中的determineCurrentLookupKey决定使用哪个数据源
     */
    @Bean
    @Primary
    public DynamicDataSource routingDataSource() {
        // A pool whose name repeats an earlier one replaces it in this map, but the first list
        // element is still passed as the default target.
        Map<Object, Object> targetDataSources = new HashMap<>(dataSourceList.size());
        dataSourceList.forEach(item -> {
            setProperties(item);

            targetDataSources.put(item.getName(), item);
        });

        return new DynamicDataSource(dataSourceList.get(0), targetDataSources);
    }

    private void setProperties(DruidDataSource item) {
        Properties connectProperties = new Properties();

        // Each setting falls back when it is unconfigured. With db.maxActive absent, maxActive is
        // null and the pool gets 8; with db.maxActive=20 it gets 20.
        item.setInitialSize(Objects.requireNonNullElse(initialSize, 3));
        item.setMinIdle(Objects.requireNonNullElse(minIdle, 3));
        item.setMaxActive(Objects.requireNonNullElse(maxActive, 8));
        item.setMaxWait(Objects.requireNonNullElse(maxWait, 60000));
        item.setConnectTimeout(Objects.requireNonNullElse(connectTimeout, 10000));
        item.setSocketTimeout(Objects.requireNonNullElse(socketTimeout, 30000));

        // 配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
        item.setTimeBetweenEvictionRunsMillis(60000);
        // 配置一个连接在池中最小空闲时间，单位是毫秒
        item.setMinEvictableIdleTimeMillis(180000);
        // Idle connections are checked with the validation query chosen below, in place of checks
        // on borrow or on return.
        item.setTestWhileIdle(true);
        // 获得连接的时候不检测连接是否有效
        item.setTestOnBorrow(false);
        // 归还连接的时候不检测连接是否有效
        item.setTestOnReturn(false);
        item.setUseUnfairLock(true);

        String driverClassName = item.getDriverClassName();
        // Driver detection is a case-sensitive substring match on the class name. Only names
        // containing "SQLServer" or "Oracle" turn on statement caching, with up to 20 statements
        // per connection.
        if (driverClassName.contains("SQLServer") || driverClassName.contains("Oracle")) {
            item.setPoolPreparedStatements(true);
            item.setMaxPoolPreparedStatementPerConnectionSize(20);
            if (driverClassName.contains("SQLServer")) {
                item.setValidationQuery("select 1");
            } else {
                // Oracle receives the timeouts as driver properties, copied from the values just
                // set on the pool. They therefore follow db.connectTimeout and db.socketTimeout,
                // or the defaults above.
                connectProperties.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(item.getConnectTimeout()));
                connectProperties.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(item.getSocketTimeout()));
            }
        }
        // A pool whose validation query is still Druid's default gets "select 1 from dual". That
        // covers any pool where neither the SQL Server branch nor the bound configuration set one.
        if (Objects.equals(item.getValidationQuery(), DruidAbstractDataSource.DEFAULT_VALIDATION_QUERY)) {
            item.setValidationQuery("select 1 from dual");
        }

        // setFilters declares SQLException, which is rethrown unchecked so that creating this bean
        // fails rather than yielding a partly configured pool.
        try {
            // 配置监控统计拦截的filters
            item.setFilters("stat,slf4j");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // These properties replace the pool's connect properties as a whole, so the Oracle
        // timeouts added above travel in the same object. Slow SQL is flagged at 5000 ms.
        connectProperties.setProperty("druid.stat.mergeSql", "true");
        // 慢SQL记录
        connectProperties.setProperty("druid.stat.slowSqlMilli", "5000");
        item.setConnectProperties(connectProperties);
    }

    public List<MyDruidDataSource> getDataSourceList() {
        return dataSourceList;
    }

    public void setDataSourceList(List<MyDruidDataSource> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public Integer getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Integer initialSize) {
        this.initialSize = initialSize;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    public Integer getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(Integer maxActive) {
        this.maxActive = maxActive;
    }

    public Integer getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Integer maxWait) {
        this.maxWait = maxWait;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public List<String> getSubClass() {
        return subClass;
    }

    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }
}
