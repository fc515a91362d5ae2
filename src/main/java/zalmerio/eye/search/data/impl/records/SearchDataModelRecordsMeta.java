/*
 * Keeps one column meta per log, keyed by log id, and a table of column formats keyed by
 * lower-case name. addLogMetaInfo converts each column of the log's record mask into column info,
 * registers the result under the log's id, then attaches extra info. That info is the log id and
 * name, plus host and application names taken from the given log info or, without it, from the
 * hosts cache and the site metadata manager. Events read these per-log metas to find a record's
 * column position and extra values. updateColumns applies computed columns to the shared columns
 * if any exist, otherwise to every per-log meta.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchDataModelRecordsMeta extends SearchDataModelMeta
{
    private static final long serialVersionUID = 5949902420427196909L;

    /**
     * Log id to that log's meta; adding the same log again replaces its entry.
     */
    protected HashMap logIdsToMeta = new HashMap();

    /**
     * The array last given to setColumnsFormats; namesToFormats is rebuilt from it.
     */
    protected SearchDataMetaColumnInfo[] columnsFormats = null;
    protected HashMap namesToFormats = new HashMap();

    public SearchDataModelRecordsMeta()
    {
    }

    public void addLogMetaInfo(LinearBrowsingManager lbm)
    {
        addLogMetaInfo(lbm, null);
    }

    public void addLogMetaInfo(LinearBrowsingManager lbm, SearchResultLogInfo logInfo)
    {
        // A missing manager or record mask registers nothing for that log.
        if (lbm == null)
            return;

        RecordMask recMask = lbm.getRecordMask();

        if (recMask == null)
            return;

        SearchDataModelMeta sdmm = new SearchDataModelMeta();

        // Sized by the mask's column count so index i in the meta matches field i in the log's
        // records.
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[recMask.getCulomnsNumber()];

        for(int i=0;i<columns.length;i++)
        {
            columns[i] = SearchDataMetaColumnInfo.convertMaskColumn(recMask.getMaskColumn(i));
        }

        sdmm.setColumns(columns);

        logIdsToMeta.put(lbm.getId(), sdmm);

        updateExtraData(sdmm, lbm, logInfo);
    }

    protected void updateExtraData(SearchDataModelMeta sdmm, LinearBrowsingManager lbm, SearchResultLogInfo logInfo)
    {
        // Log id and name are always added; host and applications only when found.
        sdmm.addExtraInfo(SearchConstants.getExtDataKey("Log ID"), lbm.getId());
        sdmm.addExtraInfo(SearchConstants.getExtDataKey("Log"), lbm.getName());

        if (logInfo != null)
        {
            String hostName = logInfo.getHostName();
            if (hostName != null)
                sdmm.addExtraInfo(SearchConstants.getExtDataKey("Host"), hostName);

            List appsNames = logInfo.getApplicationNames();
            // An empty application list is not stored.
            if (appsNames != null && appsNames.size() > 0)
            {
                sdmm.addExtraInfo(SearchConstants.getExtDataKey("Apps"), appsNames);
            }
        }
        else
        {
            // Without log info the host comes from the cached host id for this log, resolved to a
            // HostInfo for its name.
            String hostId = HostsManager.getInstance().getCachedHostForLog(lbm.getId());
            if (hostId != null)
            {
                HostInfo hi = HostsManager.getInstance().getHostInfo(hostId);
                if (hi != null)
                {
                    sdmm.addExtraInfo(SearchConstants.getExtDataKey("Host"), hi.getName());
                }
            }

            ArrayList appsNames = new ArrayList();
            // Each metadata object linked to this log contributes its name as an application name.
            Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndType("Log", lbm.getId(), true);
            if (metaDatas != null && metaDatas.size() > 0)
            {
                Iterator it = metaDatas.iterator();
                MetaData md = null;
                while (it.hasNext())
                {
                    md = (MetaData) it.next();
                    appsNames.add(md.getName());
                }
            }

            if (appsNames != null && appsNames.size() > 0)
                sdmm.addExtraInfo(SearchConstants.getExtDataKey("Apps"), appsNames);
        }
    }


    public SearchDataModelMeta getLogSearchDataModelMeta(String id)
    {
        return (SearchDataModelMeta)logIdsToMeta.get(id);
    }

    public void removeLogSearchDataModelMeta(String id)
    {
        logIdsToMeta.remove(id);
    }

    public SearchDataMetaColumnInfo[] getColumnsFormats()
    {
        return columnsFormats;
    }

    public void setColumnsFormats(SearchDataMetaColumnInfo[] cfmts)
    {
        this.columnsFormats = cfmts;

        // The map is cleared first, so passing null removes all formats.
        namesToFormats.clear();

        if(cfmts!=null)
        {
            for(int i=0;i<cfmts.length;i++)
            {
                SearchDataMetaColumnInfo cl = cfmts[i];
                // Entries with no format are skipped; a later entry whose name matches an earlier
                // one in any case overrides it.
                if(cl.getColumnFormat()!=null)
                {
                    namesToFormats.put(cl.getColumnName().toLowerCase(), cl.getColumnFormat());
                }
            }
        }

    }

    public SearchDataFormat getColumnFormat(SearchDataMetaQuery query)
    {
        if(query!=null && query.getColumnName()!=null) return getColumnFormat(query.getColumnName());

        return null;
    }

    /**
     * A null name looks up the null key, which setColumnsFormats never stores, so the result is
     * null.
     */
    public SearchDataFormat getColumnFormat(String name)
    {
        // formats are keyed by lower-case column name
        return (SearchDataFormat)namesToFormats.get(name==null ? null : name.toLowerCase());
    }


    public HashMap getLogIdsToMeta()
    {
        return logIdsToMeta;
    }

    public void updateColumns(SearchComputationColumnInfo[] cols)
    {
        // Shared columns take priority; per-log metas are updated only when there are no shared
        // columns.
        if(getColumnsCount()>0) super.updateColumns(cols);
        else
        {
            Iterator iter = logIdsToMeta.values().iterator();

            SearchDataModelMeta smdm;

            while(iter.hasNext())
            {
                smdm = (SearchDataModelMeta)iter.next();
                smdm.updateColumns(cols);
            }
        }
    }
    
}
