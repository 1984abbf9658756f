/*
 * Logs an exception stack at error level, tagged with its business type, and returns the same
 * stack text unchanged so the caller can also put it into its error detail.
 */
package com.af.v4.system.restful.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常日志
 */
public final class ExceptionLogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionLogService.class);

    private ExceptionLogService() {
    }

    /**
     * 按业务类型记录异常堆栈
     *
     * @param stack        堆栈文本
     * @param businessType 业务类型
     * @return 写入异常详细信息的文本
     */
    public static String getErrorInfo(String stack, BusinessType businessType) {
        LOGGER.error("[{}]业务异常：\n{}", businessType, stack);
        return stack;
    }

    /**
     * 业务类型
     */
    public enum BusinessType {
        /**
         * 业务逻辑
         */
        LOGIC
    }
}
