/*
 * Stand-in for the framework class com.adventnet.ds.query.Criteria, not part of this library:
 * a condition on a column (comparator 0 is equal, 9 is not in an array of values), joined to
 * others with and.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Criteria
{
    private static final int EQUAL = 0;
    private static final int NOT_IN = 9;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final List<Criteria> andCriteria = new ArrayList<Criteria>();

    public Criteria(Column column, Object value, int comparator)
    {
        if (comparator != EQUAL && comparator != NOT_IN)
        {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria and(Criteria criteria)
    {
        andCriteria.add(criteria);
        return this;
    }

    /**
     * Whether the row belongs to the column's table and meets this condition and every joined one.
     */
    public boolean matches(Row row)
    {
        if (!column.tableName.equals(row.getTableName()))
        {
            return false;
        }
        Object actual = row.get(column.columnName);
        boolean matched = comparator == EQUAL ? Objects.equals(actual, value) : !Arrays.asList((Object[]) value).contains(actual);
        for (Criteria criteria : andCriteria)
        {
            matched = matched && criteria.matches(row);
        }
        return matched;
    }
}
