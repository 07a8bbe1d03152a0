package com.af.v4.system.common.resource.enums;

/**
 * 缓存模式
 */
public enum CacheMode {
    /** 正常模式，读取后缓存 */
    NORMAL,
    /** 调试模式，每次重新读取 */
    DEBUG
}
