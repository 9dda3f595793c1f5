// Stand-in for the host framework: helpers over DataObjects.
package com.adventnet.client.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;

public class DataUtils {
	/** The largest number in the column at the 1-based position columnIndex, over the table's rows in the DataObject; 0 for none. */
	public static int getMaxIndex(DataObject dataObject, String tableName, int columnIndex) {
		String columnName = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList().get(columnIndex - 1).getColumnName();
		int max = 0;
		for (Iterator values = dataObject.get(tableName, columnName); values.hasNext();) {
			Object value = values.next();
			if (value != null) {
				max = Math.max(max, ((Number) value).intValue());
			}
		}
		return max;
	}
}
