// Stand-in for the host framework: changes to a table's definition.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

public interface AlterTableQuery {
	String getTableName();

	List getAlterOperations();

	void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException;
}
