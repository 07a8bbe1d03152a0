package com.af.v4.system.common.redis;

import javax.annotation.PreDestroy;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Redis服务
 */
@Service
public class RedisService {

    private final RedissonClient client;

    public RedisService(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.setCodec(new JsonJacksonCodec());
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        this.client = Redisson.create(config);
    }

    /**
     * 关闭客户端，启动失败时进程得以退出
     */
    @PreDestroy
    public void shutdown() {
        client.shutdown();
    }

    public void set(String key, Object value) {
        client.getBucket(key).set(value);
    }

    public Object get(String key) {
        return client.getBucket(key).get();
    }

    /**
     * 加锁执行
     *
     * @param key    锁名
     * @param action 操作
     */
    public void lock(String key, Runnable action) {
        RLock lock = client.getLock(key);
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }
}
