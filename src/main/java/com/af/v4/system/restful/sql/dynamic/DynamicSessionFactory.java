/*
 * Extends Hibernate's SessionFactory with getters for the wrapped factory, its Configuration, its
 * Spring LocalSessionFactoryBean and its boot Metadata.
 */
package com.af.v4.system.restful.sql.dynamic;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.cfg.Configuration;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * 动态数据源自有接口
 *
 */
public interface DynamicSessionFactory extends SessionFactory {
    SessionFactory getHibernateSessionFactory();

    Configuration getConfiguration();

    LocalSessionFactoryBean getLocalSessionFactoryBean();

    Metadata getMetadata();
}
