// Stand-in for the host framework: the comparator codes of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
}
