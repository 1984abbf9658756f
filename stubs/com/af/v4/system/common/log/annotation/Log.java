/*
 * 替身：代替公共日志模块的操作日志注解 Log，只是注解本身，不记录日志。
 */
package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志记录注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    /**
     * 模块标题
     */
    String title();

    /**
     * 业务类型
     */
    BusinessType businessType();
}
