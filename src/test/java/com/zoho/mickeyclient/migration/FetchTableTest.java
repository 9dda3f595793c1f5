/*
 * Checks revert handling of the FetchTableExample view in the tutorial examples diff. Its
 * WebViewConfig, ACTableViewConfig and ACTabChildConfig inserts are expected to be taken out of
 * the diff and stored directly. The view row is stored with COMPONENTNAME set to the NAME_NO of
 * the ACFetchTable component inserted through uicomponents.xml's diff. The other view in the same
 * diff is applied as usual, and a uicomponents diff with no inserts is applied unchanged.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class FetchTableTest extends PatchTest {

	@Test
	void uninstallAddsFetchTableExampleWithItsComponent() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		WritableDataObject tableViews = diff("conf/MickeyClientTutorial/examples/tableviews.xml");
		// Other is added before FetchTableExample, so the example has to be found by its name, not
		// by its position.
		tableViews.addRow(row("ViewConfiguration", "VIEWNAME_NO", 202L, "VIEWNAME", "Other"));
		tableViews.addRow(row("ViewConfiguration", "VIEWNAME_NO", 201L, "VIEWNAME", "FetchTableExample"));
		tableViews.addRow(row("WebViewConfig", "VIEWNAME", 201L));
		tableViews.addRow(row("ACTableViewConfig", "NAME", 201L));
		// The child row links parent view 200 to the example view 201 through CHILDVIEWNAME.
		tableViews.addRow(row("ACTabChildConfig", "VIEWNAME", 200L, "CHILDVIEWNAME", 201L));
		diff("conf/ClientComponents/uicomponents.xml").addRow(row("UIComponent", "NAME_NO", 301L, "NAME", "ACFetchTable"));
		revert();

		// Of the two ViewConfiguration inserts, only one is expected to be left in the diff.
		assertEquals(1, tableViews.getActionsFor("insert").get("ViewConfiguration").size());
		for (String table : new String[] {"WebViewConfig", "ACTableViewConfig", "ACTabChildConfig"}) {
			assertTrue(tableViews.getActionsFor("insert").get(table).isEmpty(), table);
		}
		// 301 is the NAME_NO of the ACFetchTable component in the uicomponents diff.
		assertEquals(301L, stored("ViewConfiguration", "VIEWNAME", "FetchTableExample").get(0).get("COMPONENTNAME"));
		assertEquals(1, stored("WebViewConfig", "VIEWNAME", 201L).size());
		assertEquals(1, stored("ACTableViewConfig", "NAME", 201L).size());
		assertEquals(1, stored("ACTabChildConfig", "CHILDVIEWNAME", 201L).size());
		assertEquals(List.of("Other"), values(stored("ViewConfiguration", "VIEWNAME_NO", 202L), "VIEWNAME"));
	}

	@Test
	void uninstallWithoutUIComponentInsertsAppliesTheUIComponents() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		add(row("UIComponent", "NAME_NO", 302L, "NAME", "Old"));
		// The uicomponents diff holds only a delete, so it is applied as given and the table ends
		// up empty.
		diff("conf/ClientComponents/uicomponents.xml").deleteRow(stored("UIComponent", null, null).get(0));
		revert();

		assertTrue(stored("UIComponent", null, null).isEmpty());
	}
}
