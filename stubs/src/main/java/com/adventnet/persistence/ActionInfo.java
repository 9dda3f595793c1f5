// Stand-in for the host framework: an insert, update or delete recorded on a row of a WritableDataObject.
package com.adventnet.persistence;

public class ActionInfo {
	Row value;

	ActionInfo(Row value) {
		this.value = value;
	}

	public Row getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
