// Stand-in for the host framework: the DataObject, holding rows by table and the operations recorded on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
	private final Map<String, List<Row>> rows = new LinkedHashMap<>();
	/** "insert", "update" or "delete" -> table name -> actions. */
	private final Map<String, Map<String, List<ActionInfo>>> actions = new HashMap<>();

	public WritableDataObject() {
	}

	public WritableDataObject(Iterator rows) {
		while (rows.hasNext()) {
			hold((Row) rows.next());
		}
	}

	/** Holds the row in place of a held row of the same identity, else after the others. */
	void hold(Row row) {
		List<Row> tableRows = rows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>());
		for (int i = 0; i < tableRows.size(); i++) {
			if (tableRows.get(i).id == row.id) {
				tableRows.set(i, row);
				return;
			}
		}
		tableRows.add(row);
	}

	List<Row> getAllRows() {
		List<Row> all = new ArrayList<>();
		rows.values().forEach(all::addAll);
		return all;
	}

	private List<Row> rowsOf(String tableName) {
		return rows.getOrDefault(tableName, new ArrayList<>());
	}

	private void record(String operation, Row row) {
		getActionsFor(operation).computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(new ActionInfo(row));
	}

	private ActionInfo findAction(String operation, Row row) {
		for (ActionInfo action : getActionsFor(operation).getOrDefault(row.getTableName(), new ArrayList<>())) {
			if (action.value.id == row.id) {
				return action;
			}
		}
		return null;
	}

	/** The live action lists by table name: what a caller removes from them is not applied. */
	public Map<String, List<ActionInfo>> getActionsFor(String operation) {
		return actions.computeIfAbsent(operation, key -> new LinkedHashMap<>());
	}

	public void clearOperations() {
		actions.clear();
	}

	@Override
	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rowsOf(tableName)).iterator();
	}

	@Override
	public Row getRow(String tableName) {
		return getRow(tableName, null);
	}

	/** The first held row of the table that matches; a null criteria matches every row. */
	@Override
	public Row getRow(String tableName, Criteria criteria) {
		for (Row row : rowsOf(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				return row;
			}
		}
		return null;
	}

	@Override
	public Row getFirstRow(String tableName) {
		return getRow(tableName, null);
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) {
		return getValue(tableName, columnName, null);
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	@Override
	public Iterator get(String tableName, String columnName) {
		List<Object> values = new ArrayList<>();
		for (Row row : rowsOf(tableName)) {
			values.add(row.get(columnName));
		}
		return values.iterator();
	}

	@Override
	public Row findRow(Row row) {
		for (Row held : rowsOf(row.getTableName())) {
			if (held.hasSameValues(row)) {
				return held;
			}
		}
		return null;
	}

	@Override
	public boolean containsTable(String tableName) {
		return !rowsOf(tableName).isEmpty();
	}

	/** A row whose identity is held already, such as a clone, is added as a new row. */
	@Override
	public void addRow(Row row) {
		for (Row held : rowsOf(row.getTableName())) {
			if (held.id == row.id) {
				row.id = Row.nextId();
				break;
			}
		}
		hold(row);
		record("insert", row);
	}

	/** A row with an insert or update recorded already keeps that one action. */
	@Override
	public void updateRow(Row row) {
		hold(row);
		ActionInfo pending = findAction("insert", row);
		if (pending == null) {
			pending = findAction("update", row);
		}
		if (pending == null) {
			record("update", row);
		} else {
			pending.value = row;
		}
	}

	@Override
	public void deleteRow(Row row) {
		rowsOf(row.getTableName()).removeIf(held -> held.id == row.id);
		record("delete", row);
	}

	@Override
	public void merge(DataObject dataObject) {
		WritableDataObject other = (WritableDataObject) dataObject;
		other.getAllRows().forEach(this::hold);
		other.actions.forEach((operation, tables) -> tables.forEach((table, infos) -> getActionsFor(operation).computeIfAbsent(table, key -> new ArrayList<>()).addAll(infos)));
	}
}
