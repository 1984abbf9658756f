/*
 * Turns a registered SQL name into SQL text, fills it from request parameters and runs it through
 * SqlAction as a paged query, a totals query or a bulk update. The shared first step is call:
 * sqlMapper gives the alias and path, resourceMapper loads the text, and Expression.run renders it
 * with the parameters. The query overloads take 1-based page numbers and log a shortened copy of
 * each result. queryTotal wraps the rendered SQL in an outer count and sum query after removing a
 * trailing order by.
 */
package com.af.v4.system.restful.service;

import cn.hutool.core.util.StrUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.restful.mapper.AbstractResourceMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.sql.SqlAction;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * sql请求处理器
 *
 */
@Service
public class SqlService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    /**
     * Alias pattern: one identifier of letters, digits or underscores that does not start with a
     * digit. The column pattern also allows one qualifier, e.g. "t.amount". sums text is checked
     * against these before it is spliced into the SQL.
     */
    private static final Pattern SUM_ALIAS_PATTERN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");
    private static final Pattern SUM_COLUMN_PATTERN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*(\\.[\\p{L}_][\\p{L}\\p{N}_]*)?");
    private final ResourceMapper resourceMapper;
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;

    public SqlService(ResourceMapper resourceMapper, SqlMapper sqlMapper, SqlAction sqlAction) {
        this.resourceMapper = resourceMapper;
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }

    public String getSQL(String name, JSONObject params) {
        return call(name, params);
    }

    /**
     * The optional "sums" entry in params is either an array of column names or an object mapping
     * alias to column, and each one adds a sum column to the totals row.
     */
    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }
        // sql
        String sql = this.call(name, params);

        // 构造新 sql
        sql = filterOutOrderBy(sql, sums);
        // 调用查询
        JSONArray array = sqlAction.query(name, sql);

        // The outer query has only aggregates and no group by, so it returns one row.
        return array.getJSONObject(0);
    }

    /**
     * Parameters come from the "data" member and sums from the top-level "sums" member. Null or
     * empty text means no parameters and no sums.
     */
    public JSONObject queryTotal(String name, String jsonText) {
        Object sums = null;
        JSONObject param = null;
        if (jsonText == null || jsonText.isEmpty()) {
            param = new JSONObject();
        } else {
            JSONObject json = new JSONObject(jsonText);
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }
            if (json.has("sums")) {
                sums = json.get("sums");
            }
        }
        String sql = this.call(name, param);
        // 构造新 sql
        sql = filterOutOrderBy(sql, sums);
        // 调用查询
        JSONArray array = sqlAction.query(name, sql);

        return array.getJSONObject(0);
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = this.call(name, params);
        // SqlAction takes a zero-based page index, so pageNo 1 becomes 0.
        JSONArray array = sqlAction.query(name, sql, pageNo - 1, pageSize);
        writeSqlResult(name, array);
        return array;
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        // A page size of zero or less means one page of 9999999 rows.
        return pageSize <= 0 ? query(name, params, 1, 9999999) : query(name, params,1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, 1, 1000);
    }

    /**
     * pageNo is raised to at least 1, and a pageSize below 1 becomes 9999999. Only the "data"
     * member is used as parameters.
     */
    public JSONArray query(String name, String jsonText, Integer pageNo, Integer pageSize) {
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize < 1) {
            pageSize = 9999999;
        }
        JSONObject param = null;
        if (jsonText == null || jsonText.isEmpty()) {
            param = new JSONObject();
        } else {
            param = new JSONObject(jsonText);
            param = param.has("data") ? param.getJSONObject("data") : new JSONObject();
        }
        return query(name, param, pageNo, pageSize);
    }

    public JSONArray query(String name, String jsonText, Integer pageSize) {
        return pageSize <= 0 ? query(name, jsonText, 1, 9999999) : query(name, jsonText,1, pageSize);
    }

    public JSONArray query(String name, String jsonText) {
        return query(name, jsonText, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql) {
        return querySQL(name, sql, 1, 1000);
    }

    public JSONArray querySQL(String name, String sql, Integer pageSize) {
        return pageSize <= 0 ? querySQL(name, sql, 1, 9999999) : querySQL(name, sql,1, pageSize);
    }

    /**
     * Runs the given SQL text as is, with no registry lookup or template rendering, under the same
     * paging rules as query.
     */
    public JSONArray querySQL(String name, String sql, Integer pageNo, Integer pageSize) {
        JSONArray array = sqlAction.query(name, sql, pageNo - 1, pageSize);
        writeSqlResult(name, array);
        return array;
    }

    public Integer update(String name, JSONObject params) {
        String sql = this.call(name, params);
        return updateSQL(name, sql);
    }

    public Integer updateSQL(String name, String sql) {
        return sqlAction.bulkSQLUpdate(name, sql);
    }

    public String call(String sqlName, JSONObject json) {
        AbstractResourceMapper.CommonResource<String> commonResource = sqlMapper.getValue(sqlName);
        // 这里直接拿到真实sql名 （非@code）
        sqlName = commonResource.getAlias();
        String path = commonResource.getPath();
        if (path == null) {
            throw new ServiceException("sql语句未注册！" + sqlName);
        }
        String sql = resourceMapper.getString(ResourceType.SQL, sqlName, path);
        // "${" is rewritten to "{" so that both placeholder forms are rendered alike by
        // Expression.
        if (sql.contains("${")) {
            sql = sql.replace("${", "{");
        }
        // Puts this service into the caller's JSON under "sql" so that templates can call back
        // into it. This changes the caller's object and replaces any existing "sql" key.
        json.put("sql", this);
        sql = Expression.run(sql, json.toMap()).toString();
        return sql;
    }

    /**
     * Builds "select sum(c) a, ..., count(*) n, 1 placeholder from ( source ) t_". Example:
     * "select a from t order by a" with sums ["amt"] gives "select sum(amt) amt, count(*) n, 1
     * placeholder from ( select a from t ) t_".
     */
    private String filterOutOrderBy(String source, Object sums) {
        // 去除末尾的order by，子查询或开窗函数中的order by（其后括号未闭合）不算
        String lower = source.toLowerCase();
        int idx = lower.lastIndexOf("order by");
        // An "order by" followed by more ')' than '(' sits inside parentheses, so the search moves
        // to an earlier match. Example: in "select row_number() over(order by id) r from t", the
        // tail has one ')' and no '(', so it is skipped and idx becomes -1.
        while (idx != -1 && StrUtil.count(lower.substring(idx), ')') > StrUtil.count(lower.substring(idx), '(')) {
            idx = lower.lastIndexOf("order by", idx - 1);
        }
        if (idx == -1) {
            // With no top-level order by, the whole source is kept.
            idx = source.length();
        }
        // 构造新 sql 语句
        StringBuilder sql = new StringBuilder("select ");
        // 处理sums
        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    // Array elements must be strings, or the cast fails. Each name serves as both
                    // the summed column and its alias.
                    String name = (String) arraySums.get(i);
                    checkSumName(name, SUM_ALIAS_PATTERN);
                    sql.append("sum(");
                    sql.append(name);
                    sql.append(") ");
                    sql.append(name);
                    sql.append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    // Object form: the key is the alias and the value is the column, e.g.
                    // {"total":"t.amount"} gives "sum(t.amount) total, ".
                    String value = objSums.getString(name);
                    checkSumName(name, SUM_ALIAS_PATTERN);
                    checkSumName(value, SUM_COLUMN_PATTERN);
                    sql.append("sum(");
                    sql.append(value);
                    sql.append(") ");
                    sql.append(name);
                    sql.append(", ");
                }
            }
        }
        // 添加总数
        if (idx != -1) {
            // The trailing ", " from the sum columns is followed by count(*), so the select list
            // stays valid. The source is cut just before the removed order by.
            sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        }
        return sql.toString();
    }

    private static void checkSumName(String name, Pattern pattern) {
        // The trimmed text must match the whole pattern. A null or a mismatch rejects the request
        // with ServiceException.
        if (name == null || !pattern.matcher(name.trim()).matches()) {
            throw new ServiceException("sums参数不合法：" + name);
        }
    }

    private void writeSqlResult(String name, JSONArray array) {
        String result = array.toString();
        int length = result.length();
        // Results longer than 2000 characters are cut and the number left out is noted, e.g. 2500
        // characters log 2000 plus a note of 500 more.
        if (length > 2000) {
            result = result.substring(0, 2000) + "...后续还有" + (length - 2000) + "个字符";
        }
        LOGGER.debug("SQL[" + name + "] Result: \n" + result);
    }
}
