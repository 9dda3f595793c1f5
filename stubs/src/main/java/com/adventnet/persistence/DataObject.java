// Stand-in for the host framework: rows of several tables, with the operations recorded on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
	Iterator<Row> getRows(String tableName);

	Row getRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	Row getFirstRow(String tableName);

	Object getFirstValue(String tableName, String columnName);

	Object getValue(String tableName, String columnName, Criteria criteria);

	Iterator get(String tableName, String columnName);

	Row findRow(Row row);

	boolean containsTable(String tableName);

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void merge(DataObject dataObject) throws DataAccessException;
}
