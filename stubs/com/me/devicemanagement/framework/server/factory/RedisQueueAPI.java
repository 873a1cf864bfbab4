/*
 * Stand-in for the framework's Redis queue API, not part of this library: opens Jedis
 * connections to the Redis server named by the system properties redis.host and redis.port
 * (localhost and 6379 when unset), read at each call.
 */
package com.me.devicemanagement.framework.server.factory;

import redis.clients.jedis.Jedis;

public class RedisQueueAPI
{
    public Jedis getJedis()
    {
        return new Jedis(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));
    }
}
