/*
 * Mirrors changes to rows of an original view onto the matching rows of each of its personalized
 * views listed in PersonalizedViewMap. getViewNameFKColName picks the view-key column by table
 * name, and getPersonalizedRowCriteria finds the counterpart row through the remaining primary key
 * columns. Inserts are cloned with the personalized view's key straight into the caller's
 * DataObject. Updates copy only columns the personalized view has not customized, handling sort
 * column and order as one pair and deleting the personalized ViewConfiguration row when
 * CUSTOMIZETYPE turns to no; updates and deletes are collected in a separate DataObject,
 * re-recorded through MickeyClientHandlerUtil.setOperations and merged.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ViewPersonalizationHandler implements TableLevelConfigurationHandler
{
    private static final Logger OUT = Logger.getLogger(ViewPersonalizationHandler.class.getName());

    @Override
    public void handleForInsert(Row inserted, DataObject dataObject) throws Exception {
        String viewNameCol = this.getViewNameFKColName(inserted.getTableName());
        Long viewName = (Long)inserted.get(viewNameCol);
        List<Long> personalizedViews = MickeyClientHandlerUtil.getPersonalizedViews(viewName);

        for (Long persView : personalizedViews){
            OUT.info("ViewPersonalization insert handling for view(original,pers) : ("+ persView+","+viewName+") in table "+inserted.getTableName());
            // The clone keeps every other value of the inserted row; only the view key points to
            // the personalized view.
            Row row = (Row) inserted.clone();
            row.set(viewNameCol, persView);
            dataObject.addRow(row);
        }
    }

    @Override
    public void handleForUpdate(Row updated, DataObject dataObject) throws Exception {
        DataObject changedDO = new WritableDataObject();
        List delOps = new ArrayList();
        List updOps = new ArrayList();
        String tableName = updated.getTableName();
        String viewNameCol = this.getViewNameFKColName(tableName);
        Long viewName = (Long)updated.get(viewNameCol);

        List<Long> personalizedViews = MickeyClientHandlerUtil.getPersonalizedViews(viewName);
        for (Long persView : personalizedViews){
            OUT.info("ViewPersonalization update handling for view(original,pers) : ("+ persView+","+viewName+") in table "+tableName);
            Criteria curCriteria = getPersonalizedRowCriteria(tableName, viewNameCol, persView, updated);
            // Fetches the personalized view's counterpart of the updated row.
            Row cur = DataAccess.get(tableName, curCriteria).getRow(tableName);

            // The fetched row is the current state the update or delete in setOperations applies
            // to.
            changedDO.addRow(cur);

            Row curUpd = (Row) cur.clone();
            boolean changed = false;
            Boolean sortResult = null;
            // The changed columns come from the original row's update, so the same list is walked
            // for every personalized view.
            List<String> updColNames = MickeyClientHandlerUtil.getChangedColNames(updated);

            for(String col : updColNames) {
                Object value = updated.get(col);
                // A change to ViewConfiguration.VIEWNAME is never carried over to personalized
                // views.
                if (tableName.equals( "ViewConfiguration") && col.equals("VIEWNAME")) continue;

                if ( tableName.equals( "ViewConfiguration") && col.equals("CUSTOMIZETYPE")){
                    // Setting CUSTOMIZETYPE to no (any case) queues the personalized
                    // ViewConfiguration row for deletion and stops processing its other columns;
                    // any other value is ignored.
                    if (String.valueOf(value).equalsIgnoreCase("no")){
                        delOps.add(curUpd);
                        break;
                    }
                    continue;
                }

                // Sort column and order are handled together, once, when the first of them appears
                // among the changed columns; the second is then left to that decision.
                if( tableName.equals("ACTableViewConfig") && (col.equals("SORTCOLUMN") || col.equals("SORTORDER")) ){
                    if (sortResult == null) sortResult = handleSort(curUpd, updated);
                    changed = true;
                    continue;
                }

                // Ordinary columns are copied only where the personalized row still holds the
                // original's previous value.
                if(MickeyClientHandlerUtil.isColValueNonCustomized(curUpd, updated, col)){
                    curUpd.set(col, value);
                    changed = true;
                }
            }
            // A personalized row with no copied column gets no update operation.
            if(changed) {
                updOps.add(curUpd);
            }
        }
        MickeyClientHandlerUtil.setOperations(changedDO, null, updOps, delOps);
        dataObject.merge(changedDO);
    }

    @Override
    public void handleForDelete(Row deleted, DataObject dataObject) throws Exception {
        OUT.info("ViewPersonalization delete handling row : "+ deleted);
        DataObject changedDO = new WritableDataObject();
        List delOps = new ArrayList();
        String tableName = deleted.getTableName();

        String viewNameCol = this.getViewNameFKColName(tableName);
        Long viewName = (Long)deleted.get(viewNameCol);
        List<Long> personalizedViews = MickeyClientHandlerUtil.getPersonalizedViews(viewName);
        for (Long persView : personalizedViews){
            OUT.info("ViewPersonalization delete handling for view(original,pers) : ("+ persView+","+viewName+") in table "+tableName);
            Criteria curCriteria = getPersonalizedRowCriteria(tableName, viewNameCol, persView, deleted);
            Row cur = DataAccess.get(tableName, curCriteria).getRow(tableName);
            changedDO.addRow(cur);
            delOps.add(cur);
        }
        MickeyClientHandlerUtil.setOperations(changedDO, null, null, delOps);
        dataObject.merge(changedDO);
    }

    // Sort column and order are copied together, and only when neither has been customized
    private Boolean handleSort(Row cur, Row updated){
        boolean columnResult = MickeyClientHandlerUtil.isColValueNonCustomized(cur, updated, "SORTCOLUMN");
        boolean orderResult = MickeyClientHandlerUtil.isColValueNonCustomized(cur, updated, "SORTORDER");

        // If either value was customized, both keep their personalized values; for example, a
        // personalized view that changed only its sort order also keeps its own sort column.
        if(!columnResult || !orderResult) {
            return true;
        }
        else{
            cur.set("SORTCOLUMN", updated.get("SORTCOLUMN"));
            cur.set("SORTORDER", updated.get("SORTORDER"));
            return true;
        }
    }

    /**
     * Matches the personalized view's row that stands for the given row of the original view: the
     * same values in the table's other primary key columns.
     */
    private Criteria getPersonalizedRowCriteria(String tableName, String viewNameCol, Long persView, Row row) throws Exception {
        // Starts from the personalized view's key and ANDs each other primary key column with the
        // given row's value; for a key of VIEWNAME and X it matches VIEWNAME = persView and X =
        // the row's X.
        Criteria criteria = new Criteria(Column.getColumn(tableName, viewNameCol), persView, QueryConstants.EQUAL);
        for (String col : MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKeyColumns()) {
            if (!col.equals(viewNameCol)) {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, col), row.get(col), QueryConstants.EQUAL));
            }
        }
        return criteria;
    }

    /**
     * ViewConfiguration keys views by VIEWNAME_NO, ACTableViewConfig and ACFormConfig by NAME, and
     * any other table is taken to use VIEWNAME.
     */
    private String getViewNameFKColName(String tableName){
        switch (tableName){
            case "ViewConfiguration" : return "VIEWNAME_NO";
            case "ACTableViewConfig" :
            case "ACFormConfig" : return "NAME";
            default:  return "VIEWNAME";
        }
    }

}
