// Stand-in for the host framework: a condition on columns, joined with and(); the value may be another Column.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private Criteria next;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria and(Criteria criteria) {
		Criteria last = this;
		while (last.next != null) {
			last = last.next;
		}
		last.next = criteria;
		return this;
	}

	public boolean matches(Row row) {
		return matches(Collections.singletonMap(row.getTableName(), row));
	}

	/** Matches a joined row: one row by table name, a missing table reading as null. */
	public boolean matches(Map<String, Row> rows) {
		Object left = read(rows, column);
		Object right = value instanceof Column ? read(rows, (Column) value) : value;
		return compare(left, right) && (next == null || next.matches(rows));
	}

	private boolean compare(Object left, Object right) {
		if (comparator == QueryConstants.EQUAL) {
			if (left instanceof Number && right instanceof Number) {
				return ((Number) left).longValue() == ((Number) right).longValue();
			}
			return Objects.equals(left, right);
		}
		if (comparator == 2) {
			// LIKE, with * as the wildcard.
			String regex = ("\\Q" + right + "\\E").replace("*", "\\E.*\\Q");
			return left != null && Pattern.matches(regex, left.toString());
		}
		throw new IllegalArgumentException("Comparator not held by this stand-in: " + comparator);
	}

	private static Object read(Map<String, Row> rows, Column column) {
		Row row = rows.get(column.tableName);
		return row == null ? null : row.get(column.columnName);
	}
}
