/*
 * Stand-in for the framework class com.adventnet.persistence.DataAccessException, not part of
 * this library: the checked error of the persistence calls.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(String message)
    {
        super(message);
    }
}
