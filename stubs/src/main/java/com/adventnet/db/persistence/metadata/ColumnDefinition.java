// Stand-in for the host framework: a column of a table definition.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable {
	private final String columnName;
	private final boolean dynamic;
	private final boolean generated;
	private AllowedValues allowedValues;

	public ColumnDefinition(String columnName, boolean dynamic, boolean generated, AllowedValues allowedValues) {
		this.columnName = columnName;
		this.dynamic = dynamic;
		this.generated = generated;
		this.allowedValues = allowedValues;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	/** A generated column gets the next free number from DataAccess.fillGeneratedValues. */
	public boolean isGenerated() {
		return generated;
	}

	public AllowedValues getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(AllowedValues allowedValues) {
		this.allowedValues = allowedValues;
	}

	/** The clone has its own copy of the allowed values. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ColumnDefinition copy = (ColumnDefinition) super.clone();
		if (allowedValues != null) {
			copy.allowedValues = new AllowedValues();
			allowedValues.getValueList().forEach(copy.allowedValues::addValue);
		}
		return copy;
	}
}
