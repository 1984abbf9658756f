/*
 * Reads a whole Clob into a String, starting at position 1 as JDBC Clob positions do, and rethrows
 * SQLException as an unchecked RuntimeException.
 */
package com.af.v4.system.restful.utils;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Clob工具
 */
public final class ClobUtil {
    private ClobUtil() {
    }

    /**
     * 读取Clob的全部内容
     */
    public static String getClobString(Clob clob) {
        try {
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new RuntimeException("读取Clob失败", e);
        }
    }
}
