// Stand-in for the host framework: runs a SelectQuery over the in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/** The result holds each row once, so it is distinct already. */
	@Override
	public void setDistinct(boolean distinct) {
	}

	/** Joins the tables in order, applies the criteria, and returns each stored row of a selected table once. */
	public Set<Row> select() throws DataAccessException {
		List<Map<String, Row>> joined = new ArrayList<>();
		for (Row row : DataAccess.getStoredRows(table.getTableName())) {
			Map<String, Row> rows = new HashMap<>();
			rows.put(table.getTableName(), row);
			joined.add(rows);
		}
		for (Join join : joins) {
			List<Map<String, Row>> next = new ArrayList<>();
			for (Map<String, Row> rows : joined) {
				boolean matched = false;
				for (Row row : DataAccess.getStoredRows(join.tableName)) {
					Map<String, Row> pair = new HashMap<>(rows);
					pair.put(join.tableName, row);
					if (join.criteria.matches(pair)) {
						next.add(pair);
						matched = true;
					}
				}
				if (!matched && join.joinType != Join.INNER_JOIN) {
					next.add(rows);
				}
			}
			joined = next;
		}
		Set<Row> result = new LinkedHashSet<>();
		for (Map<String, Row> rows : joined) {
			if (criteria == null || criteria.matches(rows)) {
				for (Column column : selectColumns) {
					if (rows.containsKey(column.tableName)) {
						result.add(rows.get(column.tableName));
					}
				}
			}
		}
		return result;
	}
}
