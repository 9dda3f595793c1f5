/*
 * Checks that on revert, OpenViewInContentArea inserts in menuconfiguration.xml's diff are
 * expected to be taken out and stored directly. A VIEWNAME given as a name becomes the VIEWNAME_NO
 * of the view with that name inserted in viewconfigurations.xml's diff. A menu diff without such
 * rows is applied unchanged.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class OpenViewInContentAreaTest extends PatchTest {

	@Test
	void uninstallAddsOpenViewInContentAreaRowsWithTheViews() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		WritableDataObject menuConfiguration = diff("conf/ClientComponents/menuconfiguration.xml");
		menuConfiguration.addRow(row("OpenViewInContentArea", "VIEWNAME", "ViewA"));
		// No view of that name is in the diff: the row is not added again.
		menuConfiguration.addRow(row("OpenViewInContentArea", "VIEWNAME", "Missing"));
		// A VIEWNAME that is already a number is expected to be stored as it is.
		menuConfiguration.addRow(row("OpenViewInContentArea", "VIEWNAME", 7L));
		diff("conf/ClientComponents/viewconfigurations.xml").addRow(row("ViewConfiguration", "VIEWNAME_NO", 101L, "VIEWNAME", "ViewA"));
		revert();

		assertTrue(menuConfiguration.getActionsFor("insert").get("OpenViewInContentArea").isEmpty());
		// ViewA becomes 101 and 7 stays 7, in insert order; Missing does not appear.
		assertEquals(List.of(101L, 7L), values(stored("OpenViewInContentArea", null, null), "VIEWNAME"));
	}

	@Test
	void uninstallWithoutOpenViewInContentAreaRowsAppliesTheMenuConfiguration() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		diff("conf/ClientComponents/menuconfiguration.xml").addRow(row("ViewConfiguration", "VIEWNAME_NO", 102L, "VIEWNAME", "ViewB"));
		revert();

		assertEquals(List.of("ViewB"), values(stored("ViewConfiguration", null, null), "VIEWNAME"));
	}
}
