/*
 * Checks how the post-processor moves columns between SelectColumn and DynamicColumnConfiguration,
 * and how revert restores the schema. On install, a select column whose alias is a dynamic column
 * of a view's configuration list is expected to become a DynamicColumnConfiguration row of every
 * such view, and DynamicColumnConfiguration's ViewConfiguration_PIDX row goes. With backUpDir
 * "none" or "stubs" nothing moves. On revert, the Ember tables and the ONCLICK ENABLEROWSELECTION
 * values return, and each view's dynamic columns go back into its CV's query unless the alias is
 * already there.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class PostProcessorTest extends PatchTest {

	/**
	 * The five tables that an install schema lacks and revert must bring back; used both to drop
	 * them and to check them.
	 */
	private static final String[] EMBER_TABLES = {"EmberColumnConfiguration", "EmberNavigationConfiguration", "EmberUIComponent", "EmberViewConfiguration", "EmberMenuItem"};

	/** The schema after an install: no Ember tables. */
	private static void dropEmberTables() throws Exception {
		for (String tableName : EMBER_TABLES) {
			DataAccess.dropTable(tableName);
		}
	}

	/**
	 * Builds a SelectColumn row whose table alias is always T, matching the SelectTable rows.
	 */
	private static Row selectColumn(long queryId, int columnIndex, String columnName, String columnAlias) {
		return row("SelectColumn", "QUERYID", queryId, "COLUMNINDEX", columnIndex, "TABLEALIAS", "T", "COLUMNNAME", columnName, "COLUMNALIAS", columnAlias);
	}

	/**
	 * Uses the same alias, column and table alias as selectColumn(..., "CUSTOMFIELD", "Custom"),
	 * so the revert can rebuild that select column from it.
	 */
	private static Row dynamicColumn(long viewName) {
		return row("DynamicColumnConfiguration", "VIEWNAME", viewName, "COLUMNALIAS", "Custom", "COLUMNNAME", "CUSTOMFIELD", "TABLEALIAS", "T", "DYCOLUMNNAME", "CUSTOMFIELD");
	}

	/**
	 * Views 1 and 2 show query 500 with configuration list 10, which has two dynamic columns; view 3
	 * shows query 501 with list 11, which has none; no view shows query 600.
	 */
	private static void addSelectColumnsOfViews() throws Exception {
		// Views 1 and 2 share CV 50, which maps to query 500.
		view(1, "CVNAME", 50L, "COLUMNCONFIGLIST", 10L);
		view(2, "CVNAME", 50L, "COLUMNCONFIGLIST", 10L);
		view(3, "CVNAME", 51L, "COLUMNCONFIGLIST", 11L);
		add(row("ACColumnConfigurationList", "NAME_NO", 10L), row("ACColumnConfigurationList", "NAME_NO", 11L),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Custom", "ISDYNAMIC", true),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Custom2", "ISDYNAMIC", true),
				row("ACColumnConfiguration", "CONFIGNAME", 11L, "COLUMNALIAS", "Subject", "ISDYNAMIC", false),
				row("CustomViewConfiguration", "CVID", 50L, "QUERYID", 500L), row("CustomViewConfiguration", "CVID", 51L, "QUERYID", 501L),
				row("SelectTable", "QUERYID", 500L, "TABLEALIAS", "T", "TABLENAME", "Ticket"),
				row("SelectTable", "QUERYID", 501L, "TABLEALIAS", "T", "TABLENAME", "Ticket"),
				row("SelectTable", "QUERYID", 600L, "TABLEALIAS", "T", "TABLENAME", "Ticket"),
				selectColumn(500, 1, "SUBJECT", "Subject"), selectColumn(500, 2, "CUSTOMFIELD", "Custom"),
				selectColumn(501, 1, "CUSTOMFIELD", "Custom"), selectColumn(600, 1, "CUSTOMFIELD", "Custom"),
				row("ViewConfiguration_PIDX", "TABLE_NAME", "DynamicColumnConfiguration"), row("ViewConfiguration_PIDX", "TABLE_NAME", "ViewConfiguration"));
	}

	@Test
	void installMovesDynamicSelectColumnsToTheViews() throws Exception {
		addSelectColumnsOfViews();
		install();

		List<Row> moved = stored("DynamicColumnConfiguration", null, null);
		// One moved row per view that shows query 500, with alias Custom. Custom2 has no select
		// column, so nothing is made for it.
		assertEquals(List.of(1L, 2L), values(moved, "VIEWNAME"));
		assertEquals(List.of("Custom", "CUSTOMFIELD", "T", "CUSTOMFIELD"), List.of(moved.get(0).get("COLUMNALIAS"), moved.get(0).get("COLUMNNAME"), moved.get(0).get("TABLEALIAS"), moved.get(0).get("DYCOLUMNNAME")));
		// Not dynamic, shown by no view with a dynamic column, or by no view at all: they stay.
		assertEquals(List.of("SUBJECT", "CUSTOMFIELD", "CUSTOMFIELD"), values(stored("SelectColumn", null, null), "COLUMNNAME"));
		assertEquals(List.of(500L, 501L, 600L), values(stored("SelectColumn", null, null), "QUERYID"));
		// DynamicColumnConfiguration's index row is expected to be removed, while
		// ViewConfiguration's row stays.
		assertEquals(List.of("ViewConfiguration"), values(stored("ViewConfiguration_PIDX", null, null), "TABLE_NAME"));
	}

	@Test
	void installWithoutTheOldViewSchemaMovesNoSelectColumn() throws Exception {
		// No backup dictionary, or one whose ViewConfiguration has PROPERTIES (the shipped one).
		for (String backUpDir : new String[] {"none", "stubs"}) {
			// Fresh tables for each pass, because the @BeforeEach set-up ran only once.
			createTables();
			UpdateManagerUtil.backUpDir = backUpDir;
			addSelectColumnsOfViews();
			install();

			// All four select columns are still stored.
			assertEquals(4, stored("SelectColumn", null, null).size(), backUpDir);
			assertTrue(stored("DynamicColumnConfiguration", null, null).isEmpty(), backUpDir);
		}
	}

	@Test
	void revertRestoresTheEmberSchema() throws Exception {
		dropEmberTables();
		revert();

		// The expected list checks the order of the values as well as their presence.
		List<String> allowed = MetaDataUtil.getTableDefinitionByName("ACTableViewConfig").getColumnDefinitionByName("ENABLEROWSELECTION").getAllowedValues().getValueList();
		assertEquals(List.of("NONE", "CHECKBOX", "RADIO", "ONCLICK_CHECKBOX", "ONCLICK_RADIO", "ONCLICK_NONE"), allowed);
		for (String tableName : EMBER_TABLES) {
			assertNotNull(MetaDataUtil.getTableDefinitionByName(tableName), tableName);
		}
		// The restored EmberColumnConfiguration must also carry its WIDTH column, not just exist.
		assertNotNull(MetaDataUtil.getTableDefinitionByName("EmberColumnConfiguration").getColumnDefinitionByName("WIDTH"));
	}

	@Test
	void revertMovesDynamicSelectColumnsBackToTheirCV() throws Exception {
		dropEmberTables();
		// View 1's query 500 holds only SUBJECT at index 1. View 2's query 501 already holds
		// Custom at index 4.
		view(1, "CVNAME", 50L);
		view(2, "CVNAME", 51L);
		add(row("CustomViewConfiguration", "CVID", 50L, "QUERYID", 500L), row("CustomViewConfiguration", "CVID", 51L, "QUERYID", 501L),
				selectColumn(500, 1, "SUBJECT", "Subject"), selectColumn(501, 1, "SUBJECT", "Subject"), selectColumn(501, 4, "CUSTOMFIELD", "Custom"),
				dynamicColumn(1), dynamicColumn(2), row("ViewConfiguration_PIDX", "TABLE_NAME", "ViewConfiguration"));
		revert();

		List<Row> columns = stored("SelectColumn", "QUERYID", 500L);
		assertEquals(List.of("Subject", "Custom"), values(columns, "COLUMNALIAS"));
		// Custom goes after SUBJECT at index 2, one past the highest existing index 1.
		assertEquals(List.of(1, 2), values(columns, "COLUMNINDEX"));
		assertEquals(List.of(500L, "T", "CUSTOMFIELD"), List.of(columns.get(1).get("QUERYID"), columns.get(1).get("TABLEALIAS"), columns.get(1).get("COLUMNNAME")));
		// Already in view 2's CV: not added twice.
		assertEquals(2, stored("SelectColumn", "QUERYID", 501L).size());
		assertTrue(stored("DynamicColumnConfiguration", null, null).isEmpty());
		// Revert empties DynamicColumnConfiguration and also clears the ViewConfiguration row from
		// ViewConfiguration_PIDX.
		assertTrue(stored("ViewConfiguration_PIDX", null, null).isEmpty());
	}

	@Test
	void theHostLoadsThePreProcessor() throws Exception {
		// The class is loaded by name through its no-argument constructor, so it needs that
		// constructor and must extend DefaultPreProcessor.
		Object preProcessor = Class.forName("com.zoho.mickeyclient.migration.MickeyClientPreProcessor").getDeclaredConstructor().newInstance();
		assertInstanceOf(DefaultPreProcessor.class, preProcessor);
	}
}
