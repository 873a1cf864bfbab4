/*
 * Stand-in for the framework class com.adventnet.persistence.DataObject, not part of this
 * library: a set of rows read from or written to the persistence.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject
{
    final List<Row> rows = new ArrayList<Row>();

    public boolean isEmpty()
    {
        return rows.isEmpty();
    }

    public Row getRow(String tableName)
    {
        Iterator<Row> tableRows = getRows(tableName);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Iterator<Row> getRows(String tableName)
    {
        List<Row> tableRows = new ArrayList<Row>();
        for (Row row : rows)
        {
            if (row.getTableName().equals(tableName))
            {
                tableRows.add(row);
            }
        }
        return tableRows.iterator();
    }

    public void updateRow(Row row)
    {
        for (int i = 0; i < rows.size(); i++)
        {
            if (rows.get(i).rowID == row.rowID)
            {
                rows.set(i, row);
            }
        }
    }
}
