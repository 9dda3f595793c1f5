// Stand-in for the host framework: the table definitions of one data dictionary file.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataDictionary {
	private final Map<String, TableDefinition> tables = new LinkedHashMap<>();

	public void addTableDefinition(TableDefinition tableDefinition) {
		tables.put(tableDefinition.getTableName(), tableDefinition);
	}

	public TableDefinition getTableDefinitionByName(String tableName) {
		return tables.get(tableName);
	}

	public List<TableDefinition> getTableDefinitions() {
		return new ArrayList<>(tables.values());
	}
}
