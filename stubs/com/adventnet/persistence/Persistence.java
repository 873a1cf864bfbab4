/*
 * Stand-in for the framework's persistence service, not part of this library: keeps its tables
 * in memory for the life of the process. Reads hand out copies, so a change reaches a table only
 * through add, update or delete.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

public class Persistence
{
    private final List<Row> storedRows = new ArrayList<Row>();
    private long nextRowID = 1;

    public synchronized void add(DataObject dataObject) throws DataAccessException
    {
        for (Row row : dataObject.rows)
        {
            row.rowID = nextRowID++;
            storedRows.add(row.copy());
        }
    }

    public synchronized void update(DataObject dataObject) throws DataAccessException
    {
        for (Row row : dataObject.rows)
        {
            int index = indexOf(row.rowID);
            if (index < 0)
            {
                throw new DataAccessException("No stored row to update in " + row.getTableName());
            }
            storedRows.set(index, row.copy());
        }
    }

    /**
     * The rows of the table that meet the criteria; a null criteria gives every row.
     */
    public synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        DataObject dataObject = new DataObject();
        for (Row row : storedRows)
        {
            if (row.getTableName().equals(tableName) && (criteria == null || criteria.matches(row)))
            {
                dataObject.rows.add(row.copy());
            }
        }
        return dataObject;
    }

    public synchronized void delete(Criteria criteria) throws DataAccessException
    {
        storedRows.removeIf(criteria::matches);
    }

    private int indexOf(long rowID)
    {
        for (int i = 0; i < storedRows.size(); i++)
        {
            if (storedRows.get(i).rowID == rowID)
            {
                return i;
            }
        }
        return -1;
    }
}
