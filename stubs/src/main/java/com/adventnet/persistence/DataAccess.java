// Stand-in for the host framework: the database, as tables of rows held in memory.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {
	private static final Map<String, List<Row>> TABLES = new HashMap<>();

	/** The live rows of a table, for the stand-in's queries. */
	public static List<Row> getStoredRows(String tableName) throws DataAccessException {
		List<Row> rows = TABLES.get(tableName);
		if (rows == null) {
			throw new DataAccessException("No such table: " + tableName);
		}
		return rows;
	}

	public static void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
		if (TABLES.containsKey(tableDefinition.getTableName())) {
			throw new DataAccessException("Table exists: " + tableDefinition.getTableName());
		}
		TABLES.put(tableDefinition.getTableName(), new ArrayList<>());
		MetaDataUtil.TABLE_DEFINITIONS.put(tableDefinition.getTableName(), tableDefinition);
	}

	public static void dropTable(String tableName) throws DataAccessException {
		getStoredRows(tableName);
		TABLES.remove(tableName);
		MetaDataUtil.TABLE_DEFINITIONS.remove(tableName);
	}

	public static void alterTable(AlterTableQuery query) throws DataAccessException {
		getStoredRows(query.getTableName());
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(query.getTableName());
		for (Object object : query.getAlterOperations()) {
			AlterOperation operation = (AlterOperation) object;
			if (operation.getOperationType() == AlterOperation.ADD_FOREIGN_KEY) {
				tableDefinition.addForeignKey((ForeignKeyDefinition) operation.getAlterObject());
			} else {
				tableDefinition.addColumnDefinition((ColumnDefinition) operation.getAlterObject());
			}
		}
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(Collections.singletonList(tableName), criteria);
	}

	/** Copies of the matching rows; a null criteria matches every row. */
	public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
		WritableDataObject result = new WritableDataObject();
		for (String tableName : tableNames) {
			for (Row row : getStoredRows(tableName)) {
				if (criteria == null || criteria.matches(row)) {
					result.hold(row.stored());
				}
			}
		}
		return result;
	}

	public static DataObject get(SelectQuery query) throws DataAccessException {
		WritableDataObject result = new WritableDataObject();
		for (Row row : ((SelectQueryImpl) query).select()) {
			result.hold(row.stored());
		}
		return result;
	}

	public static void add(DataObject dataObject) throws DataAccessException {
		for (Row row : ((WritableDataObject) dataObject).getAllRows()) {
			getStoredRows(row.getTableName()).add(row.stored());
		}
	}

	/** Applies the DataObject's recorded inserts, then its updates, then its deletes. */
	public static void update(DataObject dataObject) throws DataAccessException {
		WritableDataObject writableDataObject = (WritableDataObject) dataObject;
		for (String operation : new String[] {"insert", "update", "delete"}) {
			for (Map.Entry<String, List<ActionInfo>> tableActions : writableDataObject.getActionsFor(operation).entrySet()) {
				List<Row> rows = getStoredRows(tableActions.getKey());
				for (ActionInfo action : tableActions.getValue()) {
					Row row = action.getValue();
					if (operation.equals("insert")) {
						rows.add(row.stored());
					} else if (operation.equals("update")) {
						rows.replaceAll(stored -> stored.id == row.id ? row.stored() : stored);
					} else {
						rows.removeIf(stored -> stored.id == row.id);
					}
				}
			}
		}
	}

	public static void update(UpdateQuery query) throws DataAccessException {
		((UpdateQueryImpl) query).update();
	}

	public static void delete(String tableName, Criteria criteria) throws DataAccessException {
		getStoredRows(tableName).removeIf(row -> criteria == null || criteria.matches(row));
	}

	/** Gives each empty generated column the next number free in the store and the DataObject. */
	public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		List<Row> rows = ((WritableDataObject) dataObject).getAllRows();
		for (Row row : rows) {
			for (ColumnDefinition column : MetaDataUtil.getTableDefinitionByName(row.getTableName()).getColumnList()) {
				String columnName = column.getColumnName();
				if (column.isGenerated() && row.get(columnName) == null) {
					List<Row> taken = new ArrayList<>(getStoredRows(row.getTableName()));
					taken.addAll(rows);
					long max = 0;
					for (Row other : taken) {
						if (other.getTableName().equals(row.getTableName()) && other.get(columnName) != null) {
							max = Math.max(max, other.getLong(columnName));
						}
					}
					row.set(columnName, max + 1);
				}
			}
		}
	}
}
