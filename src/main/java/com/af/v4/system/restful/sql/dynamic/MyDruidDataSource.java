package com.af.v4.system.restful.sql.dynamic;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * db.dataSourceList 中的一个数据源（name、url、username、password、driverClassName）
 */
public class MyDruidDataSource extends DruidDataSource {
}
