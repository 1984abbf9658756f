/*
 * 替身：代替表达式引擎模块的 Expression。原引擎无法取得，这里交给 Spring 的 SpEL 执行：
 * 源码去掉首尾空白后按模板解析，表达式写在 {...} 中，参数Map作为根对象。
 */
package com.af.v4.system.expression;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 表达式执行入口
 */
public final class Expression {
    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private Expression() {
    }

    /**
     * 执行表达式
     *
     * @param source 表达式源码
     * @param params 参数Map
     * @return 执行结果：只有一个表达式时为其值，否则为拼接后的字符串
     */
    public static Object run(String source, Map<String, Object> params) {
        StandardEvaluationContext context = new StandardEvaluationContext(params);
        context.addPropertyAccessor(new MapAccessor());
        return PARSER.parseExpression(source.trim(), TEMPLATE).getValue(context);
    }
}
