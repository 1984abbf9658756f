/*
 * Runs named business logic scripts with the Expression engine and turns their failures into
 * ServiceException. Request text is parsed into a JSON parameter object, and the logic name is
 * resolved to an alias and a resource path. The script source is then loaded and a parameter map
 * of plugin values and services is built. The script runs through LogicNewTranService when the
 * logic declares a data source, and directly here otherwise; afterwards the selection is cleared
 * and the elapsed time is logged. runMain is the entry point the controller uses, and remoteRun
 * forwards a call to another service.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.expression.exception.ExplicitException;
import com.af.v4.system.restful.mapper.AbstractResourceMapper;
import com.af.v4.system.restful.mapper.LogicMapper;
import com.af.v4.system.restful.mapper.PluginMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.utils.ExceptionHelper;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    private static final Logger LOGGER = LogManager.getLogger(LogicService.class);

    private final SqlService sqlService;
    private final LogicNewTranService logicNewTranService;
    private final ResourceMapper resourceMapper;
    private final RedisService redisService;
    private final RemoteLogicService remoteLogicService;
    private final RemoteEntityService remoteEntityService;
    private final EntityService entityService;
    private final PluginMapper pluginMapper;
    private final LogicMapper logicMapper;

    public LogicService(SqlService sqlService, LogicNewTranService logicNewTranService, ResourceMapper resourceMapper, RedisService redisService,
                        RemoteLogicService remoteLogicService, RemoteEntityService remoteEntityService, EntityService entityService, PluginMapper pluginMapper,
                        LogicMapper logicMapper) {
        this.sqlService = sqlService;
        this.logicNewTranService = logicNewTranService;
        this.resourceMapper = resourceMapper;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.remoteEntityService = remoteEntityService;
        this.entityService = entityService;
        this.pluginMapper = pluginMapper;
        this.logicMapper = logicMapper;
    }

    /**
     * 执行 逻辑
     *
     * @param name Logic 别名
     * @param str  参数
     * @return 结果Object
     */
    public Object run(String name, String str) {
        // Stays null when the text parses to a scalar, such as a number or a quoted string. In
        // that case run receives a null parameter object.
        JSONObject param = null;
        str = str.trim();

        // 判断body格式
        if (str.startsWith("<") && str.endsWith(">")) {
            // xml 格式
            param = new JSONObject();
            // Text that starts with "<" and ends with ">" after trimming is treated as XML and
            // passed on untouched under the "xml" key.
            param.put("xml", str);
        } else {
            // json 格式
            Object json = new JSONTokener(str).nextValue();

            if (json instanceof JSONObject object) {
                param = object;
                // For example, {"data":{"id":1}} yields
                // {"id":1,"standardData":"{\"data\":{\"id\":1}}"}. The request is reparsed from
                // str, so standardData holds the full request rather than the modified inner
                // object. A "data" value that is not an object, such as an array, leaves the whole
                // request as the parameter.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject data) {
                        // 取data作为参数，并添加standardData字段保存原始报文
                        param = data;
                        param.put("standardData", new JSONObject(str).toString());
                    }
                }
            } else if (json instanceof JSONArray array) {
                param = new JSONObject();

                param.put("arr", array);
            }
        }

        return this.run(name, param);
    }

    /**
     * 执行 业务逻辑
     *
     * @param name  Logic ID
     * @param param 参数值
     * @return 结果Object
     */
    public Object run(String name, JSONObject param) {
        // The mapper resolves the requested name to an alias and a path. The alias then replaces
        // name for logging, source loading and resource lookups.
        AbstractResourceMapper.CommonResource<String> commonResource = this.logicMapper.getValue(name);
        String path = commonResource.getPath();
        name = commonResource.getAlias();

        LOGGER.info("维护信息:开始执行Logic[" + name + "]，参数：" + param);

        // The start message is logged before this check, so an unknown logic still appears in the
        // log before the exception is thrown.
        if (path == null) {
            throw new ServiceException("业务逻辑未找到: " + name);
        }

        String source = this.resourceMapper.getString(ResourceType.LOGIC, name, path);

        // 执行Logic
        //  组织管道参数
        Map<String, Object> params = this.pluginMapper.getAllMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get("value")));
        // Each plugin contributes the "value" of its entry under the plugin's key, and
        // Collectors.toMap rejects null values, so every plugin needs one. The fixed entries put
        // here come afterwards and override any plugin with the same key.
        params.put("data", param);
        params.put("log", LOGGER);
        params.put("entity", this.entityService);
        params.put("remoteEntity", this.remoteEntityService);
        params.put("sql", this.sqlService);
        params.put("redis", this.redisService);
        params.put("logic", this);

        Object result;

        long begin = System.currentTimeMillis();
        try {

            // A logic configured with a dataSource switches to it, only if it differs from the
            // current selection, and runs through LogicNewTranService. Without one, the selection
            // is reset to null and the script runs here.
            Map<String, String> res = this.logicMapper.getRes(name);
            String dataSource = res.get("dataSource");
            if (dataSource != null) {
                LOGGER.info("维护信息:Logic[" + name + "]使用数据源：" + dataSource);
                if (!Objects.equals(dataSource, DynamicDataSource.getDataSource())) {
                    DynamicDataSource.setDataSource(dataSource);
                }
                result = this.logicNewTranService.runNewTranExpression(source, params);
            } else {
                DynamicDataSource.setDataSource(null);
                result = this.runExpression(source, params);
            }
        } finally {
            // Runs whether the script succeeds or throws, so the selection made above is cleared
            // after every run.
            DynamicDataSource.clearDataSource();

            long end = System.currentTimeMillis();
            long time = end - begin;
            String costMessage = "维护信息:执行Logic[" + name + "]耗时:" + time;
            // Durations of 8000 ms or more are logged as errors, 4000 to 7999 ms as warnings, and
            // shorter runs as info. A 5200 ms run is logged as a warning.
            if (time >= 8000) {
                LOGGER.error(costMessage);
            } else if (time >= 4000) {
                LOGGER.warn(costMessage);
            } else {
                LOGGER.info(costMessage);
            }
        }
        return result;
    }

    /**
     * 执行表达式
     *
     * @param source 表达式
     * @param params 参数Map
     * @return 结果Object
     */
    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

    /**
     * 执行逻辑的入口
     *
     * @param logicName 逻辑别名
     * @param values    参数值
     * @return 结果Object
     */
    public Object runMain(String logicName, String values) {
        try {
            Object result = this.run(logicName, values);

            // A null result becomes an empty string, so callers such as the controller always
            // receive a non-null value.
            if (result != null) {
                return result;
            } else {
                return "";
            }
        } catch (Exception ex) {
            throw this.buildServiceException(ex);
        }
    }

    private ServiceException buildServiceException(Exception ex) {
        ServiceException serviceException = null;
        // Checked in order: a ServiceException is reused as is, and an ExplicitException is copied
        // with its message, code and detail. Otherwise only a cause that is an
        // InvocationTargetException is unwrapped the same way. Any other exception becomes a
        // generic ServiceException whose message means server internal error.
        if (ex instanceof ServiceException e) {
            serviceException = e;
        } else if (ex instanceof ExplicitException e1) {
            serviceException = new ServiceException(e1.getMessage(), e1.getCode());
            serviceException.setDetailMessage(e1.getDetailMessage());
        } else {
            Throwable cause = ex.getCause();
            if (cause instanceof InvocationTargetException targetException) {
                if (targetException.getTargetException() instanceof ServiceException e) {
                    serviceException = e;
                } else if (targetException.getTargetException() instanceof ExplicitException e1) {
                    serviceException = new ServiceException(e1.getMessage(), e1.getCode());
                    serviceException.setDetailMessage(e1.getDetailMessage());
                }
            }
        }

        if (serviceException == null) {
            serviceException = new ServiceException();
            serviceException.setMessage("服务器内部错误");
        }

        // 输出堆栈跟踪的错误信息
        String stack = ExceptionLogService.getErrorInfo(ExceptionHelper.stackToString(ex), ExceptionLogService.BusinessType.LOGIC);
        // The stack text is computed for every failure, but it becomes the detail message only
        // when none was carried over from the exception.
        if (serviceException.getDetailMessage() == null) {
            serviceException.setDetailMessage(stack);
        }

        return serviceException;
    }

    /**
     * 远程调用逻辑
     *
     * @param serviceName 服务名称
     * @param logicName   逻辑别名
     * @param params      参数
     * @return JSONObject结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("维护信息:开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);
        long begin = System.currentTimeMillis();
        try {
            // The fourth argument "inner" is passed on every remote call, and the reply is
            // converted with parseResponseJson. The finally block logs the duration with the same
            // bands as run, even when the call throws.
            R<Object> logicResult = this.remoteLogicService.run(serviceName, logicName, params, "inner");
            return logicResult.parseResponseJson();
        } finally {
            long end = System.currentTimeMillis();
            long time = end - begin;
            String costMessage = "维护信息:远程调用Logic[" + logicName + "]耗时:" + time;
            if (time >= 8000) {
                LOGGER.error(costMessage);
            } else if (time >= 4000) {
                LOGGER.warn(costMessage);
            } else {
                LOGGER.info(costMessage);
            }
        }
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        // Serializes the object and delegates to the string overload.
        return this.remoteRun(serviceName, logicName, params.toString());
    }
}
