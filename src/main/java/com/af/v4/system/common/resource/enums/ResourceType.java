package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    LOGIC,
    SQL
}
