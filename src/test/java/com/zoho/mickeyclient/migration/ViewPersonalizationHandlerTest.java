/*
 * Checks that changes the personalizedviews.xml diff makes to an original view are expected to
 * reach its personalized copies in PersonalizedViewMap. An insert gets matching rows for the
 * copies. An update sets only the fields a copy still shares with the original, with SORTCOLUMN
 * and SORTORDER treated together. A delete removes the copies' matching rows. The second test
 * shows that a copy's row is matched by the rest of its key, here COLUMNALIAS.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ViewPersonalizationHandlerTest extends PatchTest {

	@Test
	void originalViewChangesReachPersonalizedCopies() throws Exception {
		// Views 2 and 3 are personalized copies of view 1: 2 has its own sort column, 3 its own CV.
		view(1, "CVNAME", 50L, "SORTCOLUMN", "A", "SORTORDER", "ASC");
		// Copy 2 has its own sort column C but shares CV 50. Copy 3 on the next line has its own
		// CV 60 but shares the sort A/ASC.
		view(2, "CVNAME", 50L, "SORTCOLUMN", "C", "SORTORDER", "ASC");
		view(3, "CVNAME", 60L, "SORTCOLUMN", "A", "SORTORDER", "ASC");
		add(row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 2L), row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 3L),
				row("TiledView", "VIEWNAME", 1L), row("TiledView", "VIEWNAME", 2L), row("TiledView", "VIEWNAME", 3L));

		WritableDataObject diff = diff("conf/ClientComponents/personalizedviews.xml");
		diff.addRow(row("WebViewConfig", "VIEWNAME", 1L));
		Row config = stored("ACTableViewConfig", "NAME", 1L).get(0);
		config.set("CVNAME", 51L);
		config.set("SORTCOLUMN", "B");
		config.set("SORTORDER", "DESC");
		diff.updateRow(config);
		Row view = stored("ViewConfiguration", "VIEWNAME_NO", 1L).get(0);
		view.set("CUSTOMIZETYPE", "No");
		diff.updateRow(view);
		diff.deleteRow(stored("TiledView", "VIEWNAME", 1L).get(0));
		install();

		// The WebViewConfig insert for view 1 is expected to give rows for copies 2 and 3 as well.
		assertEquals(List.of(1L, 2L, 3L), values(stored("WebViewConfig", null, null), "VIEWNAME"));
		Row copy = stored("ACTableViewConfig", "NAME", 2L).get(0);
		// Copy 2 takes the new CV 51 but keeps C/ASC, although its ASC matched the original's.
		assertEquals(List.of(51L, "C", "ASC"), List.of(copy.get("CVNAME"), copy.get("SORTCOLUMN"), copy.get("SORTORDER")));
		copy = stored("ACTableViewConfig", "NAME", 3L).get(0);
		// Copy 3 keeps CV 60 and takes the new sort B/DESC.
		assertEquals(List.of(60L, "B", "DESC"), List.of(copy.get("CVNAME"), copy.get("SORTCOLUMN"), copy.get("SORTORDER")));
		// After the update setting CUSTOMIZETYPE to No, only view 1's ViewConfiguration row is
		// expected to remain.
		assertEquals(List.of(1L), values(stored("ViewConfiguration", null, null), "VIEWNAME_NO"));
		// Deleting view 1's TiledView row is expected to delete the copies' TiledView rows too.
		assertTrue(stored("TiledView", null, null).isEmpty());
	}

	@Test
	void rowChangesReachTheCopysRowOfTheSameKey() throws Exception {
		add(row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 2L));
		for (long viewName = 1; viewName <= 2; viewName++) {
			for (String alias : new String[] {"A", "B", "C"}) {
				add(row("DynamicColumnConfiguration", "VIEWNAME", viewName, "COLUMNALIAS", alias, "DYCOLUMNNAME", alias));
			}
		}
		WritableDataObject diff = diff("conf/ClientComponents/personalizedviews.xml");
		List<Row> original = stored("DynamicColumnConfiguration", "VIEWNAME", 1L);
		// The original's B row is updated and its C row deleted. The copy's B row should get B2
		// and its C row should go, while A is untouched.
		original.get(1).set("DYCOLUMNNAME", "B2");
		diff.updateRow(original.get(1));
		diff.deleteRow(original.get(2));
		install();

		List<Row> copy = stored("DynamicColumnConfiguration", "VIEWNAME", 2L);
		assertEquals(List.of("A", "B"), values(copy, "COLUMNALIAS"));
		assertEquals(List.of("A", "B2"), values(copy, "DYCOLUMNNAME"));
	}
}
