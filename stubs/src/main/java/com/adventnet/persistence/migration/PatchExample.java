// Stand-in for the host framework: loads the plug-in and installs a small patch with it, as the host would, then prints the changed tables.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

public class PatchExample {
	/** Empties the store, creates the tables of stubs/conf/ClientFramework/data-dictionary.xml and starts a new patch with stubs/backup as its backup. */
	public static void createTables() throws Exception {
		for (String tableName : new ArrayList<>(MetaDataUtil.TABLE_DEFINITIONS.keySet())) {
			DataAccess.dropTable(tableName);
		}
		for (TableDefinition tableDefinition : ElementTransformer.getDataDictionary(Paths.get("stubs", "conf", "ClientFramework", "data-dictionary.xml").toUri().toURL()).getTableDefinitions()) {
			DataAccess.createTable("stubs", tableDefinition);
		}
		UpdateManagerUtil.DD_CHANGES.clear();
		UpdateManagerUtil.CONF_FILE_DIFFS.clear();
		UpdateManagerUtil.installFailed = false;
		UpdateManagerUtil.backUpDir = Paths.get("stubs", "backup").toString();
	}

	/** A new row of the table, from column name and value pairs. */
	public static Row row(String tableName, Object... columnValues) {
		Row row = new Row(tableName);
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		return row;
	}

	public static void add(Row... rows) throws DataAccessException {
		WritableDataObject dataObject = new WritableDataObject();
		for (Row row : rows) {
			dataObject.addRow(row);
		}
		DataAccess.add(dataObject);
	}

	public static void main(String[] args) throws Exception {
		createTables();
		// View 1 shows the columns of configuration list 10; view 2 is its personalized copy.
		add(row("ViewConfiguration", "VIEWNAME_NO", 1L, "VIEWNAME", "Tickets"),
				row("ViewConfiguration", "VIEWNAME_NO", 2L, "VIEWNAME", "MyTickets"),
				row("PersonalizedViewMap", "ORIGVIEWNAME", 1L, "PERSVIEWNAME", 2L),
				row("ACTableViewConfig", "NAME", 1L, "CVNAME", 50L, "COLUMNCONFIGLIST", 10L),
				row("ACTableViewConfig", "NAME", 2L, "CVNAME", 50L, "COLUMNCONFIGLIST", 10L),
				row("ACColumnConfigurationList", "NAME_NO", 10L),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Subject", "DISPLAYNAME", "Subject", "ISDYNAMIC", false),
				row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Custom", "DISPLAYNAME", "Custom field", "ISDYNAMIC", true),
				row("EmberColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Custom", "WIDTH", 120, "ISCHOOSABLE", true, "ISEXPORTABLE", false, "PROPERTIES", "{}"),
				row("ACTableColumns", "VIEWNAME", 1L, "COLUMNINDEX", 1, "COLUMNALIAS", "Subject", "DISPLAYNAME", "Subject", "VISIBLE", true),
				row("ACTableColumns", "VIEWNAME", 2L, "COLUMNINDEX", 1, "COLUMNALIAS", "Subject", "DISPLAYNAME", "Subject", "VISIBLE", true),
				row("CustomViewConfiguration", "CVID", 50L, "QUERYID", 500L),
				row("SelectTable", "QUERYID", 500L, "TABLEALIAS", "Ticket", "TABLENAME", "Ticket"),
				row("SelectColumn", "QUERYID", 500L, "COLUMNINDEX", 1, "TABLEALIAS", "Ticket", "COLUMNNAME", "SUBJECT", "COLUMNALIAS", "Subject"),
				row("SelectColumn", "QUERYID", 500L, "COLUMNINDEX", 2, "TABLEALIAS", "Ticket", "COLUMNNAME", "CUSTOMFIELD", "COLUMNALIAS", "Custom"));

		// The patch drops EmberColumnConfiguration and adds a column to configuration list 10.
		UpdateManagerUtil.DD_CHANGES.add(new Object[] {"drop", MetaDataUtil.getTableDefinitionByName("EmberColumnConfiguration")});
		WritableDataObject diff = new WritableDataObject();
		diff.addRow(row("ACColumnConfiguration", "CONFIGNAME", 10L, "COLUMNALIAS", "Status", "DISPLAYNAME", "Status", "ISDYNAMIC", false));
		UpdateManagerUtil.CONF_FILE_DIFFS.put("conf/ClientComponents/columnconfigurations.xml", diff);

		DefaultPreProcessor preProcessor = (DefaultPreProcessor) Class.forName("com.zoho.mickeyclient.migration.MickeyClientPreProcessor").getDeclaredConstructor().newInstance();
		DefaultPostProcessor postProcessor = (DefaultPostProcessor) Class.forName("com.zoho.mickeyclient.migration.MickeyClientPostProcessor").getDeclaredConstructor().newInstance();
		System.out.println("Installing with " + preProcessor.getClass().getName() + " and " + postProcessor.getClass().getName());
		postProcessor.installPatch(new Properties());

		for (String tableName : new String[] {"ACColumnConfiguration", "ACTableColumns", "DynamicColumnConfiguration", "SelectColumn"}) {
			System.out.println(tableName + ":");
			for (Row row : DataAccess.getStoredRows(tableName)) {
				System.out.println("  " + row);
			}
		}
	}
}
