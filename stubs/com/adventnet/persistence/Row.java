/*
 * Stand-in for the framework class com.adventnet.persistence.Row, not part of this library:
 * the column values of one row of a table.
 */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row
{
    private final String tableName;
    private final Map<String, Object> values = new HashMap<String, Object>();
    /** Set by Persistence when the row is added; identifies the stored row for an update. */
    long rowID = -1;

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    Row copy()
    {
        Row row = new Row(tableName);
        row.values.putAll(values);
        row.rowID = rowID;
        return row;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName, value);
    }

    public Object get(String columnName)
    {
        return values.get(columnName);
    }
}
