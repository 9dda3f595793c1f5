// Stand-in for the host framework: runs an UpdateQuery on the in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public void update() throws DataAccessException {
		for (Row row : DataAccess.getStoredRows(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				updateColumns.forEach(row::set);
			}
		}
	}

	@Override
	public String toString() {
		return "UPDATE " + tableName + " SET " + updateColumns;
	}
}
