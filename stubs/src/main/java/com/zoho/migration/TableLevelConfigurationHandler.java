// Stand-in for the host framework: a handler that the host calls for each changed row of its table in a conf-file diff.
package com.zoho.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public interface TableLevelConfigurationHandler {
	void handleForInsert(Row inserted, DataObject dataObject) throws Exception;

	void handleForUpdate(Row updated, DataObject dataObject) throws Exception;

	void handleForDelete(Row deleted, DataObject dataObject) throws Exception;
}
