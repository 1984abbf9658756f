/*
 * 替身：代替公共日志模块的业务类型枚举，只含本服务用到的取值。
 */
package com.af.v4.system.common.log.enums;

/**
 * 业务操作类型
 */
public enum BusinessType {
    /**
     * 调用Logic
     */
    LOGIC,
    /**
     * 清理缓存
     */
    CLEAR_CACHE
}
