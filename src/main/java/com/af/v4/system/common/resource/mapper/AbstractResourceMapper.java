package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.plugins.io.IOTools;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 资源映射基类，读取各模块下的资源配置文件
 */
public abstract class AbstractResourceMapper {

    /** 模块版本别名 */
    private static String versionAlias;

    /** 资源别名 -> 资源 */
    private final Map<String, CommonResource<String>> map = new HashMap<>();

    protected AbstractResourceMapper(ModuleMapper moduleMapper, ResourceType type) {
        String name = type.name().toLowerCase();
        moduleMapper.getMap().forEach((module, attrs) -> {
            String modulePath = attrs.get("path");
            String folder = (modulePath == null) ? module : modulePath + "/" + module;
            IOTools.getStream(folder + "/" + name + ".xml", stream -> {
                try {
                    for (Element it : new SAXReader().read(stream).getRootElement().elements(name)) {
                        String alias = it.attributeValue("alias");
                        String path = it.attributeValue("path");
                        map.put(alias, new CommonResource<>(alias, path == null ? null : folder + "/" + path));
                    }
                } catch (DocumentException e) {
                    throw new RuntimeException(e);
                }
            });
        });
    }

    /**
     * 获取资源
     *
     * @param alias 资源别名
     * @return 资源，不存在时为null
     */
    public CommonResource<String> getValue(String alias) {
        return map.get(alias);
    }

    /**
     * 设置模块版本别名
     *
     * @param value 版本别名
     */
    public static void setVersionAliasValue(String value) {
        versionAlias = value;
    }

    /**
     * 资源
     *
     * @param <T> 路径类型
     */
    public static class CommonResource<T> {
        private final String alias;
        private final T path;

        public CommonResource(String alias, T path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public T getPath() {
            return path;
        }
    }
}
