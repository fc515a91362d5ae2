/*
 * Shows issue trackers in a three-column grid of name, type and description. init runs its steps
 * in a fixed order: columns first, because filters and data sizing read them, then the tracker
 * list, then the rows. A tracker array already in issueTrackers is kept; otherwise the list comes
 * from the IssueTrackingManager singleton. Each row is keyed by the tracker id and carries an
 * empty Properties object as user data.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class IssueTrackingGridTableModel extends GridTableModel {
    protected IssueTracking[] issueTrackers;

    public void init()
    {
        initColumns();
        initFilters();
        initIssueTracking();
        initData();
    }

    protected void initColumns()
    {
        ArrayList list = new ArrayList();
        list.add(GridTableHelper.createGridColumn(1,"Name",250));
        list.add(GridTableHelper.createGridColumn(1,"Type",160));
        list.add(GridTableHelper.createGridColumn(1,"Description",-1));

        setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters()
    {
        // Filters are set by index, so they must match the column order built in initColumns.
        if(columns != null ) {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("select");
            columns[2].setClientColumnFilter("text");
        }
    }

    protected void initIssueTracking()
    {
        if (issueTrackers == null) {
            issueTrackers = IssueTrackingManager.getInstance().getIssueTrackingList();
        }
    }


    protected void initData()
    {
        // Builds one row per tracker. A null tracker list would throw here, so initIssueTracking
        // must run first.
        GridValue[][] data= new GridValue[issueTrackers.length][columns.length];
        GridRow[] rows = new GridRow[data.length];

        initData(issueTrackers,data,rows,"rowmodel_");
        
        setData(data);
        setRows(rows);
    }

    protected void initData(IssueTracking[] tarckers,GridValue[][] data,GridRow[] rows,String prefix)
    {
        IssueTrackingManager mgr = IssueTrackingManager.getInstance();

        for(int i=0;i<tarckers.length;i++)
        {
            IssueTracking tracker = tarckers[i];
            String id = tracker.getId();
            String name = tracker.getName();
            String description = tracker.getDesc();
            // The type column shows the manager's view type for the tracker, not a field of the
            // tracker itself.
            String type = mgr.getIssueTrackingViewType(tracker);

            rows[i] = new GridRow(id);
            Properties prop = new Properties();
            rows[i].setUserData(prop);

            data[i][0]= new GridValue(name);
            data[i][1]= new GridValue(type);
            data[i][2]= new GridValue(description);
        }
    }

}
