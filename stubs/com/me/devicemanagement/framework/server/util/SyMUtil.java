/*
 * Stand-in for the framework class com.me.devicemanagement.framework.server.util.SyMUtil, not
 * part of this library: hands out the one persistence of the process.
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

public class SyMUtil
{
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence()
    {
        return PERSISTENCE;
    }
}
