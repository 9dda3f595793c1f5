/*
 * Checks that edits to configuration list 10 in columnconfigurations.xml's diff are expected to
 * reach the ACTableColumns of every view that uses the list. The added alias C appears, the
 * deleted alias B goes, and the updated alias A takes its new display name and visibility except
 * in the personalized copies named in PersonalizedViewMap. The test also checks sort settings:
 * personalized copies whose sort column was deleted, or is a number, are expected to take the
 * original view's sort.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ColumnConfigHandlerTest extends PatchTest {

	@Test
	void columnConfigurationChangesReachTheViewsColumns() throws Exception {
		// Views 1 to 5 use configuration list 10; 2 and 4 are personalized copies of 1; 5 has no columns.
		view(1, "COLUMNCONFIGLIST", 10L, "SORTCOLUMN", "A", "SORTORDER", "ASC");
		// View 2 is a personalized copy of view 1 and sorts on B, the column the diff deletes.
		view(2, "COLUMNCONFIGLIST", 10L, "SORTCOLUMN", "B", "SORTORDER", "DESC");
		// View 3 also sorts on B but has no PersonalizedViewMap row, so its sort is expected to
		// stay B/DESC.
		view(3, "COLUMNCONFIGLIST", 10L, "SORTCOLUMN", "B", "SORTORDER", "DESC");
		// View 4 is a copy whose sort column is the number "3" rather than an alias.
		view(4, "COLUMNCONFIGLIST", 10L, "SORTCOLUMN", "3", "SORTORDER", "DESC");
		// View 5 uses the list but is given no ACTableColumns rows.
		view(5, "COLUMNCONFIGLIST", 10L);
		add(row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 2L), row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 4L),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "A", "DISPLAYNAME", "a"),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "B", "DISPLAYNAME", "b"));
		// Views 1 to 4 each start with A at index 1 and B at index 2, both visible.
		for (long view = 1; view <= 4; view++) {
			add(row("ACTableColumns", "VIEWNAME", view, "COLUMNINDEX", 1, "COLUMNALIAS", "A", "DISPLAYNAME", "a", "VISIBLE", true),
					row("ACTableColumns", "VIEWNAME", view, "COLUMNINDEX", 2, "COLUMNALIAS", "B", "DISPLAYNAME", "b", "VISIBLE", true));
		}

		WritableDataObject diff = diff("conf/ClientComponents/columnconfigurations.xml");
		diff.addRow(row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "C", "DISPLAYNAME", "c"));
		// The stored A row is changed in place and passed to updateRow, so the diff carries an
		// update with DISPLAYNAME Ay and VISIBLE false.
		Row updated = stored("ACColumnConfiguration", "COLUMNALIAS", "A").get(0);
		updated.set("DISPLAYNAME", "Ay");
		updated.set("VISIBLE", false);
		diff.updateRow(updated);
		diff.deleteRow(stored("ACColumnConfiguration", "COLUMNALIAS", "B").get(0));
		install();

		for (long view = 1; view <= 4; view++) {
			List<Row> columns = stored("ACTableColumns", "VIEWNAME", view);
			assertEquals(List.of("A", "C"), values(columns, "COLUMNALIAS"), "view " + view);
			// Indexes are not renumbered. A keeps 1 although B at 2 is gone, and C takes 3, one
			// past the highest old index 2.
			assertEquals(List.of(1, 3), values(columns, "COLUMNINDEX"), "view " + view);
			// The added C column is expected to be stored with VISIBLE false, although its
			// configuration row sets no VISIBLE.
			assertEquals(false, columns.get(1).get("VISIBLE"));
			// Personalized views keep their columns on update.
			boolean personalized = view == 2 || view == 4;
			// Copies 2 and 4 keep A's old values "a" and visible true; views 1 and 3 take "Ay" and
			// false.
			assertEquals(personalized ? "a" : "Ay", columns.get(0).get("DISPLAYNAME"), "view " + view);
			assertEquals(personalized, columns.get(0).get("VISIBLE"), "view " + view);
		}
		// A view with no columns of its own gains none, not even the added C.
		assertTrue(stored("ACTableColumns", "VIEWNAME", 5L).isEmpty());
		// Personalized views sorted on the deleted column, or on a number, take view 1's sort.
		for (long view = 2; view <= 4; view++) {
			Row config = stored("ACTableViewConfig", "NAME", view).get(0);
			assertEquals(view == 3 ? List.of("B", "DESC") : List.of("A", "ASC"), List.of(config.get("SORTCOLUMN"), config.get("SORTORDER")), "view " + view);
		}
	}
}
