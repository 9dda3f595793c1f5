/*
 * Adjusts schema-migration steps for a set of Ember tables and otherwise defers to
 * DefaultDDChangeListener. On INSTALL, before EmberColumnConfiguration is dropped, it copies
 * settings of its dynamic columns into ACColumnConfiguration. After EmberUIComponent or
 * EmberViewConfiguration is dropped, it empties the matching _PIDX table. On INSTALL_FAILURE or
 * UNINSTALL it returns false to skip recreating the five Ember tables and adding five named
 * foreign keys on them. The copy has to run in the pre-drop hook, because it reads the Ember table
 * through a join.
 */
package com.zoho.mickeyclient.migration;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.util.Iterator;
import java.util.logging.Logger;

public class MickeyClientDDChangeListener extends DefaultDDChangeListener
{
	private static final Logger OUT = Logger
			.getLogger(MickeyClientDDChangeListener.class.getName());
	
	
	/**
	 * Only the EmberColumnConfiguration drop during INSTALL triggers the copy. The result always
	 * comes from the default listener, so this override never vetoes a drop by itself.
	 */
	@Override
	public boolean preInvokeForDropTable(TableDefinition tableDefinition)
			throws Exception
	{
		
		if(tableDefinition.getTableName().equals("EmberColumnConfiguration") && getMigrationType().equals(DDChangeListener.MigrationType.INSTALL))
		{
			OUT.info("Checking for dynamic column data to migrate from EmberColumnConfiguration to ACColumnConfiguration");
			migrateEmberColumnConfigData();
		}
		return super.preInvokeForDropTable(tableDefinition);
	}
	
	@Override
	public void postInvokeForDropTable(TableDefinition tableDefinition)
			throws Exception
	{
		// Runs after the drop has happened. The two branches exclude each other, each clears one
		// _PIDX table, and both apply only on INSTALL.
		if(tableDefinition.getTableName().equals("EmberUIComponent") && getMigrationType().equals(DDChangeListener.MigrationType.INSTALL))
		{
			OUT.info("Cleaning up UIComponent_PIDX table");
			// The cast selects the delete overload that takes a Criteria, and passing null puts no
			// row condition on the delete.
			DataAccess.delete("UIComponent_PIDX",(Criteria) null);
		}
		else if(tableDefinition.getTableName().equals("EmberViewConfiguration") && getMigrationType().equals(DDChangeListener.MigrationType.INSTALL))
		{
			OUT.info("Cleaning up ViewConfiguration_PIDX table");
			DataAccess.delete("ViewConfiguration_PIDX",(Criteria) null);
		}
		super.postInvokeForDropTable(tableDefinition);
	}
	
	@Override
	public boolean preInvokeForCreateTable(TableDefinition tableDefinition)
			throws Exception
	{
		// Returning false skips creating the table. This applies to the five Ember tables only
		// when reverting (INSTALL_FAILURE or UNINSTALL); every other table or migration type goes
		// to the default listener.
		if(
		   (tableDefinition.getTableName().equals("EmberUIComponent") || 
		    tableDefinition.getTableName().equals("EmberViewConfiguration") ||
		    tableDefinition.getTableName().equals("EmberColumnConfiguration") ||
		    tableDefinition.getTableName().equals("EmberNavigationConfiguration") ||
		    tableDefinition.getTableName().equals("EmberMenuItem")) &&
		    (getMigrationType().equals(DDChangeListener.MigrationType.INSTALL_FAILURE) || getMigrationType().equals(DDChangeListener.MigrationType.UNINSTALL)))
		{
			OUT.info("Skipping EmberUIComponent/EmberViewConfiguration table creation on revert");
			return false;
		}
		return super.preInvokeForCreateTable(tableDefinition);
	}
	
	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery query)
			throws Exception
	{
		// Only the first alter operation of the query is inspected, so later operations in the
		// same query play no part in the decision.
		AlterOperation ao = (AlterOperation) query.getAlterOperations().get(0);
		if(
			(query.getTableName().equals("EmberUIComponent") || 
			 query.getTableName().equals("EmberViewConfiguration") ||
			 query.getTableName().equals("EmberMenuItem") ||
			 query.getTableName().equals("EmberNavigationConfiguration") ||
			 query.getTableName().equals("EmberColumnConfiguration")
			 ) && ao.getOperationType() == AlterOperation.ADD_FOREIGN_KEY && 
			(getMigrationType().equals(DDChangeListener.MigrationType.INSTALL_FAILURE) || getMigrationType().equals(DDChangeListener.MigrationType.UNINSTALL)))
		{
			ForeignKeyDefinition def = (ForeignKeyDefinition) ao.getAlterObject();
			// Only these five constraint names are skipped. Any other foreign key added to these
			// tables during a revert still goes through the default listener.
			if(
				def.getName().equals("EmberUIComponent_FK") ||
				def.getName().equals("EmberViewConfiguration_FK") ||
				def.getName().equals("EmberColumnConfiguration_FK1") ||
				def.getName().equals("EmberNavigationConfiguration_FK1") ||
				def.getName().equals("EmberMenuItem_FK")
				)
			{
				OUT.info("Skipping FK creation of EmberUIComponent/EmberViewConfiguration during revert, since it is handled before dml change itself");
				return false;
			}
		}
		return super.preInvokeForAlterTable(query);
	}
	
	
	/**
	 * Copies WIDTH, ISCHOOSABLE, ISEXPORTABLE and PROPERTIES from EmberColumnConfiguration to the
	 * ACColumnConfiguration row with the same CONFIGNAME and COLUMNALIAS, only where ISDYNAMIC is
	 * true. Example: AC row ("c1", "a", ISDYNAMIC true) joined with Ember row ("c1", "a", WIDTH
	 * 120) gives one update setting WIDTH to 120 on c1/a. An empty result issues no update.
	 */
	private void migrateEmberColumnConfigData() throws DataAccessException
	{
		Criteria isDynamicCri = new Criteria(Column.getColumn("ACColumnConfiguration", "ISDYNAMIC"), true, QueryConstants.EQUAL);
		Criteria emberColumnConfigCri = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),Column.getColumn("EmberColumnConfiguration", "COLUMNALIAS"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), Column.getColumn("EmberColumnConfiguration", "CONFIGNAME"), QueryConstants.EQUAL));
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ACColumnConfiguration"));
		selectQuery.addSelectColumn(new Column("ACColumnConfiguration", "*"));
		selectQuery.addSelectColumn(new Column("EmberColumnConfiguration", "*"));
		
		// The inner join drops AC rows without an Ember counterpart, so every AC row iterated
		// below has a matching Ember row in the fetched DataObject.
		selectQuery.addJoin(new Join("ACColumnConfiguration","EmberColumnConfiguration",emberColumnConfigCri,Join.INNER_JOIN));
		selectQuery.setCriteria(isDynamicCri);
		
		DataObject dynColDO = DataAccess.get(selectQuery);
		
		Iterator dynColItr = dynColDO.getRows("ACColumnConfiguration");
		while(dynColItr.hasNext())
		{
			Row configRow = (Row) dynColItr.next();
			// Finds the matching Ember row inside the already-fetched DataObject by the same two
			// key columns, without another database query.
			Row emberColRow = dynColDO.getRow("EmberColumnConfiguration", new Criteria(Column.getColumn("EmberColumnConfiguration", "CONFIGNAME"), configRow.get("CONFIGNAME"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EmberColumnConfiguration", "COLUMNALIAS"), configRow.get("COLUMNALIAS"), QueryConstants.EQUAL)));
			
			// Each row gets its own update, keyed by the same CONFIGNAME and COLUMNALIAS pair the
			// join used.
			Criteria updateCri = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), configRow.get("CONFIGNAME"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), configRow.get("COLUMNALIAS"), QueryConstants.EQUAL));
			
			UpdateQuery updateQuery = new UpdateQueryImpl("ACColumnConfiguration");
			updateQuery.setCriteria(updateCri);
			updateQuery.setUpdateColumn("WIDTH",emberColRow.get("WIDTH"));
			updateQuery.setUpdateColumn("ISCHOOSABLE",emberColRow.get("ISCHOOSABLE"));
			updateQuery.setUpdateColumn("ISEXPORTABLE",emberColRow.get("ISEXPORTABLE"));
			updateQuery.setUpdateColumn("PROPERTIES",emberColRow.get("PROPERTIES"));
			OUT.info("Migrating dynamic column data from EmberColumnConfiguration to ACColumnConfiguration : "+updateQuery);
			DataAccess.update(updateQuery);
		}
	}
}
