// Stand-in for the host framework: the definitions of the tables that the in-memory store holds.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.HashMap;
import java.util.Map;

public class MetaDataUtil {
	/** Kept by DataAccess as it creates and drops tables. */
	public static final Map<String, TableDefinition> TABLE_DEFINITIONS = new HashMap<>();

	public static TableDefinition getTableDefinitionByName(String tableName) {
		return TABLE_DEFINITIONS.get(tableName);
	}
}
