package com.af.v4.system.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * IO工具
 */
public class IOTools {

    /**
     * 读取类路径资源，资源不存在时不做处理
     *
     * @param path     资源路径
     * @param consumer 流处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        try (InputStream stream = IOTools.class.getClassLoader().getResourceAsStream(path)) {
            if (stream != null) {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
