/*
 * Rewrites each configuration file's XML diff (its pending insert, update and delete actions)
 * before the default listener applies it, holding rows back from one file and replaying them into
 * a later one. Static fields carry that state between calls and nothing here clears them, so the
 * handlers depend on the order in which files arrive. On install, deletion of two CVCreation views
 * moves from viewconfigurations.xml to menuconfiguration.xml. Otherwise, OpenViewInContentArea
 * inserts move the opposite way, FetchTableExample rows from tableviews.xml wait for
 * uicomponents.xml, and a Nonavig_Top_10_20 name in ACTableViewConfig is replaced by that
 * navigation row's numeric id.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MickeyClientDOXMLChangeListener extends DefaultDOXMLChangeListener
{
	private static final Logger OUT = Logger
			.getLogger(MickeyClientDOXMLChangeListener.class.getName());
	/**
	 * Becomes true only when getNoNavig_Top_10_20_id inserts the navigation row itself. Once set,
	 * the XML's own insert of that name is removed from viewconfigurations.xml.
	 */
	private static boolean isNoNavigEntryAdded = false;
	/**
	 * After the first successful lookup or insert, later calls return this cached NAME_NO without
	 * touching the database.
	 */
	private static Long noNavigTop_10_20_Id = null;
	/**
	 * These four FetchTableExample rows are taken out of the tableviews.xml inserts and added back
	 * into the uicomponents.xml diff once ACFetchTable's NAME_NO is known.
	 */
	private static Row fetchTable_viewConfigurationRow = null;
	private static Row fetchTable_webViewConfigRow = null;
	private static Row fetchTable_acTableViewConfigRow = null;
	private static Row fetchTable_acTabChildConfigRow = null;
	/**
	 * View rows whose deletion was held back from viewconfigurations.xml on install. They are
	 * deleted with menuconfiguration.xml, and only when both are set.
	 */
	private static Row viewConfigRow_CVCreationAddViewForm = null; 
	private static Row viewConfigRow_CVCreationEditViewForm = null; 
	/**
	 * Copy of the OpenViewInContentArea inserts removed from menuconfiguration.xml outside
	 * install, replayed into viewconfigurations.xml.
	 */
	private static List<ActionInfo> openViewInContentAreaInfos = null;


	/**
	 * All three handlers run for every file and each checks the file name itself, changing the
	 * diff in place before the default listener sees it.
	 */
	@Override
	public boolean preInvoke(String fileName, XmlChangeNotifyObject xmlChangeNotifyObject) throws Exception
	{
		OUT.info("Entering into MickeyClientDOXMLChangeListener preInvoke method.");
		
		DataObject xmlDiffDO = xmlChangeNotifyObject.getXMLDiffDO();
		
		handleForOpenViewInContentArea(fileName, xmlDiffDO);
		handleForFetchTable(fileName,xmlDiffDO);
		handleForNoNavigEntry(fileName, xmlDiffDO);
		
		return super.preInvoke(fileName, xmlChangeNotifyObject);
	}
	
	
	private void handleForOpenViewInContentArea(String fileName,DataObject xmlDiffDO) throws DataAccessException
	{
		if(UpdateManagerUtil.isInstall())
		{
			installHandlingForCVCreationMigration(fileName, xmlDiffDO);
		}
		else
		{
			uninstallHandlingForCVCreationMigration(fileName, xmlDiffDO);
		}
	}


	/**
	 * For menuconfiguration.xml, the insert list is cloned before being cleared in place, because
	 * clear empties the very list the diff holds. For viewconfigurations.xml, each held row whose
	 * VIEWNAME is still a String is pointed at the VIEWNAME_NO of the same-named ViewConfiguration
	 * row in this diff, then added. Example: VIEWNAME "MyView", matched by a diff row with
	 * VIEWNAME_NO 3001, becomes 3001. A name absent from this diff is skipped and never added.
	 */
	private void uninstallHandlingForCVCreationMigration(String fileName,
			DataObject xmlDiffDO) throws DataAccessException
	{
		if(fileName.contains("conf/ClientComponents/menuconfiguration.xml"))
		{
			List<ActionInfo> insertActions = ((WritableDataObject) xmlDiffDO).getActionsFor("insert").get("OpenViewInContentArea");
			if(insertActions == null || insertActions.isEmpty())
			{
				return;
			}
			openViewInContentAreaInfos = (ArrayList<ActionInfo>) ((ArrayList<ActionInfo>) insertActions).clone();
			OUT.info("Skipped Addition of OpenViewInContentArea rows in menuconfiguration.xml : " + openViewInContentAreaInfos);
			insertActions.clear();
		}
		else if(fileName.contains("conf/ClientComponents/viewconfigurations.xml"))
		{
			// adding the skipped rows
			if(openViewInContentAreaInfos != null)
			{
				Iterator<ActionInfo> itr = openViewInContentAreaInfos.iterator();
				while(itr.hasNext())
				{
					ActionInfo insertOpenViewActionInfo = itr.next();
					Row insertOpenViewRow = insertOpenViewActionInfo.getValue();
					Object viewToOpen = insertOpenViewRow.get("VIEWNAME");
					if(viewToOpen instanceof String)
					{
						Row viewConfigRow = xmlDiffDO.getRow("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewToOpen, QueryConstants.EQUAL));
						if(viewConfigRow == null)
						{
							continue;
						}
						insertOpenViewRow.set("VIEWNAME", viewConfigRow.get("VIEWNAME_NO"));
					}
					OUT.info("Adding the skipped OpenViewInContentArea rows in viewconfigurations.xml : " + openViewInContentAreaInfos);
					xmlDiffDO.addRow(insertOpenViewRow);
				}
			}
		}
	}


	/**
	 * For viewconfigurations.xml, this pulls the delete actions for CVCreationAddViewForm and
	 * CVCreationEditViewForm out of the diff and keeps their rows. For menuconfiguration.xml, it
	 * turns those kept rows into delete operations merged into that file's diff. A later match for
	 * the same view replaces an earlier kept row.
	 */
	private void installHandlingForCVCreationMigration(String fileName, DataObject xmlDiffDO) throws DataAccessException
	{
		if(fileName.contains("conf/ClientComponents/viewconfigurations.xml"))
		{
			List<ActionInfo> deleteViewActions = ((WritableDataObject) xmlDiffDO).getActionsFor("delete").get("ViewConfiguration"); 
			if(deleteViewActions == null || deleteViewActions.isEmpty())
			{
				return;
			}
			Criteria addViewFormCriteria = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "CVCreationAddViewForm", QueryConstants.EQUAL); 
			Criteria editViewFormCriteria = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "CVCreationEditViewForm", QueryConstants.EQUAL);
			List<ActionInfo> removeActionInfos = new ArrayList<ActionInfo>();
			for(int i=0;i<deleteViewActions.size();i++)
			{
				Row actionRow = deleteViewActions.get(i).getValue();
				if(addViewFormCriteria.matches(actionRow))
				{
					viewConfigRow_CVCreationAddViewForm = actionRow;
					removeActionInfos.add(deleteViewActions.get(i));
				}
				else if(editViewFormCriteria.matches(actionRow))
				{
					viewConfigRow_CVCreationEditViewForm = actionRow;
					removeActionInfos.add(deleteViewActions.get(i));
				}
			}
			OUT.info("Skipped deletion of viewConfigurations rows : " + viewConfigRow_CVCreationAddViewForm + " & " + viewConfigRow_CVCreationEditViewForm);
			// Removal happens after the loop, since removing inside the indexed loop would shift
			// later entries past the index.
			deleteViewActions.removeAll(removeActionInfos); 
		}
		else if(fileName.contains("conf/ClientComponents/menuconfiguration.xml"))
		{
			// Both rows must have been kept. If only one view's deletion was held back, neither is
			// deleted here.
			if(viewConfigRow_CVCreationAddViewForm != null && viewConfigRow_CVCreationEditViewForm != null)
			{
				DataObject viewConfigDO = new WritableDataObject(); 
				viewConfigDO.addRow(viewConfigRow_CVCreationAddViewForm);
				viewConfigDO.addRow(viewConfigRow_CVCreationEditViewForm);
				((WritableDataObject)viewConfigDO).clearOperations();
				viewConfigDO.deleteRow(viewConfigRow_CVCreationAddViewForm);
				viewConfigDO.deleteRow(viewConfigRow_CVCreationEditViewForm);
				OUT.info("Deleting the skipped viewConfigurations rows : " + viewConfigRow_CVCreationAddViewForm + " & " + viewConfigRow_CVCreationEditViewForm);
				xmlDiffDO.merge(viewConfigDO);
			}
		}
	}


	/**
	 * Outside install, this rewrites NAVIGATIONCONFIG values equal to "Nonavig_Top_10_20" in
	 * ACTableViewConfig inserts and updates to the numeric id; for example, it becomes 5001 when
	 * that row's NAME_NO is 5001. Values that differ from this exact name, such as an id already
	 * set, are left as they are.
	 */
	private void handleForNoNavigEntry(String fileName, DataObject xmlDiffDO) throws DataAccessException
	{
		if(UpdateManagerUtil.isInstall())
		{
			return;
		}
		
		Map<String, List<ActionInfo>> insertAction = ((WritableDataObject) xmlDiffDO).getActionsFor("insert");
		if(insertAction!= null)
		{
			List<ActionInfo> acTableViewConfigInserts = insertAction.get("ACTableViewConfig");
			if(acTableViewConfigInserts != null)
			{
				for(ActionInfo dataActionInfo : acTableViewConfigInserts)
				{
					Row insertedRowElement = dataActionInfo.getValue();
					if(insertedRowElement.get("NAVIGATIONCONFIG") != null && insertedRowElement.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20"))
					{
						OUT.info("Started handling for Nonavig_Top_10_20 during INSERT");
						insertedRowElement.set("NAVIGATIONCONFIG", getNoNavig_Top_10_20_id());
						xmlDiffDO.updateRow(insertedRowElement);
					}
				}
			}
		}
		
		Map<String, List<ActionInfo>> updateAction = ((WritableDataObject) xmlDiffDO).getActionsFor("update");
		if(updateAction!= null)
		{
			List<ActionInfo> acTableViewConfigUpdates = updateAction.get("ACTableViewConfig");
			if(acTableViewConfigUpdates != null)
			{
				for(ActionInfo dataActionInfo : acTableViewConfigUpdates)
				{
					Row updatedRowElement = dataActionInfo.getValue();
					if(updatedRowElement.get("NAVIGATIONCONFIG") != null &&updatedRowElement.get("NAVIGATIONCONFIG").equals("Nonavig_Top_10_20"))
					{
						OUT.info("Started handling for Nonavig_Top_10_20 during UPDATE");
						updatedRowElement.set("NAVIGATIONCONFIG", getNoNavig_Top_10_20_id());
						xmlDiffDO.updateRow(updatedRowElement);
					}
				}
			}
		}
		if(!isNoNavigEntryAdded)
		{
			return;
		}
		if(fileName.contains("conf/ClientComponents/viewconfigurations.xml"))
		{
			List<ActionInfo> acNavigationConfigInserts = ((WritableDataObject) xmlDiffDO).getActionsFor("insert").get("ACNavigationConfiguration");
			if(acNavigationConfigInserts != null)
			{
				List<ActionInfo> acNavigationConfigActionsToRemove = new ArrayList<ActionInfo>();
				for(ActionInfo acNavigationConfigInfo : acNavigationConfigInserts)
				{
					Row acNavigationConfigRow = acNavigationConfigInfo.getValue();
					// The name test here ignores case, unlike the exact match used for
					// NAVIGATIONCONFIG above. Because of the break, only the first matching insert
					// is removed.
					if(acNavigationConfigRow.get("NAME") != null && ((String) acNavigationConfigRow.get("NAME")).equalsIgnoreCase("Nonavig_Top_10_20"))
					{
						acNavigationConfigActionsToRemove.add(acNavigationConfigInfo);
						break;
					}
				}
				acNavigationConfigInserts.removeAll(acNavigationConfigActionsToRemove);
			}
		}
	}
	
	/**
	 * Returns the cached id if there is one, otherwise the NAME_NO of an existing row with this
	 * name, otherwise inserts a new row. fillGeneratedValues sets NAME_NO before the add, so the
	 * same value can go into a UVHValues row tied to the viewconfigurations.xml ConfFile entry.
	 * Both rows are written by one DataAccess.add.
	 */
	private long getNoNavig_Top_10_20_id() throws DataAccessException
	{
		if(noNavigTop_10_20_Id != null)
		{
			return noNavigTop_10_20_Id;
		}
		Iterator<Row> acNavigationConfigItr = DataAccess.get("ACNavigationConfiguration", new Criteria(Column.getColumn("ACNavigationConfiguration", "NAME"), "Nonavig_Top_10_20", QueryConstants.EQUAL)).getRows("ACNavigationConfiguration");
		if(acNavigationConfigItr.hasNext())
		{
			noNavigTop_10_20_Id = (Long) acNavigationConfigItr.next().get("NAME_NO");
			return noNavigTop_10_20_Id;
		}
		
		Row acNavigationConfigRow = new Row("ACNavigationConfiguration");
		acNavigationConfigRow.set("NAME", "Nonavig_Top_10_20");
		acNavigationConfigRow.set("NAVIGATIONTYPE", "NONAVIG");
		acNavigationConfigRow.set("ORIENTATION", "TOP");
		DataObject acNavigConfDO = new WritableDataObject();
		acNavigConfDO.addRow(acNavigationConfigRow);
		DataAccess.fillGeneratedValues(acNavigConfDO);
		OUT.info("Adding Nonavig_Top_10_20 entry in UVHValues table");
		long fileId = ((Long) DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*conf/ClientComponents/viewconfigurations.xml", 2)).getFirstRow("ConfFile").get("FILEID")).longValue();
		Row uvhRow = new Row("UVHValues");
		uvhRow.set("FILEID", fileId);
		uvhRow.set("PATTERN", "ACNavigationConfiguration:name_no:Nonavig_Top_10_20");
		uvhRow.set("GENVALUES", acNavigationConfigRow.get("NAME_NO"));
		uvhRow.set("TABLE_NAME", "ACNavigationConfiguration");
		uvhRow.set("COLUMN_NAME", "NAME_NO");
		acNavigConfDO.addRow(uvhRow);
		DataAccess.add(acNavigConfDO);
		isNoNavigEntryAdded = true;
		noNavigTop_10_20_Id = (Long) acNavigationConfigRow.get("NAME_NO");
		return noNavigTop_10_20_Id;
	}
	
	
	/**
	 * Outside install, this holds back the FetchTableExample view from tableviews.xml, together
	 * with the WebViewConfig, ACTableViewConfig and ACTabChildConfig inserts that reference its
	 * VIEWNAME_NO. It then re-adds all four into the uicomponents.xml diff after pointing
	 * COMPONENTNAME at ACFetchTable's NAME_NO.
	 */
	private void handleForFetchTable(String fileName, DataObject xmlDiffDO)
			throws DataAccessException
	{
		if(UpdateManagerUtil.isInstall())
		{
			return ;
		}
		// tableviews.xml is parsed to find the FetchTableExample ViewConfiguration rows.
		if(fileName.contains("conf/MickeyClientTutorial/examples/tableviews.xml"))
		{
			Row viewConfigRow = null;
			Map<String, List<ActionInfo>> insertAction = ((WritableDataObject) xmlDiffDO).getActionsFor("insert");
			List<ActionInfo> viewConfigActions = insertAction.get("ViewConfiguration");
			if(viewConfigActions != null)
			{
				for(ActionInfo viewConfigInfo : viewConfigActions)
				{
					Row viewConfigRowElement = viewConfigInfo.getValue();
					if(((String) viewConfigRowElement.get("VIEWNAME")).equals("FetchTableExample"))
					{
						fetchTable_viewConfigurationRow = viewConfigRowElement;
						viewConfigRow = fetchTable_viewConfigurationRow;
						OUT.info("Skipped row addition :: " + viewConfigRow);
						// The break right after remove ends the for-each before its iterator steps
						// again over the changed list. The three loops below follow the same
						// pattern.
						viewConfigActions.remove(viewConfigInfo);
						break;
					}
				}
			}
			if(viewConfigRow == null)
			{
				//fetchtable info is not present in this bundle
				return;
			}
			List<ActionInfo> webViewConfigActions = insertAction.get("WebViewConfig");
			if(webViewConfigActions != null)
			{
				for(ActionInfo webViewConfigInfo : webViewConfigActions)
				{
					Row webViewConfigRowElement = webViewConfigInfo.getValue();
					// Child rows are linked by comparing their reference column with the view
					// row's VIEWNAME_NO value, not with its name.
					if(webViewConfigRowElement.get("VIEWNAME").equals(viewConfigRow.get("VIEWNAME_NO")))
					{
						fetchTable_webViewConfigRow = webViewConfigRowElement;
						OUT.info("Skipped row addition :: " + fetchTable_webViewConfigRow);
						webViewConfigActions.remove(webViewConfigInfo);
						break;
					}
				}
			}
			List<ActionInfo> acTableViewConfigActions = insertAction.get("ACTableViewConfig");
			if(acTableViewConfigActions != null)
			{
				for(ActionInfo acTableViewConfigInfo : acTableViewConfigActions)
				{
					Row acTableViewConfigRowElement = acTableViewConfigInfo.getValue();
					if(acTableViewConfigRowElement.get("NAME").equals(viewConfigRow.get("VIEWNAME_NO")))
					{
						fetchTable_acTableViewConfigRow = acTableViewConfigRowElement;
						OUT.info("Skipped row addition :: " + fetchTable_acTableViewConfigRow);
						acTableViewConfigActions.remove(acTableViewConfigInfo);
						break;
					}
				}
			}
			List<ActionInfo> acTabChildConfigActions = insertAction.get("ACTabChildConfig");
			if(acTabChildConfigActions != null)
			{
				for(ActionInfo acTabChildConfigInfo : acTabChildConfigActions)
				{
					Row acTabChildConfigRowElement = acTabChildConfigInfo.getValue();
					if(acTabChildConfigRowElement.get("CHILDVIEWNAME").equals(viewConfigRow.get("VIEWNAME_NO")))
					{
						fetchTable_acTabChildConfigRow = acTabChildConfigRowElement;
						OUT.info("Skipped row addition :: " + fetchTable_acTabChildConfigRow);
						acTabChildConfigActions.remove(acTabChildConfigInfo);
						break;
					}
				}
			}
		}
		
		// uicomponents.xml is parsed to find the ACFetchTable component; the skipped rows are linked to it and added back.
		else if(fileName.contains("conf/ClientComponents/uicomponents.xml"))
		{
			// This is null when tableviews.xml had no FetchTableExample insert, in which case
			// nothing is added below.
			Row viewConfigRow = fetchTable_viewConfigurationRow;
			
			List<ActionInfo> insertUIActions = ((WritableDataObject) xmlDiffDO).getActionsFor("insert").get("UIComponent");
			// Without UIComponent inserts there is no ACFetchTable insert, and nothing is re-added.
			if(insertUIActions == null)
			{
				return;
			}
			Row uiComponentRow = null;
			for(ActionInfo insertUIComponentInfo : insertUIActions)
			{
				Row insertedUIComponentRow = insertUIComponentInfo.getValue();
				if(insertedUIComponentRow.get("NAME").equals("ACFetchTable"))
				{
					uiComponentRow = insertedUIComponentRow;
					break;
				}
			}
			if(uiComponentRow == null || viewConfigRow == null)
			{
				return;
			}
			OUT.info("Adding skipped rows");
			// COMPONENTNAME is set on the held row, the same object added next, so the re-added
			// view refers to this file's ACFetchTable row.
			viewConfigRow.set("COMPONENTNAME", uiComponentRow.get("NAME_NO"));
			OUT.info(""+fetchTable_viewConfigurationRow);
			xmlDiffDO.addRow(fetchTable_viewConfigurationRow);
			OUT.info(""+fetchTable_webViewConfigRow);
			xmlDiffDO.addRow(fetchTable_webViewConfigRow);
			OUT.info(""+fetchTable_acTableViewConfigRow);
			xmlDiffDO.addRow(fetchTable_acTableViewConfigRow);
			OUT.info(""+fetchTable_acTabChildConfigRow);
			xmlDiffDO.addRow(fetchTable_acTabChildConfigRow);
		}
	}
}
