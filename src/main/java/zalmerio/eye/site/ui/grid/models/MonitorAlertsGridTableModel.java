/*
 * Lists monitor alert tasks in a grid of name, type and details. The tasks come from a
 * VerifierBuilder unless an array was set beforehand. clearingTasksOnly chooses the builder's
 * clearing tasks or its fail tasks, for both loading and removal. Each row is keyed by the task id
 * and carries the task type as the alertType property. Deleting a row removes the task from the
 * builder, then from the grid through the base class, and on success drops it from monitorAlerts
 * so indexes stay aligned with the rows.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

public class MonitorAlertsGridTableModel extends GridTableModel {
    protected VerifierBuilder builder;
    protected XpoTask[] monitorAlerts;
    /**
     * The date pattern comes from the htmlInputDateFormat setting, with MM/dd/yyyy HH:mm:ss as the
     * default.
     */
    protected String format =  Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    protected boolean clearingTasksOnly = false;
    protected boolean isEdit = true;
    protected boolean isExecute = true;
    
    public XpoTask[] getMonitorAlerts() {
        return monitorAlerts;
    }

    public void setMonitorAlerts(XpoTask[] monitorAlerts) {
        this.monitorAlerts = monitorAlerts;
    }

    public void init()
    {
        initColumns();
        initFilters();
        initAlerts();
        initData();
    }

    protected void initColumns()
    {
        ArrayList list = new ArrayList();
        list.add(GridTableHelper.createGridColumn(1,"Name",200));
        list.add(GridTableHelper.createGridColumn(1,"Type",100));
        list.add(GridTableHelper.createGridColumn(1,"Details",-1));

        setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters()
    {
    }

    protected void initAlerts()
    {
        // A preset alert array is kept. With neither an array nor a builder it stays null, and
        // initData adds no rows.
        if(monitorAlerts == null) {
            if(builder != null) {
                if(clearingTasksOnly) {
                    setMonitorAlerts(builder.getClearingTasks());
                }
                else {
                    setMonitorAlerts(builder.getFailTasks());
                }
            }
        }
    }

    protected void initData()
    {
        if(monitorAlerts == null)
            return;
        // Sized from columns, so initColumns must run first.
        GridValue[][] data= new GridValue[monitorAlerts.length][columns.length];
        GridRow[] rows = new GridRow[data.length];
        for(int i=0;i<monitorAlerts.length;i++)
        {
            XpoTask task = monitorAlerts[i];
            String id = task.getId();
            rows[i] = new GridRow(id);

            Properties prop = new Properties();
            // The task type is stored as text.
            prop.setProperty("alertType",String.valueOf(task.getType()));
            rows[i].setUserData(prop);

            data[i][0] = new GridValue(task.getShortSummary());
            data[i][1] = new GridValue(task.getDisplayType());
            data[i][2] = new GridValue(task.getLongSummary());
        }
        
        setData(data);
        setRows(rows);
    }


    /**
     * Failure is checked before success; a null result, or one that is neither, gets the empty
     * bullet. Every path is prefixed with baseDirectory.
     */
    public String getStatusImg(VerifierResult result) {   
           if(result != null) {
               if(result.isFailure())
                   return baseDirectory+"images/verifierview/redBullet.gif";
               else if(result.isSuccess())
                   return baseDirectory+"images/verifierview/greenBullet.gif";
           }

           return baseDirectory+"images/verifierview/emptyBullet.gif";
    }


    @Override
    public boolean deleteAction(int row) throws Exception {
        // Deleting when no alerts are loaded is an error, not a no-op.
        if(monitorAlerts == null)
            throw new IllegalArgumentException("No data for monitor alerts");

        boolean result = false;

        // A row outside the array throws ArrayIndexOutOfBoundsException before anything is
        // removed.
        XpoTask task = monitorAlerts[row];

        // The builder loses the task before the base delete runs, and the value returned is the
        // base delete's result.
        result = removeAlert(task);

        result = super.deleteAction(row);
        if(result) {
            // Copies around the deleted slot: with four alerts and row 1, index 0 stays and
            // indices 2 and 3 move to 1 and 2.
            XpoTask[] remaining = new XpoTask[monitorAlerts.length - 1];
            System.arraycopy(monitorAlerts, 0, remaining, 0, row);
            System.arraycopy(monitorAlerts, row + 1, remaining, row, monitorAlerts.length - row - 1);
            monitorAlerts = remaining;
        }

        return result;
    }

    /**
     * A null task counts as removed. A non-null task requires the builder to be set; it leaves
     * the builder's clearing or fail tasks per clearingTasksOnly.
     */
    protected boolean removeAlert(XpoTask task) throws Exception {
        // Both branches return true; problems in the builder can only surface as exceptions.
        if(task == null)
            return true;

        if(clearingTasksOnly)
            builder.removeClearingTaskWrapper(task.getId());
        else
            builder.removeFailTaskWrapper(task.getId());

        return true;
    }

    public VerifierBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(VerifierBuilder builder) {
        this.builder = builder;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public boolean isExecute() {
        return isExecute;
    }

    public void setExecute(boolean execute) {
        isExecute = execute;
    }

    public boolean isClearingTasksOnly() {
        return clearingTasksOnly;
    }

    public void setClearingTasksOnly(boolean clearingTasksOnly) {
        this.clearingTasksOnly = clearingTasksOnly;
    }
}
