// Stand-in for the host framework: one change of an AlterTableQuery.
package com.adventnet.ds.query;

public class AlterOperation {
	public static final int MODIFY_COLUMN = 2;
	public static final int ADD_FOREIGN_KEY = 6;

	private final int operationType;
	private final Object alterObject;

	public AlterOperation(int operationType, Object alterObject) {
		this.operationType = operationType;
		this.alterObject = alterObject;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getAlterObject() {
		return alterObject;
	}
}
