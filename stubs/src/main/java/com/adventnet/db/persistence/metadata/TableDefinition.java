// Stand-in for the host framework: a table's columns, in order, its primary key columns and its foreign keys.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {
	private final String tableName;
	private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
	private List<String> primaryKeyColumns = new ArrayList<>();
	private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** Adds the column, or replaces the one of the same name in its place. */
	public void addColumnDefinition(ColumnDefinition columnDefinition) {
		columns.put(columnDefinition.getColumnName(), columnDefinition);
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName) {
		return columns.get(columnName);
	}

	public List<ColumnDefinition> getColumnList() {
		return new ArrayList<>(columns.values());
	}

	public List<String> getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	public void setPrimaryKeyColumns(List<String> primaryKeyColumns) {
		this.primaryKeyColumns = primaryKeyColumns;
	}

	public void addForeignKey(ForeignKeyDefinition foreignKeyDefinition) {
		foreignKeyList.add(foreignKeyDefinition);
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeyList;
	}
}
