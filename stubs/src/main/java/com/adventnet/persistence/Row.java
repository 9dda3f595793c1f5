// Stand-in for the host framework: a row of a table, which remembers each column's value before its first change.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row implements Cloneable {
	private static long lastId;

	/** The identity that clones and the store's copies share. */
	long id = nextId();
	private final String tableName;
	private Map<String, Object> values = new LinkedHashMap<>();
	private Map<String, Object> originalValues = new HashMap<>();

	static long nextId() {
		return ++lastId;
	}

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public String getString(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}

	public void set(String columnName, Object value) {
		if (!originalValues.containsKey(columnName)) {
			originalValues.put(columnName, values.get(columnName));
		}
		values.put(columnName, value);
	}

	/** The value before the column's first change; an unchanged column's current value. */
	public Object getOriginalValue(String columnName) {
		return originalValues.containsKey(columnName) ? originalValues.get(columnName) : values.get(columnName);
	}

	public List<String> getColumns() {
		List<String> columns = new ArrayList<>();
		for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName(tableName).getColumnList()) {
			columns.add(column.getColumnName());
		}
		return columns;
	}

	/** 1-based positions in getColumns() of the changed columns. */
	public List<Integer> getChangedColumnIndices() {
		List<String> columns = getColumns();
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			if (originalValues.containsKey(columns.get(i))) {
				indices.add(i + 1);
			}
		}
		return indices;
	}

	boolean hasSameValues(Row row) {
		return tableName.equals(row.tableName) && values.equals(row.values);
	}

	/** A copy with the same identity and values and no changes, as the store keeps and returns it. */
	Row stored() {
		Row copy = (Row) clone();
		copy.originalValues = new HashMap<>();
		return copy;
	}

	@Override
	public Object clone() {
		try {
			Row copy = (Row) super.clone();
			copy.values = new LinkedHashMap<>(values);
			copy.originalValues = new HashMap<>(originalValues);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
