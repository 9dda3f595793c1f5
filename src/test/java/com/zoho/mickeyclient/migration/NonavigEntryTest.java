/*
 * Checks that on revert, NAVIGATIONCONFIG values of "Nonavig_Top_10_20" in
 * viewconfigurations.xml's diff are expected to be replaced by the number of one new
 * ACNavigationConfiguration row with that name. This covers both an added view row and an update
 * of stored view 1. The new number is 41, one past the stored 40. A UVHValues row records 41
 * against FILEID 7, the ConfFile whose URL ends in that diff's file name.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class NonavigEntryTest extends PatchTest {

	@Test
	void uninstallResolvesNonavigTop_10_20() throws Exception {
		UpdateManagerUtil.backUpDir = "none";
		view(1, "NAVIGATIONCONFIG", 40L);
		add(row("ConfFile", "FILEID", 7L, "URL", "/opt/app/conf/ClientComponents/viewconfigurations.xml"),
				row("ACNavigationConfiguration", "NAME_NO", 40L, "NAME", "Other"));
		WritableDataObject diff = diff("conf/ClientComponents/viewconfigurations.xml");
		diff.addRow(row("ACTableViewConfig", "NAME", 401L, "NAVIGATIONCONFIG", "Nonavig_Top_10_20"));
		Row updated = stored("ACTableViewConfig", "NAME", 1L).get(0);
		updated.set("NAVIGATIONCONFIG", "Nonavig_Top_10_20");
		diff.updateRow(updated);
		// The diff's own insert of the NONAVIG entry does not lead to a second row: only one row
		// with that name is expected.
		diff.addRow(row("ACNavigationConfiguration", "NAME", "Nonavig_Top_10_20", "NAVIGATIONTYPE", "NONAVIG"));
		revert();

		assertEquals(List.of(41L), values(stored("ACNavigationConfiguration", "NAME", "Nonavig_Top_10_20"), "NAME_NO"));
		assertEquals(List.of(41L, 41L), values(stored("ACTableViewConfig", null, null), "NAVIGATIONCONFIG"));
		Row uvh = stored("UVHValues", null, null).get(0);
		assertEquals(List.of(7L, 41L, "ACNavigationConfiguration:name_no:Nonavig_Top_10_20"), List.of(uvh.get("FILEID"), uvh.get("GENVALUES"), uvh.get("PATTERN")));
	}
}
