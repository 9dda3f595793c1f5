// Stand-in for the host framework: sets columns on the rows of a table that match a criteria.
package com.adventnet.ds.query;

public interface UpdateQuery {
	void setCriteria(Criteria criteria);

	void setUpdateColumn(String columnName, Object value);
}
