/*
 * Stand-in for the framework class
 * com.me.devicemanagement.framework.server.factory.ApiFactoryProvider, not part of this library:
 * hands out the Redis queue API.
 */
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider
{
    private static final RedisQueueAPI REDIS_QUEUE_API = new RedisQueueAPI();

    public static RedisQueueAPI getRedisQueueAPI()
    {
        return REDIS_QUEUE_API;
    }
}
