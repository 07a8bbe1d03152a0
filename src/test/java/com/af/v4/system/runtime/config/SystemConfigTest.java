package com.af.v4.system.runtime.config;

import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemConfigTest {

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private RedisService redisService;

    @Autowired
    private EntityService entityService;

    private void assertParams(String versionAlias, String tenantUUID) {
        JSONArray rows = entityService.findAll("t_system_params");
        assertEquals(1, rows.length());
        assertEquals(versionAlias, rows.getJSONObject(0).get("f_version_alias"));
        assertEquals(tenantUUID, rows.getJSONObject(0).get("f_tenant_uuid"));
        assertEquals(versionAlias, redisService.get("System@versionAlias"));
        assertEquals(tenantUUID, redisService.get("System@tenantUUID"));
        assertEquals(true, redisService.get("System@SystemParamsIsLoaded"));
    }

    @Test
    @Order(1)
    void init() {
        assertParams("standard", "standard");
    }

    @Test
    @Order(2)
    void updateParams() {
        systemConfig.updateParams(new JSONObject().put("f_version_alias", "v2").put("f_tenant_uuid", "t2"));
        assertParams("v2", "t2");
    }
}
