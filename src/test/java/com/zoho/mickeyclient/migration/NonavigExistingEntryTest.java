/*
 * Checks that when an ACNavigationConfiguration named Nonavig_Top_10_20 is already stored as 55,
 * revert is expected to point the added view at 55, add no navigation row and record no UVHValues
 * row.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class NonavigExistingEntryTest extends PatchTest {

	@Test
	void uninstallReusesAnExistingNonavigEntry() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		add(row("ConfFile", "FILEID", 7L, "URL", "/opt/app/conf/ClientComponents/viewconfigurations.xml"),
				row("ACNavigationConfiguration", "NAME_NO", 55L, "NAME", "Nonavig_Top_10_20"));
		// The diff's NAVIGATIONCONFIG holds the entry's name, not its number.
		diff("conf/ClientComponents/viewconfigurations.xml").addRow(row("ACTableViewConfig", "NAME", 401L, "NAVIGATIONCONFIG", "Nonavig_Top_10_20"));
		revert();

		assertEquals(List.of(55L), values(stored("ACTableViewConfig", null, null), "NAVIGATIONCONFIG"));
		assertEquals(1, stored("ACNavigationConfiguration", null, null).size());
		assertTrue(stored("UVHValues", null, null).isEmpty());
	}
}
