/*
 * Stand-in for the framework class com.adventnet.ds.query.Column, not part of this library:
 * names a column of a table for a Criteria.
 */
package com.adventnet.ds.query;

public class Column
{
    final String tableName;
    final String columnName;

    private Column(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName)
    {
        return new Column(tableName, columnName);
    }
}
