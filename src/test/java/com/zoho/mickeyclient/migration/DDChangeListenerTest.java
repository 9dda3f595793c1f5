/*
 * Checks how the post-processor handles the data-dictionary changes queued in
 * UpdateManagerUtil.DD_CHANGES as {kind, object} pairs: drop with a TableDefinition, alter with an
 * AlterTableQueryImpl, create with a TableDefinition. On install, dropping
 * EmberColumnConfiguration is expected to copy its values onto the dynamic ACColumnConfiguration
 * rows first. Dropping the Ember UI-component and view tables is expected to clear the _PIDX index
 * tables. On revert under UNINSTALL or after a failed install, creating EmberMenuItem and adding
 * EmberUIComponent_FK are expected to be skipped.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DDChangeListenerTest extends PatchTest {

	/**
	 * The definition is looked up when the drop is queued, so the table must still be in the
	 * schema at that point.
	 */
	private static void drop(String tableName) {
		UpdateManagerUtil.DD_CHANGES.add(new Object[] {"drop", MetaDataUtil.getTableDefinitionByName(tableName)});
	}

	/**
	 * Queues an alter that adds one foreign key with the given name to the table.
	 */
	private static void addForeignKey(String tableName, String foreignKeyName) {
		AlterTableQueryImpl query = new AlterTableQueryImpl(tableName);
		query.addForeignKey(new ForeignKeyDefinition(foreignKeyName));
		UpdateManagerUtil.DD_CHANGES.add(new Object[] {"alter", query});
	}

	/**
	 * List 10 has dynamic X and Y and non-dynamic Z, and each has an Ember row. Only the Ember
	 * rows of X and Y should carry over.
	 */
	private static void addEmberColumnConfigurations() throws Exception {
		add(row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "X", "ISDYNAMIC", true),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Y", "ISDYNAMIC", true),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Z", "ISDYNAMIC", false),
				row("EmberColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "X", "WIDTH", 100, "ISCHOOSABLE", true, "ISEXPORTABLE", false, "PROPERTIES", "x"),
				row("EmberColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Y", "WIDTH", 200, "ISCHOOSABLE", false, "ISEXPORTABLE", true, "PROPERTIES", "y"),
				row("EmberColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Z", "WIDTH", 300));
	}

	/**
	 * Arrays.asList is used instead of List.of because the expected values include nulls, which
	 * List.of rejects.
	 */
	private static List<Object> emberValues(String columnAlias) throws Exception {
		Row row = stored("ACColumnConfiguration", "COLUMNALIAS", columnAlias).get(0);
		return Arrays.asList(row.get("WIDTH"), row.get("ISCHOOSABLE"), row.get("ISEXPORTABLE"), row.get("PROPERTIES"));
	}

	@Test
	void installKeepsEmberColumnDataOnDynamicColumns() throws Exception {
		addEmberColumnConfigurations();
		drop("EmberColumnConfiguration");
		install();

		// The drop itself still happens after the values are copied.
		assertNull(MetaDataUtil.getTableDefinitionByName("EmberColumnConfiguration"));
		assertEquals(Arrays.asList(100, true, false, "x"), emberValues("X"));
		assertEquals(Arrays.asList(200, false, true, "y"), emberValues("Y"));
		// Z is not dynamic, so its width of 300 is not copied and all four values stay null.
		assertEquals(Arrays.asList(null, null, null, null), emberValues("Z"));
	}

	@Test
	void installClearsIndexTablesAfterDroppingEmberTables() throws Exception {
		// Each index table holds one row naming its own table and one naming another; both rows
		// are expected to be cleared.
		add(row("UIComponent_PIDX", "TABLE_NAME", "UIComponent"), row("UIComponent_PIDX", "TABLE_NAME", "ACFetchTable"),
				row("ViewConfiguration_PIDX", "TABLE_NAME", "ViewConfiguration"), row("ViewConfiguration_PIDX", "TABLE_NAME", "ACTableViewConfig"));
		drop("EmberUIComponent");
		drop("EmberViewConfiguration");
		install();

		assertTrue(stored("UIComponent_PIDX", null, null).isEmpty());
		assertTrue(stored("ViewConfiguration_PIDX", null, null).isEmpty());
	}

	@Test
	void otherMigrationsAndTablesKeepTheDefaultDrop() throws Exception {
		// On revert the drops copy and clear nothing; on install a drop of another table clears nothing.
		for (boolean install : new boolean[] {false, true}) {
			// Resets tables and rows for each pass, because the @BeforeEach set-up ran only before
			// the first pass.
			createTables();
			UpdateManagerUtil.backUpDir = "none";
			addEmberColumnConfigurations();
			add(row("UIComponent_PIDX", "TABLE_NAME", "UIComponent"));
			// On install the drops name Ticket and SelectTable, which get no special handling. On
			// revert they name the Ember tables, whose drops are expected to copy and clear
			// nothing.
			drop(install ? "Ticket" : "EmberColumnConfiguration");
			drop(install ? "SelectTable" : "EmberUIComponent");
			if (install) {
				install();
			} else {
				revert();
			}
			// X keeps four nulls and UIComponent_PIDX keeps its single row in both passes.
			assertEquals(Arrays.asList(null, null, null, null), emberValues("X"));
			assertEquals(1, stored("UIComponent_PIDX", null, null).size());
		}
	}

	@Test
	void revertSkipsCreatingEmberTablesAndTheirForeignKeys() throws Exception {
		// INSTALL_FAILURE and UNINSTALL skip them; INSTALL, another table and another key name do not.
		for (String migration : new String[] {"UNINSTALL", "INSTALL_FAILURE", "INSTALL"}) {
			createTables();
			UpdateManagerUtil.backUpDir = "none";
			// installFailed is set only in the INSTALL_FAILURE pass and is reset in the others, so
			// one pass's value does not leak into the next.
			UpdateManagerUtil.installFailed = migration.equals("INSTALL_FAILURE");
			// The definition is read before the table is dropped so that the queued create can
			// bring it back.
			TableDefinition emberMenuItem = MetaDataUtil.getTableDefinitionByName("EmberMenuItem");
			DataAccess.dropTable("EmberMenuItem");
			UpdateManagerUtil.DD_CHANGES.add(new Object[] {"create", emberMenuItem});
			// A create of an unrelated table, expected to run in every pass.
			UpdateManagerUtil.DD_CHANGES.add(new Object[] {"create", new TableDefinition("Other")});
			// EmberUIComponent_FK is the key name the revert skips. EmberViewConfiguration_FK2 on
			// the next line is a different name and is expected to be added in every pass.
			addForeignKey("EmberUIComponent", "EmberUIComponent_FK");
			addForeignKey("EmberViewConfiguration", "EmberViewConfiguration_FK2");
			if (migration.equals("INSTALL")) {
				install();
			} else {
				revert();
			}

			boolean skipped = !migration.equals("INSTALL");
			assertEquals(skipped, MetaDataUtil.getTableDefinitionByName("EmberMenuItem") == null, migration);
			assertNotNull(MetaDataUtil.getTableDefinitionByName("Other"), migration);
			// After a skip the count is 0, so EmberUIComponent has no foreign key of its own in
			// this schema.
			assertEquals(skipped ? 0 : 1, MetaDataUtil.getTableDefinitionByName("EmberUIComponent").getForeignKeyList().size(), migration);
			assertEquals(1, MetaDataUtil.getTableDefinitionByName("EmberViewConfiguration").getForeignKeyList().size(), migration);
		}
	}
}
