package com.af.v4.system.common.log.enums;

/**
 * 业务操作类型
 */
public enum BusinessType {
    /** 调用Logic */
    LOGIC,
    /** 清理缓存 */
    CLEAR_CACHE
}
