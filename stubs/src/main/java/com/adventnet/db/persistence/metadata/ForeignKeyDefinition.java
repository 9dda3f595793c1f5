// Stand-in for the host framework: a named foreign key of a table.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyDefinition {
	private final String name;

	public ForeignKeyDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
