// Stand-in for the host framework: the operations of an AlterTableQuery, in order.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
	private final String tableName;
	private final List<AlterOperation> alterOperations = new ArrayList<>();

	public AlterTableQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public List getAlterOperations() {
		return alterOperations;
	}

	/** The column definition carries the column's name. */
	@Override
	public void modifyColumn(String columnName, ColumnDefinition columnDefinition) throws QueryConstructionException {
		alterOperations.add(new AlterOperation(AlterOperation.MODIFY_COLUMN, columnDefinition));
	}

	public void addForeignKey(ForeignKeyDefinition foreignKeyDefinition) {
		alterOperations.add(new AlterOperation(AlterOperation.ADD_FOREIGN_KEY, foreignKeyDefinition));
	}
}
