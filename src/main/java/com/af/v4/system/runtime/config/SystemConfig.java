/*
 * Seeds and updates system parameters in the t_system_params table and mirrors each value into
 * Redis. Both startup (init) and updateParams pass a parameter map to initSystemParams. That
 * method uses a Redis loaded flag and a named Redis lock to decide whether this call writes the
 * row and the Redis keys. The flag is set once the table save succeeds, so later calls skip the
 * write, and updateParams clears it first to force one. Each call that completes then pushes the
 * Redis version alias into AbstractResourceMapper.
 */
package com.af.v4.system.runtime.config;

import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 系统参数配置
 *
 */
@Component
public record SystemConfig(RedisService redisService, EntityService entityService) {

    /** 默认系统配置表名 */
    private static final String CONFIG_TABLE_NAME = "t_system_params";

    /** 系统参数与redis字典 */
    private static final Map<String, String> PARAMS_DICTIONARY;

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);

    static {
        // Maps a table column name to the Redis key its value is cached under; only these two
        // columns have a key.
        PARAMS_DICTIONARY = new HashMap<>(2);
        PARAMS_DICTIONARY.put("f_version_alias", "System@versionAlias");
        PARAMS_DICTIONARY.put("f_tenant_uuid", "System@tenantUUID");
    }

    /**
     * 默认参数初始化
     */
    @PostConstruct
    public void init() {
        // These defaults are written only if the loaded flag is absent or false. After a first
        // successful load, a restart keeps the stored values instead of resetting both to
        // standard.
        Map<String, Object> paramsValueMap = new HashMap<>(2);
        paramsValueMap.put("f_version_alias", "standard");
        paramsValueMap.put("f_tenant_uuid", "standard");
        initSystemParams(paramsValueMap);
    }

    /**
     * 更新参数
     *
     * @param paramsValueMap 参数map
     */
    public void updateParams(JSONObject paramsValueMap) {
        // Clearing the flag first makes both checks in initSystemParams pass, so the given values
        // are written even when a load has already happened.
        redisService.set("System@SystemParamsIsLoaded", false);
        this.initSystemParams(paramsValueMap.toMap());
    }

    /**
     * 加载系统配置
     * 查询表中已有数据的id，将参数写入表中，并同步写入redis
     */
    private void initSystemParams(Map<String, Object> paramMap) {
        // 是否已加载完成
        Boolean isLoad = (Boolean) redisService.get("System@SystemParamsIsLoaded");
        // A missing flag counts as not loaded.
        if (isLoad == null) {
            isLoad = false;
        }
        if (!isLoad) {
            redisService.lock("System@SystemParamsIsLoaded_LOCK", () -> {
                // Re-checked inside the lock callback so that a load finished by another holder of
                // the same lock is not repeated.
                Boolean isLoad2 = (Boolean) redisService.get("System@SystemParamsIsLoaded");
                if (isLoad2 == null) {
                    isLoad2 = false;
                }
                if (!isLoad2) {
                    JSONArray array = entityService.findAll(CONFIG_TABLE_NAME);
                    String id = null;
                    // Only the first row's id is reused, so the saved object carries that row's
                    // id; with an empty table no id is set.
                    if (array.length() > 0) {
                        id = array.getJSONObject(0).get("id").toString();
                    }
                    JSONObject systemConfigContent = new JSONObject();
                    if (id != null) {
                        systemConfigContent.put("id", id);
                    }
                    paramMap.forEach((columnName, columnValue) -> {
                        LOGGER.info("开始初始化系统参数：" + columnName);
                        systemConfigContent.put(columnName, columnValue);
                        // 获取 redis 中缓存的字段名
                        String redisKey = PARAMS_DICTIONARY.get(columnName);
                        redisService.set(redisKey, columnValue);
                    });
                    try {
                        entityService.partialSave(CONFIG_TABLE_NAME, systemConfigContent);
                        // The flag is set only after the save returns. A failed save leaves it
                        // false and is rethrown wrapped in a RuntimeException, while the Redis
                        // values set in the loop above stay written.
                        redisService.set("System@SystemParamsIsLoaded", true);
                        LOGGER.info("系统参数已配置完成！");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        //更新模块版本别名
        AbstractResourceMapper.setVersionAliasValue((String) redisService.get("System@versionAlias"));
    }


}
