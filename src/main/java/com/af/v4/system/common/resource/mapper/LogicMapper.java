package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.enums.ResourceType;

import org.springframework.stereotype.Component;

/**
 * Logic资源映射
 */
@Component
public class LogicMapper extends AbstractResourceMapper {

    public LogicMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, ResourceType.LOGIC);
    }
}
