/*
 * Checks how installPatch splits view deletions between two conf-file diffs. Deletions of views
 * named CVCreationAddViewForm and CVCreationEditViewForm are expected to leave
 * viewconfigurations.xml's diff and turn up in menuconfiguration.xml's diff. Other deletions stay
 * where they were, and all of them still reach the store. deletedViews reads back each diff's
 * ViewConfiguration delete actions so the assertions can see which diff ended up holding each
 * deletion.
 */
package com.zoho.mickeyclient.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CVCreationViewsTest extends PatchTest {

	/**
	 * Keeps the VIEWNAME of each delete action in action order, so the List.of comparisons below
	 * depend on that order.
	 */
	private static List<Object> deletedViews(WritableDataObject diff) {
		List<Object> viewNames = new ArrayList<>();
		for (ActionInfo action : diff.getActionsFor("delete").get("ViewConfiguration")) {
			viewNames.add(action.getValue().get("VIEWNAME"));
		}
		return viewNames;
	}

	@Test
	void installDeletesTheCVCreationViewsWithTheMenuConfiguration() throws Exception {
		// Two of the three stored views carry the CV-creation form names; OldView is the control
		// that must stay in its own diff.
		add(row("ViewConfiguration", "VIEWNAME_NO", 1L, "VIEWNAME", "CVCreationAddViewForm"),
				row("ViewConfiguration", "VIEWNAME_NO", 2L, "VIEWNAME", "OldView"),
				row("ViewConfiguration", "VIEWNAME_NO", 3L, "VIEWNAME", "CVCreationEditViewForm"));
		WritableDataObject viewConfigurations = diff("conf/ClientComponents/viewconfigurations.xml");
		// Every stored view is deleted through the view diff, so before install that diff holds
		// all three deletions.
		for (Row view : stored("ViewConfiguration", null, null)) {
			viewConfigurations.deleteRow(view);
		}
		// The menu diff is registered empty, so any delete action found in it after install was
		// put there by the post-processor.
		WritableDataObject menuConfiguration = diff("conf/ClientComponents/menuconfiguration.xml");
		install();

		assertEquals(List.of("OldView"), deletedViews(viewConfigurations));
		assertEquals(List.of("CVCreationAddViewForm", "CVCreationEditViewForm"), deletedViews(menuConfiguration));
		// Deletions from both diffs are applied, so no view row is left.
		assertTrue(stored("ViewConfiguration", null, null).isEmpty());
	}

	@Test
	void installWithoutViewDeletesAppliesTheViewConfigurations() throws Exception {
		// The view diff holds only an insert, so there is nothing to move and the insert is
		// expected to be applied as given.
		diff("conf/ClientComponents/viewconfigurations.xml").addRow(row("ViewConfiguration", "VIEWNAME_NO", 4L, "VIEWNAME", "NewView"));
		install();

		assertEquals(List.of("NewView"), values(stored("ViewConfiguration", null, null), "VIEWNAME"));
	}
}
