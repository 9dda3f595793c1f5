// Stand-in for the host framework: a join of a further table to a query, by column pairs or by a criteria.
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final String tableName;
	final Criteria criteria;
	final int joinType;

	public Join(String baseTableName, String tableName, String[] baseColumns, String[] columns, int joinType) {
		this(baseTableName, tableName, equalColumns(baseTableName, tableName, baseColumns, columns), joinType);
	}

	public Join(String baseTableName, String tableName, Criteria criteria, int joinType) {
		this.tableName = tableName;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	private static Criteria equalColumns(String baseTableName, String tableName, String[] baseColumns, String[] columns) {
		Criteria criteria = null;
		for (int i = 0; i < columns.length; i++) {
			Criteria pair = new Criteria(Column.getColumn(baseTableName, baseColumns[i]), Column.getColumn(tableName, columns[i]), QueryConstants.EQUAL);
			criteria = criteria == null ? pair : criteria.and(pair);
		}
		return criteria;
	}
}
