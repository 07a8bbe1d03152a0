/*
 * Exposes logic scripts over HTTP under /logic, where the path segment names the logic and the
 * request body or query parameters become its JSON string input. getRequestParams builds that
 * string. runMain runs the logic synchronously through LogicService and turns its result into an R
 * response, while runAsync starts it without waiting. A JSON result may carry response headers
 * plus a content part, and a map result may carry status, data and msg that select a success or
 * failure R. clearAll empties the logic and SQL caches held by ResourceIndexer.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.resource.core.ResourceIndexer;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口调度
 *
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);
    /**
     * 此字符串作为键返回的是header
     */
    private static final String RESPONSE_HEADER = "header";
    /**
     * 此字符串作为键返回的是实体体
     */
    private static final String RESPONSE_CONTENT = "content";
    /**
     * 此字符串作为键返回的是值
     */
    private static final String RESPONSE_VALUE = "value";

    /**
     * 服务
     */
    private final LogicService logicService;

    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    /**
     * 调度Logic
     *
     * @param logicName 逻辑别名
     * @param values    入参
     * @param response  servlet请求响应对象
     * @param request   servlet请求
     * @return 调用结果
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "{logicName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public R<Object> run(@PathVariable("logicName") String logicName, @RequestBody(required = false) String values, HttpServletResponse response, HttpServletRequest request) {
        String params = getRequestParams(values, request);
        return runMain(logicName, params, response);
    }

    /**
     * 异步调度logic
     *
     * @param logicName 逻辑别名
     * @param values    入参
     * @param request   servlet请求
     * @return 调用结果
     */
    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public R<Object> runAsync(@PathVariable("logicName") String logicName, @RequestBody(required = false) String values, HttpServletRequest request) {
        String params = getRequestParams(values, request);
        // The endpoint returns "ok" at once without waiting for the logic; when it completes, only
        // a non-null result is logged.
        logicService.runAsync(logicName, params).whenComplete((o, e) -> {
            if (o != null) {
                LOGGER.info("异步调用结果：{}", o);
            }
        });
        return R.ok("ok");
    }

    /**
     * 清理所有缓存
     *
     * @return 执行结果
     */
    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearAll", produces = {MediaType.APPLICATION_JSON_VALUE})
    public R<String> clearAllCache() {
        // Both caches held by ResourceIndexer are cleared in one call; nothing here limits which
        // entries go.
        ResourceIndexer.clearLogicCache();
        ResourceIndexer.clearSqlCache();
        return R.ok("ok");
    }


    /**
     * 获取传入值
     *
     * @param values  调用入参，
     * @param request request请求
     * @return 字符串格式的入参
     */
    private String getValues(String values, HttpServletRequest request) {
        // Any body that is null or does not start with '{' is wrapped. For example, body abc
        // becomes {"str":"abc","header":{...}}. A JSON array body [1,2], or one with leading
        // spaces, is also wrapped as a string under str, since only a leading brace passes through
        // unchanged. A null body makes org.json drop the str key, leaving only header.
        if (values == null || !values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("str", values);
            Enumeration<String> headerNames = request.getHeaderNames();
            // Each header name maps to the single value getHeader returns, so a repeated header
            // keeps only its first value.
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String temp = headerNames.nextElement();
                    header.put(temp, request.getHeader(temp));
                }
                paramJson.put(RESPONSE_HEADER, header);
            }
            values = paramJson.toString();
        }
        return values;
    }

    /**
     * 获得请求值
     * <ev>
     * 1、若为未传值的GET请求，则取URL传入的参数。
     * 2、若为其他请求。则判别values传值是否为json,若不为json,则会封装一层json，同时将请求的
     * header存入header参数。
     * </ev>
     *
     * @param values  传入values
     * @param request servlet请求对象
     * @return 实际入参
     */
    private String getRequestParams(String values, HttpServletRequest request) {
        String params;
        // Only a GET with no body reads the query parameters; a GET with a body, or any other
        // method, goes through getValues.
        if (request.getMethod().equals(HttpMethod.GET.name())
                && Optional.ofNullable(values).isEmpty()) {
            // 拼接GET请求参数
            Map<String, String[]> parameterMap = request.getParameterMap();
            // Each parameter value is a String array, so GET /logic/x?a=1&a=2&b=3 yields
            // {"a":["1","2"],"b":["3"]}. Values stay arrays even when there is only one.
            JSONObject parameterMapObj = new JSONObject(parameterMap);
            params = parameterMapObj.toString();
        } else {
            params = getValues(values, request);
        }
        return params;
    }

    /**
     * 执行主要逻辑
     *
     * @param logicName logic别名
     * @param values    入参
     * @param response  响应
     * @return 输出结果
     */
    private R<Object> runMain(String logicName, String values, HttpServletResponse response) {
        Object runResult = logicService.run(logicName, values);
        // A JSONObject result holding both header and content is an envelope. Every header entry
        // is set on the HTTP response as text, and only content is carried on. With just one of
        // the two keys, the object passes through unchanged.
        if (runResult instanceof JSONObject object) {
            if (object.has(RESPONSE_HEADER) && object.has(RESPONSE_CONTENT)) {
                JSONObject paramHeader = object.getJSONObject(RESPONSE_HEADER);
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key, paramHeader.get(key) + "");
                }
                runResult = object.get(RESPONSE_CONTENT);
            }
        }
        Object result;
        // The result is normalised to plain Java types. A JSONObject becomes a Map and a JSONArray
        // becomes a List, while an existing Map or Collection is kept. Anything else, null
        // included, becomes a one-key map, such as {"value":"42"} for the number 42 or
        // {"value":null}.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>(1);
            objResult.put("value", runResult == null ? null : runResult.toString());
            result = objResult;
        }

        // 返回自定义状态码体
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            // A map with status picks the R form, and status must hold an int for this cast.
            // {"status":200,"data":x} gives R.ok(x) and {"status":500,"msg":"m"} gives
            // R.fail(500,"m"). Status 200 without data, or another status without msg, falls
            // through to R.ok of the whole map.
            int status = (int) map.get("status");
            if (status == 200 && map.containsKey("data")) {
                return R.ok(map.get("data"));
            } else if (status != 200 && map.containsKey("msg")) {
                return R.fail(status, (String) map.get("msg"));
            }
        }

        return R.ok(result);
    }


}
