/*
 * Stand-in for the framework class com.me.devicemanagement.framework.server.util.DBUtil, not
 * part of this library: reads rows through SyMUtil's persistence.
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil
{
    /**
     * The rows of the table whose column equals the value, or null when none does.
     */
    public static DataObject getDataObjectFromDB(String tableName, String columnName, Object value) throws Exception
    {
        DataObject dataObject = SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0));
        return dataObject.isEmpty() ? null : dataObject;
    }

    public static List getColumnValuesAsList(Iterator rows, String columnName)
    {
        List values = new ArrayList();
        while (rows.hasNext())
        {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }
}
