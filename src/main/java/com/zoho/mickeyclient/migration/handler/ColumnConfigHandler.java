/*
 * Propagates changes of a column-configuration row to the ACTableColumns rows of each view whose
 * ACTableViewConfig.COLUMNCONFIGLIST equals the row's CONFIGNAME; getViewConfigIterator finds
 * those views for all three handlers. An insert appends a hidden column after the view's highest
 * index directly into the caller's DataObject. A delete or an update fetches the affected rows
 * into a separate WritableDataObject, re-records the wanted operations on it through
 * MickeyClientHandlerUtil.setOperations, and merges it into the caller's DataObject. A delete also
 * resets a personalized view's sort column and order to the original view's values when the sort
 * column was the deleted alias or is numeric.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ColumnConfigHandler implements TableLevelConfigurationHandler
{
    private static final Logger OUT = Logger.getLogger(ColumnConfigHandler.class.getName());

    @Override
    public void handleForInsert(Row inserted, DataObject dobj) throws Exception {
        OUT.info("INSERT handling for ACCOLUMNCONFIGURATION row : "+inserted);
        // CONFIGNAME of the new row is matched against COLUMNCONFIGLIST, so only views using this
        // column list are visited.
        Iterator iter = this.getViewConfigIterator((Long) inserted.get("CONFIGNAME"));

        while (iter.hasNext()){
            Row row = (Row) iter.next();
            Long viewName = (Long) row.get("VIEWNAME_NO");
            Iterator it = DataAccess.get("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL))
                    .getRows("ACTableColumns");

            // Views with no ACTableColumns rows at all are skipped, which also keeps getMaxIdx
            // away from an empty list, where Collections.max would throw NoSuchElementException.
            if (it.hasNext()) {
                WritableDataObject writableDataObject = new WritableDataObject(it);
                Integer maxIdx = this.getMaxIdx(writableDataObject);

                Row r = new Row("ACTableColumns");
                r.set("VIEWNAME", viewName);
                // The new column goes after the current last one: with indices 1, 2 and 5 present
                // it gets index 6.
                r.set("COLUMNINDEX", maxIdx + 1);
                r.set("COLUMNALIAS", inserted.get("COLUMNALIAS"));
                r.set("DISPLAYNAME", inserted.get("DISPLAYNAME"));
                r.set("VISIBLE", false);

                // The row is queued only when the caller's DataObject holds no row matching it.
                Row existing = dobj.findRow(r);
                if (existing == null) {
                    dobj.addRow(r);
                }
            }
        }
    }

    @Override
    public void handleForDelete(Row deleted, DataObject dobj) throws Exception {
        OUT.info("DELETE handling for ACCOLUMNCONFIGURATION row : "+ deleted);
        // Rows fetched from the database are collected here as the current state that the updates
        // and deletes are applied to; nothing in it is stored until merged into dobj.
        DataObject changedDO = new WritableDataObject();
        List delOps = new ArrayList();
        List updOps = new ArrayList();

        String delColName = (String) deleted.get("COLUMNALIAS");
        Iterator iterator = this.getViewConfigIterator((Long)deleted.get("CONFIGNAME"));

        while (iterator.hasNext()){
            Row row = (Row) iterator.next();
            Long viewName = (Long) row.get("VIEWNAME_NO");

            Criteria curCriteria = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), deleted.get("COLUMNALIAS"), QueryConstants.EQUAL));
            Iterator iter = DataAccess.get("ACTableColumns", curCriteria).getRows("ACTableColumns");

            // Only the first ACTableColumns row with this view and alias is queued for deletion.
            if (iter.hasNext()) {
                Row delRow = (Row) iter.next();
                changedDO.addRow(delRow);
                delOps.add(delRow);
            }

            DataObject dataObj = DataAccess.get("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewName, QueryConstants.EQUAL));
            Row r = dataObj.getFirstRow("ACTableViewConfig");
            String sortColumn = (String) r.get("SORTCOLUMN");

            List handledViews = new ArrayList();

            // The sort reset is applied only to personalized views, and only when their sort
            // column is the deleted alias (ObjectUtils.equals, so two nulls count as equal) or is
            // all digits; for example, deleting alias PRICE from a personalized view sorted on
            // PRICE restores the original view's sort.
            if (MickeyClientHandlerUtil.isPersonalizedView(viewName) && !handledViews.contains(viewName)
                                    && (ObjectUtils.equals(delColName, sortColumn) || StringUtils.isNumeric(sortColumn)) ) {
                changedDO.addRow(r);
                Long orgViewName = MickeyClientHandlerUtil.getOriginalView(viewName);
                DataObject orgObj = DataAccess.get("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), orgViewName, QueryConstants.EQUAL));
                // With a null criteria getValue reads the value from the original view's
                // ACTableViewConfig row fetched just above.
                Object orgColumnValue = orgObj.getValue("ACTableViewConfig", "SORTCOLUMN", (Criteria) null);
                Object orgOrderValue = orgObj.getValue("ACTableViewConfig", "SORTORDER", (Criteria) null);

                // The fetched row r stays in changedDO unchanged, and this clone carries the new
                // sort values as the update applied to it.
                Row updRow = (Row) r.clone();
                updRow.set("SORTCOLUMN", orgColumnValue);
                updRow.set("SORTORDER", orgOrderValue);
                updOps.add(updRow);
                handledViews.add(viewName);
            }
        }

        // Clearing changedDO's recorded operations first leaves only these updates and deletes, so
        // the rows added above act as existing rows rather than inserts when merged.
        MickeyClientHandlerUtil.setOperations(changedDO, null, updOps, delOps);
        dobj.merge(changedDO);
    }

    @Override
    public void handleForUpdate(Row updated, DataObject dobj) throws Exception {
        OUT.info("UPDATE handling for ACCOLUMNCONFIGURATION row : "+ updated);
        DataObject changedDO = new WritableDataObject();
        List updList = new ArrayList();
        Iterator iterator = this.getViewConfigIterator((Long) updated.get("CONFIGNAME"));

        while (iterator.hasNext()){
            Row row = (Row) iterator.next();
            Long viewName = (Long) row.get("VIEWNAME_NO");

            // Display name and visibility are copied only into views that are not personalized;
            // personalized views keep their own values.
            if (!MickeyClientHandlerUtil.isPersonalizedView(viewName)) {
                Criteria curCriteria = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), updated.get("COLUMNALIAS"), QueryConstants.EQUAL));
                Row updRow = DataAccess.get("ACTableColumns", curCriteria).getRow("ACTableColumns", curCriteria);
                if (updRow != null) {
                    changedDO.addRow(updRow);

                    Row updatedRow = (Row) updRow.clone();
                    // Only DISPLAYNAME and VISIBLE follow the configuration change; COLUMNINDEX
                    // and the other columns keep their per-view values.
                    updatedRow.set("DISPLAYNAME", updated.get("DISPLAYNAME"));
                    updatedRow.set("VISIBLE", updated.get("VISIBLE"));
                    updList.add(updatedRow);
                }
            }
        }

        MickeyClientHandlerUtil.setOperations(changedDO, null, updList, null);
        dobj.merge(changedDO);
    }

    /**
     * Inner-joins ViewConfiguration.VIEWNAME_NO to ACTableViewConfig.NAME and keeps views whose
     * COLUMNCONFIGLIST equals configName; views without an ACTableViewConfig row drop out, and the
     * ViewConfiguration rows are returned so callers can read VIEWNAME_NO.
     */
    private Iterator getViewConfigIterator(Long configName) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        query.addSelectColumn(Column.getColumn("ViewConfiguration", "CUSTOMIZETYPE"));
        query.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"));
        query.addSelectColumn(Column.getColumn("ViewConfiguration", "VIEWNAME"));

        query.addSelectColumn(Column.getColumn("ACTableViewConfig", "NAME"));
        query.addSelectColumn(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"));

        query.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[]{"VIEWNAME_NO"},
                new String[]{"NAME"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ACTableViewConfig", "COLUMNCONFIGLIST"), configName, QueryConstants.EQUAL));

        return DataAccess.get(query).getRows("ViewConfiguration");
    }

    /**
     * Collects every COLUMNINDEX in the given ACTableColumns rows and returns the largest; the
     * caller must pass at least one row, since Collections.max throws on an empty list.
     */
    private Integer getMaxIdx(DataObject dobj) throws DataAccessException {
        Iterator it  = dobj.get("ACTableColumns", "COLUMNINDEX");
        ArrayList<Integer> list = new ArrayList<Integer>();
        while (it.hasNext()){
            list.add((Integer) it.next());
        }
        return Collections.max(list);
    }
}
