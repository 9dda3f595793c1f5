/*
 * Static helpers shared by the handlers: PersonalizedViewMap lookups in both directions (original
 * to its personalized views, personalized to its original, and a membership test), a check whether
 * a personalized row still holds the original row's pre-update value, the names of a row's changed
 * columns, and rewriting a DataObject's pending operations.
 */
package com.zoho.mickeyclient.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

class MickeyClientHandlerUtil
{
    /**
     * Returns PERSVIEWNAME of every map row whose ORIGVIEWNAME is viewName; the list is empty when
     * the view has no personalized copies.
     */
    static List<Long> getPersonalizedViews(Long viewName) throws DataAccessException {

        Iterator iter = DataAccess.get("PersonalizedViewMap", new Criteria(Column.getColumn("PersonalizedViewMap", "ORIGVIEWNAME"), viewName, QueryConstants.EQUAL))
                .getRows("PersonalizedViewMap");
        List<Long> personalizedViews = new ArrayList<Long>();

        while (iter.hasNext()){
            Row next = (Row) iter.next();
            personalizedViews.add((Long) next.get("PERSVIEWNAME"));
        }
        return personalizedViews;
    }

    /**
     * Reverse lookup by PERSVIEWNAME; null when viewName is not a personalized view.
     */
    static Long getOriginalView(Long viewName) throws DataAccessException {
        Row row = DataAccess.get("PersonalizedViewMap", new Criteria(Column.getColumn("PersonalizedViewMap", "PERSVIEWNAME"),
                viewName, QueryConstants.EQUAL)).getRow("PersonalizedViewMap");

        if(row != null) {
            return (Long)row.get("ORIGVIEWNAME");
        }
        return null;
    }

    /**
     * Same query as getOriginalView, reduced to whether a mapping row exists.
     */
    static boolean isPersonalizedView (Long viewName) throws DataAccessException {
        Row row = DataAccess.get("PersonalizedViewMap", new Criteria(Column.getColumn("PersonalizedViewMap", "PERSVIEWNAME"), viewName, QueryConstants.EQUAL))
                .getRow("PersonalizedViewMap");
        return row != null;
    }

    /**
     * True when cur still equals the value org had before its update, meaning the personalized
     * copy was never customized; ObjectUtils.equals counts two nulls as equal. If the original's
     * SORTORDER was ASC and the personalized row holds DESC, this is false and the personalized
     * value is kept.
     */
    static boolean isColValueNonCustomized (Row cur,Row org, String columnName){
        return ObjectUtils.equals(cur.get(columnName),org.getOriginalValue(columnName));
    }

    static List<String> getChangedColNames(Row row){
        List<Integer> changes = row.getChangedColumnIndices();
        List<String> cols = row.getColumns();
        List<String> list = new ArrayList<String>();
        for (Integer index :changes){
            // Changed column indices are taken as 1-based, so index 3 names cols.get(2), the third
            // column.
            list.add(cols.get(index-1));
        }
        return list;
    }

    /**
     * Existing operations are cleared, then adds, updates and deletes are recorded in that order;
     * a null list is skipped. The DataObject must be a WritableDataObject for the cast.
     */
    static void setOperations(DataObject dataObject, List<Row> addOps, List<Row> updOps, List<Row> delOps) throws DataAccessException {
        ((WritableDataObject)dataObject).clearOperations();
        if (addOps != null){
            for (Row row: addOps){
                dataObject.addRow(row);
            }
        }
        if (updOps != null){
            for (Row row: updOps){
                dataObject.updateRow(row);
            }
        }
        if (delOps != null){
            for (Row row: delOps){
                dataObject.deleteRow(row);
            }
        }
    }
}
