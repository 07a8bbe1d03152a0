package com.af.v4.system.common.jpa.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体服务
 */
@Service
public class EntityService {

    private final JdbcTemplate jdbcTemplate;

    public EntityService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询表中所有数据
     *
     * @param table 表名
     * @return 所有行，列名小写
     */
    public JSONArray findAll(String table) {
        return new JSONArray(jdbcTemplate.queryForList("select * from " + table));
    }

    /**
     * 部分保存：有id时只更新给定的列，无id时新增
     *
     * @param table  表名
     * @param entity 数据
     */
    public void partialSave(String table, JSONObject entity) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : entity.keySet()) {
            if (!"id".equals(column)) {
                columns.add(column);
                values.add(entity.get(column));
            }
        }
        if (entity.has("id")) {
            values.add(entity.get("id"));
            jdbcTemplate.update("update " + table + " set " + String.join(" = ?, ", columns) + " = ? where id = ?", values.toArray());
        } else {
            jdbcTemplate.update("insert into " + table + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", columns.stream().map(column -> "?").toList()) + ")", values.toArray());
        }
    }
}
