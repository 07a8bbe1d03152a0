package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Logic服务
 */
@Service
public class LogicService {

    private final LogicMapper logicMapper;

    public LogicService(LogicMapper logicMapper) {
        this.logicMapper = logicMapper;
    }

    /**
     * 执行Logic
     *
     * @param logicName 逻辑别名
     * @param values    入参
     * @return 执行结果
     */
    public Object run(String logicName, String values) {
        String path = logicMapper.getValue(logicName).getPath();
        String source = ResourceIndexer.getString(ResourceType.LOGIC, logicName, path);
        return new Program(source).run(new JSONObject(values));
    }

    /**
     * 异步执行Logic
     *
     * @param logicName 逻辑别名
     * @param values    入参
     * @return 执行结果
     */
    public CompletableFuture<Object> runAsync(String logicName, String values) {
        return CompletableFuture.supplyAsync(() -> run(logicName, values));
    }
}
