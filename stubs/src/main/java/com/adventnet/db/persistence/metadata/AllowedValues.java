// Stand-in for the host framework: the values a column allows.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class AllowedValues {
	private final List<String> valueList = new ArrayList<>();

	public void addValue(String value) {
		valueList.add(value);
	}

	public List<String> getValueList() {
		return valueList;
	}
}
