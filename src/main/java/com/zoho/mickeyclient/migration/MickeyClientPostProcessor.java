/*
 * Extends the default migration post-processor. It maps many configuration tables to custom
 * handlers and, when the default DD and DO-XML change listeners are still configured, replaces
 * them with its own. It also runs data fixes before the parent's install and revert steps. On
 * install, dynamic select columns of custom views are moved into per-view
 * DynamicColumnConfiguration rows, and matching ViewConfiguration_PIDX entries are cleared. On
 * revert, that move is undone, and dropped tables and allowed values may be restored. Which fixes
 * run depends on the backed-up ClientFramework data-dictionary.xml in the update backup directory.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.client.util.DataUtils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.zoho.mickeyclient.migration.handler.ColumnConfigHandler;
import com.zoho.mickeyclient.migration.handler.ViewPersonalizationHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MickeyClientPostProcessor extends DefaultPostProcessor {

	private static final Logger OUT = Logger.getLogger(MickeyClientPostProcessor.class.getName());

	@Override
	protected Map<String, String> getTableLevelConfigurationHandlerMap() {
		// Starts from the parent's map and adds to it, so parent mappings stay unless one of the
		// keys below replaces them through put.
		Map<String, String> handlerMap = super.getTableLevelConfigurationHandlerMap();

		String viewPersonalizationHandlerClass = ViewPersonalizationHandler.class.getName();

		// Column configurations get their own handler; every other table listed here shares the
		// view personalization handler.
		handlerMap.put("ACColumnConfiguration", ColumnConfigHandler.class.getName());
		handlerMap.put("ViewConfiguration", viewPersonalizationHandlerClass);
		handlerMap.put("ACTableViewConfig", viewPersonalizationHandlerClass);
		handlerMap.put("UINavigationConfig", viewPersonalizationHandlerClass);
		handlerMap.put("TiledView", viewPersonalizationHandlerClass);
		handlerMap.put("ACCVTabParentConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ACTableLayoutChildConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ACGridLayoutChildConfig", viewPersonalizationHandlerClass);
		handlerMap.put("AdditionalViewParams", viewPersonalizationHandlerClass);
		handlerMap.put("TemplateViewParams", viewPersonalizationHandlerClass);
		handlerMap.put("FeatureParams", viewPersonalizationHandlerClass);
		handlerMap.put("PdfViewConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ViewDataTableMapping", viewPersonalizationHandlerClass);
		handlerMap.put("ACViewToGroupMapping", viewPersonalizationHandlerClass);
		handlerMap.put("ACGridLayoutConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ChartViewConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ACTableFilterListRel", viewPersonalizationHandlerClass);
		handlerMap.put("DynamicColumnConfiguration", viewPersonalizationHandlerClass);
		handlerMap.put("PIIRedactConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ACFormConfig", viewPersonalizationHandlerClass);
		handlerMap.put("ACAjaxForm", viewPersonalizationHandlerClass);
		handlerMap.put("ACLink", viewPersonalizationHandlerClass);
		handlerMap.put("ACAjaxFormOption", viewPersonalizationHandlerClass);
		handlerMap.put("ACGroupByColumns", viewPersonalizationHandlerClass);
		handlerMap.put("ACFunctionColumns", viewPersonalizationHandlerClass);
		handlerMap.put("ACTabChildConfig", viewPersonalizationHandlerClass);
		handlerMap.put("WebViewConfig", viewPersonalizationHandlerClass);

		return handlerMap;
	}

	@Override
	public void updateDOXmls() throws Exception {
		// Only the stock default listener is swapped, so any other configured listener is left as
		// is; the assignment is made before the parent update runs.
		if(doXMLDefaultListener.equals(DefaultDOXMLChangeListener.class.getName())) {
			OUT.info("Setting MickeyClientDOXMLChangeListener as default DOXMLChangeListener");
			doXMLDefaultListener = MickeyClientDOXMLChangeListener.class.getName();
		}

		super.updateDOXmls();
	}
	
	@Override
	public void updateDDs() throws Exception {
		// As with DO-XMLs, only the stock default DD listener is replaced, and this happens before
		// the parent update runs.
		if(ddXMLDefaultListener.equals(DefaultDDChangeListener.class.getName())) {
			OUT.info("Setting MickeyClientDDChangeListener as default DDChangeListener");
			ddXMLDefaultListener = MickeyClientDDChangeListener.class.getName();
		}

		super.updateDDs();

	}

	@Override
	public void revertPatch(Properties prop) throws Exception {
		// The revert-side fixes run before the parent revert, and each is gated by a check on the
		// backed-up data dictionary.
		if (isEmberToCsrRevertMigration()) {
			//Add back the allowedvalue for "ENABLEROWSELECTION" removed during install
			addAllowedValues_ONCLICK();
			//Re-create the dropped Ember tables.
			createDroppedEmberTablesOnRevert();
		}
		
		if (isViewPropertiesMigration()) {
			//Moves view specific dynamic select columns back to common select columns.
			revertDynamicSelectColumnsFromViewSpecificToCommon();
		}
		
		// Runs on every revert, whichever checks above passed.
		truncateViewConfigurationPIDXTable();
		
		super.revertPatch(prop);
	}

	private void truncateViewConfigurationPIDXTable() throws DataAccessException {
		OUT.info("Cleaning up ViewConfiguration_PIDX table");
		
		DataAccess.delete("ViewConfiguration_PIDX", (Criteria) null);
	}
	
	@Override
	public void installPatch(Properties prop) throws Exception {
		// The select-column move runs before the parent install, and only when the backed-up
		// ViewConfiguration definition has no PROPERTIES column.
		if (isViewPropertiesMigration()) {
			//Moves common dynamic select columns to view specific conf tables.
			moveDynamicSelectColumnsSpecificToView();
		}

		// Runs on every install and removes only PIDX rows whose TABLE_NAME is
		// DynamicColumnConfiguration.
		deleteDyColConfigFromPIDXTable();
		
		super.installPatch(prop);
		
	}

	private void deleteDyColConfigFromPIDXTable() throws DataAccessException {
		OUT.info("Cleaning up ViewConfiguration_PIDX entries associated with DynamicColumnConfiguration");
		
		DataAccess.delete("ViewConfiguration_PIDX", 
				new Criteria(Column.getColumn("ViewConfiguration_PIDX", "TABLE_NAME"), "DynamicColumnConfiguration", QueryConstants.EQUAL));
	}

	/**
	 * Move all dynamic select columns specific to cv to specific to view.
	 */
	private void moveDynamicSelectColumnsSpecificToView() throws Exception {
		// Loads all SelectTable and SelectColumn rows into one DataObject, so that every deletion
		// and addition can be committed in a single update at the end.
		DataObject dataObject = DataAccess.get(Arrays.asList("SelectTable", "SelectColumn"), (Criteria) null);

		// Changes are collected here and applied after the loop, not while the DataObject's rows
		// are being iterated.
		List<Row> selectColumnRowsToDelete = new ArrayList<>();
		List<Row> selectColumnRowsToAdd = new ArrayList<>();

		for (Iterator itr = dataObject.getRows("SelectColumn"); itr.hasNext();) {
			Row selectColumnRow = (Row) itr.next();

			String columnName = selectColumnRow.getString("COLUMNNAME");
			String tableAlias = selectColumnRow.getString("TABLEALIAS");
			Long queryId = selectColumnRow.getLong("QUERYID");

			//Fetch the view config where the query is used.
			List<Long> viewNames = getViewsContainingQuery(queryId);

			// An empty list means no view both uses this query and has a dynamic column
			// configuration.
			if(viewNames.size() == 0) {
				//Not used in any views, ignore it.
				continue;
			}

			// Resolves the physical table name by matching the column's QUERYID and TABLEALIAS in
			// SelectTable; the name is trimmed before the metadata lookup.
			String tableName = dataObject.getRow("SelectTable", new Criteria(Column.getColumn("SelectTable", "QUERYID"), queryId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("SelectTable", "TABLEALIAS"), tableAlias, QueryConstants.EQUAL))).getString("TABLENAME").trim();

			if(isDynamicColumn(tableName, columnName.trim())) {
				List<Row> rows = new ArrayList<>();
				String columnAlias = selectColumnRow.getString("COLUMNALIAS");
				// Creates one configuration row per view. For example, a query used by views 11
				// and 12 yields two rows with the same aliases and column, with VIEWNAME 11 and
				// 12, while its SelectColumn row is deleted only once.
				for(long viewName : viewNames) {
					Row dyColConfRow = new Row("DynamicColumnConfiguration");

					dyColConfRow.set("COLUMNALIAS", columnAlias);
					dyColConfRow.set("COLUMNNAME", columnName);
					dyColConfRow.set("TABLEALIAS", tableAlias);
					dyColConfRow.set("VIEWNAME", viewName);

					//Set the value as default for dynamic column name.
					String dyColName = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDCSQLGeneratorForTable(tableName)
							.getDCSpecificColumnName(columnName);
					// The dynamic column name comes from the database adapter's dynamic-column SQL
					// generator for this table, applied to columnName.
					dyColConfRow.set("DYCOLUMNNAME", dyColName);
					rows.add(dyColConfRow);
				}

				selectColumnRowsToAdd.addAll(rows);
				selectColumnRowsToDelete.add(selectColumnRow);
			}
		}

		for(Row row : selectColumnRowsToDelete) {
			dataObject.deleteRow(row);
		}

		for(Row row : selectColumnRowsToAdd) {
			dataObject.addRow(row);
		}

		// One commit covers both the removed SelectColumn rows and the new per-view rows.
		DataAccess.update(dataObject);
	}
	
	/**
	 * Move all dynamic select columns specific to view  to specific to CV 
	 * in case of revert migration.
	 */
	private void revertDynamicSelectColumnsFromViewSpecificToCommon() throws Exception {
		//Fetch all rows from DynamicColumnConfiguration
		DataObject dyColConfig = DataAccess.get("DynamicColumnConfiguration", (Criteria) null);
		
		// Groups configuration rows by VIEWNAME so that each view's custom-view select columns are
		// loaded only once.
		Map<Long, List<Row>> viewDyColMap = new HashMap<>();
		for(Iterator itr = dyColConfig.getRows("DynamicColumnConfiguration"); itr.hasNext();) {
			Row row = (Row) itr.next();
			
			Long viewName = row.getLong("VIEWNAME");
			// getOrDefault followed by put creates the list the first time a view appears and
			// reuses it after that.
			List<Row> rows = viewDyColMap.getOrDefault(viewName, new ArrayList<>());
			
			rows.add(row);
			
			viewDyColMap.put(viewName, rows);
		}
		
		for(Map.Entry<Long, List<Row>> entry : viewDyColMap.entrySet()) {
			// The inner joins mean the result has no SelectColumn rows if the view has no linked
			// custom view or its query has no select columns.
			DataObject dataObject = getCVSelectColumnDO(entry.getKey());
			
			// For a skipped view, its rows stay in DynamicColumnConfiguration, because the delete
			// below is never reached.
			if(!dataObject.containsTable("SelectColumn")) {
				//No Select Columns in CV, skip this view.
				continue;
			}
			
			for(Row row : entry.getValue()) {
				String columnAlias = row.getString("COLUMNALIAS");
				String tableAlias = row.getString("TABLEALIAS");
				
				// If a SelectColumn row already has the same column alias and table alias, the
				// column is already common, and only the view-specific row is removed.
				Row selectColumnRow = dataObject.getRow("SelectColumn", new Criteria(Column.getColumn("SelectColumn", "COLUMNALIAS"), columnAlias, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("SelectColumn", "TABLEALIAS"), tableAlias, QueryConstants.EQUAL)));
				
				if(selectColumnRow == null) {
					//Move this entry to CV.
					selectColumnRow = new Row("SelectColumn");
					selectColumnRow.set("COLUMNALIAS", columnAlias);
					selectColumnRow.set("COLUMNNAME", row.getString("COLUMNNAME"));
					selectColumnRow.set("TABLEALIAS", tableAlias);
					
					// COLUMNINDEX is set to one more than the value getMaxIndex returns for
					// SelectColumn; if that is 4, the restored column gets 5.
					int maxIndex = DataUtils.getMaxIndex(dataObject, "SelectColumn", 2);
					
					selectColumnRow.set("COLUMNINDEX", maxIndex + 1);
					//Querid is one to one mapping with CV.
					long queryId = (Long) dataObject.getFirstValue("CustomViewConfiguration", "QUERYID");
					selectColumnRow.set("QUERYID", queryId);
					
					dataObject.addRow(selectColumnRow);
				}
				
				// The view-specific row is deleted whether or not a SelectColumn row had to be
				// created.
				dyColConfig.deleteRow(row);
			}
			
			// Each view's select-column changes are committed on their own, and all configuration
			// deletions are committed once after the loop.
			DataAccess.update(dataObject);
		}
		
		DataAccess.update(dyColConfig);
	}
	
	/**
	 * Fetches the CustomViewConfiguration and SelectColumn rows of the custom view linked through
	 * ACTableViewConfig.CVNAME, filtered by ACTableViewConfig.NAME equal to the given view.
	 */
	private static DataObject getCVSelectColumnDO(long viewName) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CustomViewConfiguration"));
		query.addSelectColumn(Column.getColumn("CustomViewConfiguration", "*"));

		query.addJoin(new Join("CustomViewConfiguration", "ACTableViewConfig", 
				new Criteria(Column.getColumn("CustomViewConfiguration", "CVID"), Column.getColumn("ACTableViewConfig", "CVNAME"), QueryConstants.EQUAL), Join.INNER_JOIN));
		query.addJoin(new Join("CustomViewConfiguration", "SelectColumn", 
				new Criteria(Column.getColumn("CustomViewConfiguration", "QUERYID"), Column.getColumn("SelectColumn", "QUERYID"), QueryConstants.EQUAL), Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SelectColumn", "*"));
		
		query.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewName, QueryConstants.EQUAL));
		
		return DataAccess.get(query);
	}

	/**
	 * Returns the view ids whose custom view uses the given query and whose column configuration
	 * list has an entry with ISDYNAMIC true. Because the criteria filter on left-joined tables,
	 * rows with no matching custom view or configuration are dropped.
	 */
	private List<Long> getViewsContainingQuery(long queryId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ViewConfiguration"));

		query.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] {"VIEWNAME_NO"}, new String[] {"NAME"} , Join.LEFT_JOIN));
		query.addJoin(new Join("ACTableViewConfig", "CustomViewConfiguration", new String[] {"CVNAME"}, new String[] {"CVID"} , Join.LEFT_JOIN));
		query.addJoin(new Join("ACTableViewConfig", "ACColumnConfigurationList", new String[] {"COLUMNCONFIGLIST"}, new String[] {"NAME_NO"} , Join.LEFT_JOIN));
		query.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[] {"NAME_NO"}, new String[] {"CONFIGNAME"} , Join.LEFT_JOIN));

		query.setCriteria(new Criteria(Column.getColumn("CustomViewConfiguration", "QUERYID"), queryId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ACColumnConfiguration", "ISDYNAMIC"), true, QueryConstants.EQUAL)));

		query.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
		// Distinct, because a view with several dynamic column configurations would otherwise
		// appear once for each of them.
		query.setDistinct(true);

		DataObject dataObject = DataAccess.get(query);
		List<Long> viewNames = new ArrayList<>();
		for(Iterator itr = dataObject.getRows("ViewConfiguration"); itr.hasNext();) {
			viewNames.add((Long) ((Row) itr.next()).get("VIEWNAME_NO"));
		}

		return viewNames;
	}

	/**
	 * A table unknown to the metadata gives false; for a known table, columnName must be defined,
	 * since its column definition is used directly.
	 */
	private boolean isDynamicColumn(String tableName, String columnName) throws MetaDataException {
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		boolean isDynamic = false;
		if(tableDefinition != null) {
			isDynamic = tableDefinition.getColumnDefinitionByName(columnName).isDynamic();
		}

		return isDynamic;
	}

	/**
	 * Rebuilds five tables from the backed-up definitions: two from ClientComponents tabledd.xml
	 * and three from ClientFramework data-dictionary.xml, each created under its module name.
	 */
	private void createDroppedEmberTablesOnRevert() throws MetaDataException, DataAccessException, SQLException, MalformedURLException, ParserConfigurationException, IOException, SAXException {
		DataDictionary ccDD = ElementTransformer.getDataDictionary(Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientComponents", "tabledd.xml").toUri().toURL());
		DataDictionary cfDD = ElementTransformer.getDataDictionary(Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toUri().toURL());
		
		DataAccess.createTable("ClientComponents", ccDD.getTableDefinitionByName("EmberColumnConfiguration"));
		DataAccess.createTable("ClientComponents", ccDD.getTableDefinitionByName("EmberNavigationConfiguration"));
		DataAccess.createTable("ClientFramework", cfDD.getTableDefinitionByName("EmberUIComponent"));
		DataAccess.createTable("ClientFramework", cfDD.getTableDefinitionByName("EmberViewConfiguration"));
		DataAccess.createTable("ClientFramework", cfDD.getTableDefinitionByName("EmberMenuItem"));
		
	}

	private void addAllowedValues_ONCLICK() throws MetaDataException, DataAccessException, SQLException, QueryConstructionException, CloneNotSupportedException {
		OUT.info("Adding allowed values for 'ACTableViewConfig.ENABLEROWSELECTION' removed during install");

		// Works on a clone of the current metadata column definition, adds the three values to its
		// allowed values, and applies it to the table through an alter-table query that modifies
		// ENABLEROWSELECTION.
		ColumnDefinition cd = (ColumnDefinition) MetaDataUtil.getTableDefinitionByName("ACTableViewConfig").getColumnDefinitionByName("ENABLEROWSELECTION").clone();
		
		AllowedValues av = cd.getAllowedValues();
		av.addValue("ONCLICK_CHECKBOX");
		av.addValue("ONCLICK_RADIO");
		av.addValue("ONCLICK_NONE");
		
		cd.setAllowedValues(av);
		
		AlterTableQuery atq = new AlterTableQueryImpl("ACTableViewConfig");
		
		atq.modifyColumn("ENABLEROWSELECTION", cd);
		
		DataAccess.alterTable(atq);
	}

	/**
	 * True only when the backed-up ClientFramework dictionary exists, defines ViewConfiguration,
	 * and that table has no PROPERTIES column; a missing file or table gives false.
	 */
	private static boolean isViewPropertiesMigration() throws IOException, ParserConfigurationException, SAXException {
		File dataDictionaryFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toFile();

		if (dataDictionaryFile.exists()) {
			URL url = dataDictionaryFile.toURI().toURL();
			DataDictionary dd = ElementTransformer.getDataDictionary(url);
			TableDefinition td = dd.getTableDefinitionByName("ViewConfiguration");
			if (td != null && td.getColumnDefinitionByName("PROPERTIES") == null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when the backed-up ClientFramework dictionary exists and still defines
	 * EmberViewConfiguration; the && skips parsing when the file is absent.
	 */
	private static boolean isEmberToCsrRevertMigration() throws IOException, ParserConfigurationException, SAXException {
		File dataDictionaryFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "ClientFramework", "data-dictionary.xml").toFile();
		
		return dataDictionaryFile.exists() && ElementTransformer.getDataDictionary(dataDictionaryFile.toURI().toURL()).getTableDefinitionByName("EmberViewConfiguration") != null;
	}
}
