// Stand-in for the host framework: the database adapter chain; the in-memory store keeps a dynamic column under its own name.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public DBAdapter getDBAdapter() {
		return new DBAdapter();
	}

	public static class DBAdapter {
		public SQLGenerator getSQLGenerator() {
			return new SQLGenerator();
		}
	}

	public static class SQLGenerator {
		/** Only a table of the schema has a generator for its dynamic columns. */
		public DCSQLGenerator getDCSQLGeneratorForTable(String tableName) {
			if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
				throw new IllegalArgumentException("No table " + tableName);
			}
			return new DCSQLGenerator();
		}
	}

	public static class DCSQLGenerator {
		public String getDCSpecificColumnName(String columnName) {
			return columnName;
		}
	}
}
