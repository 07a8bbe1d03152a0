package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.enums.ResourceType;

import org.springframework.stereotype.Component;

/**
 * SQL资源映射
 */
@Component
public class SqlMapper extends AbstractResourceMapper {

    public SqlMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, ResourceType.SQL);
    }
}
