/*
 * Stand-in for the framework class com.adventnet.persistence.WritableDataObject, not part of
 * this library: a DataObject that new rows are added to.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject
{
    public void addRow(Row row)
    {
        rows.add(row);
    }
}
