package com.af.v4.system.common.expression.core;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身：af表达式语言无法获得，此类把Logic的编译与执行交给Apache Commons JEXL
 */
public class Program {

    private static final JexlEngine ENGINE = new JexlBuilder().create();

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    /**
     * 编译，语法错误时抛出RuntimeException
     *
     * @return 编译结果
     */
    public JexlScript parse() {
        return ENGINE.createScript(source);
    }

    /**
     * 执行，入参绑定为data
     *
     * @param data 入参
     * @return 执行结果，Map转为JSONObject，集合与数组转为JSONArray
     */
    public Object run(JSONObject data) {
        MapContext context = new MapContext();
        context.set("data", data.toMap());
        Object result = parse().execute(context);
        if (result instanceof Map<?, ?> map) {
            return new JSONObject(map);
        }
        if (result instanceof Collection<?> || (result != null && result.getClass().isArray())) {
            return new JSONArray(result);
        }
        return result;
    }
}
