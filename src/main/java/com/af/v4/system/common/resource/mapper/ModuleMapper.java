package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.plugins.io.IOTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.stereotype.Component;

/**
 * 模块映射，读取类路径下的module.xml
 */
@Component
public class ModuleMapper {

    /** 模块名 -> 模块属性 */
    private final Map<String, Map<String, String>> map = new LinkedHashMap<>();

    public ModuleMapper() {
        IOTools.getStream("module.xml", stream -> {
            try {
                for (Element module : new SAXReader().read(stream).getRootElement().elements("module")) {
                    Map<String, String> attrs = new HashMap<>();
                    module.attributes().forEach(attr -> attrs.put(attr.getName(), attr.getValue()));
                    map.put(attrs.get("name"), attrs);
                }
            } catch (DocumentException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public Map<String, Map<String, String>> getMap() {
        return map;
    }
}
