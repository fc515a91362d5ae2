/*
 * Builds a list of id/name entries for choosing filter collections from a FilterManager. The
 * setters supply the manager, the selected ids, the time-filter flag and an optional all entry,
 * and init reads them through initData, so they must be set first. With selected ids, only those
 * are listed, in their given order. Otherwise an optional all entry comes first, followed by every
 * collection the manager returns.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.List;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.site.ui.grid.ListTableModel;

public class FiltersListModel extends ListTableModel  {
    protected FilterManager fman = null;
    protected String[] selectedIds = null;
    protected boolean timeFilter = false;
    protected String allFilterName = null;
    protected String allFilterId = null;

    public FilterManager getFilterManager() {
        return fman;
    }

    public void setFilterManager(FilterManager fman) {
        this.fman = fman;
    }

    public String[] getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(String[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void init()
    {
        initData();
    }


    /**
     * A null collection adds nothing. In time-filter mode a collection holding any
     * TimeEventsFilter gets its id prefixed, so id abc becomes *TimeFilter*abc while its name is
     * unchanged.
     */
    protected void addFilterCollection(FilterCollection col) {
        if (col != null) {
            String id = col.getId();
            if (timeFilter) {
                boolean isTimeFilter = false;
                List list = col.getByName("TimeEventsFilter");
                if (list != null && list.size() > 0)
                    isTimeFilter = true;

                if (isTimeFilter)
                    id = "*TimeFilter*" + id;
            }
            addValue(id,col.getName());
        }
    }

     protected void initData()
     {
         // Without a manager the list stays empty.
         if(fman == null)
             return;
         
        if(selectedIds != null) {
           for (int i=0;i<selectedIds.length;i++) {
               // The all entry appears here only when its id is among the selected ids, and it
               // keeps that position.
               if (allFilterId != null && selectedIds[i].equals(allFilterId)) {
                    addValue(allFilterId == null ? "" : allFilterId,allFilterName);
                                   continue;
               }

                FilterCollection col = fman.getFilterCollectionById(selectedIds[i]);
                addFilterCollection(col);
            }

            return;
        }
        
         // An empty or null all name adds no all entry; a null all id is listed as an empty
         // string.
         if (allFilterName != null && allFilterName.length() > 0) {
                addValue(allFilterId == null ? "" : allFilterId,allFilterName);
         }

         List list = fman.getFilterCollections();
         for(int i=0;i<list.size();i++)
         {
            FilterCollection col = (FilterCollection) list.get(i);
            addFilterCollection(col);
         }
     }

    public boolean isTimeFilter() {
        return timeFilter;
    }

    public void setTimeFilter(boolean timeFilter) {
        this.timeFilter = timeFilter;
    }

    public String getAllFilterName() {
        return allFilterName;
    }

    public void setAllFilterName(String allFilterName) {
        this.allFilterName = allFilterName;
    }

    public String getAllFilterId() {
        return allFilterId;
    }

    public void setAllFilterId(String allFilterId) {
        this.allFilterId = allFilterId;
    }
}
