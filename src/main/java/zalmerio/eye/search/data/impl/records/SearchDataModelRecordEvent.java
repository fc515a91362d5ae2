/*
 * Wraps one search result record as a model event and resolves column values for it.
 * getDataBySimpleMeta maps a query through the shared meta's column info to its source query and
 * switches to the per-log meta registered for the record's log id. It then reads the record field
 * at that column index, or falls back to the event's extra data, the event data and the log's
 * extra info, before applying any column format. Extra data is keyed by lower-case name on both
 * add and lookup, so names match regardless of case.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.HashMap;

import zalmerio.eye.data.Record;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchDataModelRecordEvent extends SearchDataModelEvent
{
    private static final long serialVersionUID = 6134986417184544042L;

    /**
     * The wrapped result; while it is null every lookup takes the fallback path.
     */
    protected SearchResultRecord recResult=null;

    protected HashMap extData=null;

    /**
     * True only while a format call runs, so a nested lookup made from inside the format returns
     * the unformatted value.
     */
    protected boolean inFormat=false;

    public SearchDataModelRecordEvent()
    {
    }

    public SearchDataModelRecordEvent(SearchResultRecord rec)
    {
        this.recResult = rec;

        // The event start time is taken from the record date in milliseconds; with no record or no
        // date it is left unset here.
        if(recResult!=null && recResult.getRecordDate()!=null) this.setStartTime(recResult.getRecordDate().getTime());
    }


    public SearchResultRecord getRecResult()
    {
        return recResult;
    }

    public void setRecResult(SearchResultRecord recResult)
    {
        this.recResult = recResult;
    }

    public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery)
    {
        SearchDataMetaColumnInfo metaCol = null;

        // The query is remapped only when the shared meta defines columns; a column whose info
        // names a source query is then read from that source column.
        if(meta.getColumnsCount()>0)
        {
            metaCol = meta.getColumnInfoByMeta(metaQuery);

            if(metaCol!=null && metaCol.getSourceMetaQuery()!=null) metaQuery = metaCol.getSourceMetaQuery();
        }

        SearchDataModelMeta recMeta = meta;

        // The shared meta is expected to be the records meta, which holds one meta per log.
        SearchDataModelRecordsMeta realMeta = (SearchDataModelRecordsMeta)meta;
        if(realMeta!=null && recResult!=null)
        {
            // Column positions can differ between logs, so the index is taken from the meta of the
            // record's own log; an unregistered log id gives null and thus position -1.
            recMeta = realMeta.getLogSearchDataModelMeta(recResult.getLogId());
        }

        int pos = recMeta==null? -1 : recMeta.getColumnIndexByMeta(metaQuery);

        Object res = null;


        // An index is used only when a parsed record exists; otherwise the value comes from the
        // fallbacks.
        if(pos>=0 && recResult!=null && recResult.getRecord()!=null)
        {
            Record rec = recResult.getRecord();
            
            res = rec.getFieldAt(pos);

        }
        else
        {
            // fall back to the event's own data, then to the log's extra info
            res = getExtDataValue(metaQuery.getColumnName());

            if(res==null) res = getExtEventData(metaQuery.getColumnName());
            if(res==null && recMeta!=null) res = recMeta.getExtraInfoValue(metaQuery.getColumnName());
        }

        // A format registered by column name on the records meta takes precedence over one on the
        // column info.
        SearchDataFormat fmt = realMeta.getColumnFormat(metaQuery);

        if(metaCol==null && recMeta!=null) metaCol = recMeta.getColumnInfoByMeta(metaQuery);

        // The column info format is used only for a non-null value, while the name-keyed format
        // also receives null values.
        if(fmt==null && res!=null && metaCol!=null && metaCol.getColumnFormat()!=null) fmt = metaCol.getColumnFormat();

        // guard against re-entrance when the format reads other columns of this event
        if(fmt!=null && !inFormat)
        {
            inFormat = true;
            res = fmt.format(res,this);
            inFormat = false;
        }

        return res;
    }


    public HashMap getExtData()
    {
        return extData;
    }

    public Object getExtDataValue(String name)
    {
        if(extData!=null)
        {
            return extData.get(name.toLowerCase());
        }

        return null;
    }

    public void setExtData(HashMap extData)
    {
        this.extData = extData;
    }

    /**
     * Creates the map on first add; a later value under the same name in any case replaces the
     * earlier one.
     */
    public void addExtData(String name, Object value)
    {
        if(extData==null) extData = new HashMap();
        extData.put(name.toLowerCase(), value);
    }
}
