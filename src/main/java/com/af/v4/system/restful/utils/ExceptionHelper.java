/*
 * Turns a Throwable into the text printStackTrace would print, including its cause chain, so the
 * stack can be logged or returned as a String.
 */
package com.af.v4.system.restful.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public final class ExceptionHelper {
    private ExceptionHelper() {
    }

    /**
     * 取异常的完整堆栈文本
     */
    public static String stackToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
