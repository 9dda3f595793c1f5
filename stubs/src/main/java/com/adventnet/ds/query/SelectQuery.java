// Stand-in for the host framework: a query over joined tables.
package com.adventnet.ds.query;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	void setDistinct(boolean distinct);
}
