/*
 * Exposes business logic over HTTP at /logic/{logicName}. Each request becomes JSON text for
 * LogicService.runMain, and the result is shaped into an R response. GET uses the query
 * parameters; POST uses the body, and any body that is not a JSON object is wrapped together with
 * the request headers. runMain copies headers returned by the logic onto the response, reduces the
 * result to a map or list, and applies the status, data and msg convention. clearall empties the
 * logic and SQL caches.
 */
package com.af.v4.system.restful.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.service.LogicService;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 逻辑服务
 *
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 以GET方式调用Logic，请求参数作为Logic参数
     *
     * @param logicName 逻辑别名
     * @return 执行结果
     */
    @Log(title = "调用Logic(GET)", businessType = BusinessType.LOGIC)
    @GetMapping(value = "{logicName}", produces = "application/json")
    public R<Object> runGet(@PathVariable("logicName") String logicName, HttpServletResponse response, HttpServletRequest request) {
        // Parameter values are string arrays, so each becomes a JSON array. For example,
        // ?id=5&id=6 gives {"id":["5","6"]}, and a single ?id=5 still gives {"id":["5"]}.
        Map<String, String[]> parameterMap = request.getParameterMap();

        JSONObject params = new JSONObject(parameterMap);
        String values = params.toString();
        return runMain(logicName, values, response);
    }

    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @PostMapping(value = "{logicName}", produces = "application/json")
    public R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String values, HttpServletResponse response, HttpServletRequest request) {
        values = this.getValues(values, request);

        return runMain(logicName, values, response);
    }

    /**
     * 清理所有缓存
     */
    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearall", produces = "application/json")
    public R<String> clearAllCache() {
        ResourceMapper.clearLogicCache();
        ResourceMapper.clearSqlCache();
        return R.ok("ok");
    }

    private String getValues(String values, HttpServletRequest request) {
        // Only text whose first character is "{" passes through unchanged. Anything else,
        // including a JSON array or text with leading whitespace, becomes {"str": body, "header":
        // {...}}, with one value per header name as returned by getHeader.
        if (!values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("str", values);
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    header.put(headerName, request.getHeader(headerName));
                }
                paramJson.put("header", header);
            }

            values = paramJson.toString();
        }
        return values;
    }

    /**
     * 执行 Logic
     *
     * @param logicName 逻辑别名
     * @param values    参数值
     * @param response  响应，用于写入Logic返回的header
     * @return 执行结果
     */
    private R<Object> runMain(String logicName, String values, HttpServletResponse response) {
        Object runResult = this.logicService.runMain(logicName, values);

        if (runResult instanceof JSONObject object) {
            // A result holding both "header" and "content" is treated as an envelope. Each header
            // entry is written to the response as text, and only the content is returned.
            if (object.has("header") && object.has("content")) {
                JSONObject paramHeader = object.getJSONObject("header");
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key, String.valueOf(paramHeader.get(key)));
                }
                runResult = object.get("content");
            }
        }

        Object result;
        // Results are reduced to a map or list, and a scalar becomes {"value": text}; a returned
        // 42 yields {"value":"42"}. runResult is not null here because LogicService.runMain
        // replaces null with an empty string.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if ((runResult instanceof Map) || (runResult instanceof Collection)) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>(1);
            objResult.put("value", runResult.toString());
            result = objResult;
        }

        if (result instanceof Map<?, ?> map) {
            // A status given as a number or as numeric text is honoured. {"status":200,"data":x}
            // returns x, and {"status":500,"msg":"m"} fails with 500 and "m". Any other shape,
            // such as status 200 without data, returns the whole map.
            if (map.containsKey("status")) {
                Object statusValue = map.get("status");
                int status = statusValue instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(statusValue));
                if ((status == 200) && map.containsKey("data")) {
                    return R.ok(map.get("data"));
                } else if ((status != 200) && map.containsKey("msg")) {
                    return R.fail(status, (String)map.get("msg"));
                }
            }
        }
        return R.ok(result);
    }
}
