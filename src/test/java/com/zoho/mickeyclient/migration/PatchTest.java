/*
 * Gives each test fresh tables from PatchExample, helpers to add rows, and a way to register
 * conf-file diffs in UpdateManagerUtil.CONF_FILE_DIFFS. It also reads stored rows back and runs
 * MickeyClientPostProcessor's install or revert with empty Properties. Tests add rows and register
 * diffs first, call install or revert, then assert on the store and on the diffs' remaining
 * actions.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.PatchExample;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;

/**
 * Shared set-up: the tables of the shipped dictionary, a new patch, and the post-processor run as
 * the host runs it.
 */
abstract class PatchTest {

	/**
	 * Instance method rather than static so that looping tests can call it themselves to reset the
	 * tables between passes.
	 */
	@BeforeEach
	void createTables() throws Exception {
		PatchExample.createTables();
	}

	/**
	 * columnValues alternate column name and value, for example "VIEWNAME_NO", 1L, "VIEWNAME",
	 * "X".
	 */
	static Row row(String tableName, Object... columnValues) {
		return PatchExample.row(tableName, columnValues);
	}

	static void add(Row... rows) throws Exception {
		PatchExample.add(rows);
	}

	/** A view: its ViewConfiguration row and its ACTableViewConfig row with the given columns. */
	static void view(long viewName, Object... tableViewConfig) throws Exception {
		// NAME is set after the given columns, so callers leave it out and any NAME they pass is
		// overwritten. For example, view(3, "SORTCOLUMN", "B") stores ViewConfiguration 3 named
		// "View3" and ACTableViewConfig NAME 3 sorted on B.
		Row config = row("ACTableViewConfig", tableViewConfig);
		config.set("NAME", viewName);
		add(row("ViewConfiguration", "VIEWNAME_NO", viewName, "VIEWNAME", "View" + viewName), config);
	}

	/** A conf-file diff of the patch, applied after those handed in before it. */
	static WritableDataObject diff(String fileName) {
		WritableDataObject diff = new WritableDataObject();
		UpdateManagerUtil.CONF_FILE_DIFFS.put(fileName, diff);
		return diff;
	}

	static void install() throws Exception {
		// Each call uses a new post-processor, so nothing held in a post-processor object carries
		// over between calls.
		new MickeyClientPostProcessor().installPatch(new Properties());
	}

	static void revert() throws Exception {
		new MickeyClientPostProcessor().revertPatch(new Properties());
	}

	/** The stored rows of the table whose column holds the value; a null column: all its rows. */
	static List<Row> stored(String tableName, String columnName, Object value) throws Exception {
		// A null column gives null criteria, meaning all rows of the table; otherwise the column
		// must equal the value.
		Criteria criteria = columnName == null ? null : new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
		List<Row> rows = new ArrayList<>();
		// Rows are copied in iterator order, which the order-sensitive assertions in the tests
		// rely on.
		for (Iterator<Row> iterator = DataAccess.get(tableName, criteria).getRows(tableName); iterator.hasNext();) {
			rows.add(iterator.next());
		}
		return rows;
	}

	/** A column's values over the rows, in order. */
	static List<Object> values(List<Row> rows, String columnName) {
		List<Object> values = new ArrayList<>();
		for (Row row : rows) {
			values.add(row.get(columnName));
		}
		return values;
	}
}
