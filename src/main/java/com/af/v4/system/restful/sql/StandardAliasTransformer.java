/*
 * Turns each Hibernate result row into an insertion-ordered map keyed by the lowercased column
 * alias, with values made JSON-friendly. Nulls become JSONObject.NULL, whole-number BigDecimals
 * become int or long, Dates become formatted date-time strings and Clobs become text. One shared
 * instance is used, and readResolve keeps it that way after deserialization.
 */
package com.af.v4.system.restful.sql;

import cn.hutool.core.date.DateUtil;

import com.af.v4.system.restful.utils.ClobUtil;

import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.transform.AliasedTupleSubsetResultTransformer;
import org.json.JSONObject;

/**
 * result set转json,并将所有name值转为小写
 */
public class StandardAliasTransformer extends AliasedTupleSubsetResultTransformer {

    public static final StandardAliasTransformer INSTANCE = new StandardAliasTransformer();

    private StandardAliasTransformer() {
    }

    @Override
    public boolean isTransformedValueATupleElement(String[] aliases, int tupleLength) {
        // No tuple element is passed through as the result, because each row becomes a map.
        return false;
    }

    @Override
    public Map<String, Object> transformTuple(Object[] tuple, String[] aliases) {
        return runTrans(tuple, aliases);
    }

    private static Map<String, Object> runTrans(Object[] tuple, String[] aliases) {
        Map<String, Object> obj = new LinkedHashMap<>();
        for (int i = 0; i < aliases.length; i++) {
            String alias = aliases[i];
            Object value = tuple[i];
            // Columns with a null alias are dropped from the map.
            if (alias != null) {
                if (value == null) {
                    value = JSONObject.NULL;
                } else if (value instanceof BigDecimal bigDecimal) {
                    // BigDecimals with a fractional part are kept unchanged.
                    if (isIntegerValue(bigDecimal)) {
                        long longValue = bigDecimal.longValue();
                        //int  -2,147,483,648 ~ 2,147,483,647
                        if (longValue >= Integer.MIN_VALUE && longValue < Integer.MAX_VALUE) {
                            value = (int) longValue;
                        } else {
                            value = longValue;
                        }
                    }
                } else if (value instanceof Date date) {
                    value = DateUtil.formatDateTime(date);
                } else if (value instanceof Clob clob) {
                    value = ClobUtil.getClobString(clob);
                }
                obj.put(alias.toLowerCase(), value);
            }
        }
        return obj;
    }

    private Object readResolve() {
        return INSTANCE;
    }

    private static boolean isIntegerValue(BigDecimal bd) {
        // Trailing zeros are stripped first: 12.00 becomes 12 with scale 0 (an integer), while
        // 12.50 becomes 12.5 with scale 1 (not an integer).
        return bd.stripTrailingZeros().scale() <= 0;
    }
}
