/*
 * Lists the actions of one Kiwi rule in a two-column grid of name and short summary. Callers
 * supply either the actions array, or a rule plus an action type, and then call init. init builds
 * the columns, the column filters, the action list and the row data, in that order. Index i of the
 * actions array stays matched to grid row i, and deleteAction removes the same index from both.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class KiwiRuleActionsGridTableModel extends GridTableModel{
	
	protected KiwiRule rule;
	protected String actionType;
	
	protected KiwiAction[] actions;
	
	protected HashSet includeSet = null;
	protected String format = Configuration.getInstance()
		.getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"); 
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete = true;
    protected boolean isExecute = true;
	
	public KiwiAction[] getActions() {
		return actions;
	}
	public void setActions(KiwiAction[] actions) {
		this.actions = actions;
	}
	/**
	 * Order matters: initFilters indexes the columns made by initColumns, and initData reads those
	 * columns plus the actions that initActions loads.
	 */
	public void init(){
		initSecurity();
		initColumns();
		initFilters();
		initActions();
		initData();
	}
	
	// access flags keep their defaults here; subclasses may restrict them
	protected void initSecurity(){
	}
	
	protected void initColumns(){
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", 150));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters(){
		if(columns != null){
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");	
		}
	}
	
	protected void initActions(){
		// A preset actions array wins, and the rule is queried only when nothing was set. If both
		// are null, initData has no array to read.
		if (actions == null && rule != null) {
		    setActions(rule.getActionsByType(actionType));
		}				
	}
	
	protected void initData(){
		GridValue[][] data = new GridValue[actions.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i=0;i < actions.length; i++) {
			KiwiAction action = actions[i];
			String seq = action.getSeq();
			String name = action.getEntryName();
			// Rows are keyed by the action's sequence. The action type goes into the row's user
			// data so row handlers can tell action types apart.
			rows[i] = new GridRow(seq);
			Properties prop = new Properties();
			prop.setProperty("actionType", action.getType());
			rows[i].setUserData(prop);
			
		    data[i][0] = new GridValue(name);
		    data[i][1] = new GridValue(action.getShortSummary());
		}
		setData(data);
		setRows(rows);	

	}
	
	@Override
	public boolean deleteAction (int row) throws Exception{
		
		if(actions == null){
			throw new IllegalArgumentException("No data for monitor");
		}
		
		boolean result = false;
		KiwiAction action = null;
		try{			
			// A bad row index or a failing removeAction lands in the catch, which rethrows as
			// IllegalArgumentException. The name reads "N/A" when the lookup itself failed.
			action = actions[row];
			result = removeAction (action);
		}
		catch(Exception e){
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete kiwi action " + (action == null ? "N/A" : action.getEntryName()));
		}
		 result = super.deleteAction(row);
		// The array shrinks only after the grid row is gone. For example, with four actions and
		// row 1, index 0 is kept and indices 2 and 3 move to slots 1 and 2.
		if(result){
			KiwiAction[] remaining = new KiwiAction[actions.length - 1];
			System.arraycopy(actions, 0, remaining, 0, row);
			System.arraycopy(actions, row + 1, remaining, row, actions.length - row - 1);
			actions = remaining;
		}
		return result;
	}
	
	/**
	 * Subclass hook for deleting the action from its store. Throwing here aborts the delete before
	 * the grid row is touched.
	 */
	protected boolean removeAction(KiwiAction action) throws Exception{
	    return true;
	}
	
	public boolean isAdd() {
		return isAdd;
	}
	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
	public boolean isEdit() {
		return isEdit;
	}
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isExecute() {
		return isExecute;
	}
	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	
	public static class VerifierWrapper{
		
		Verifier verifier;
		VerifierResult result;
		
		public VerifierWrapper(Verifier verifier, VerifierResult result){
			this.verifier = verifier;
			this.result = result;
		}
	}
	
		
	public void addRuleId(String ruleId){
		
		// The set is created on first use, so getIncludeSet returns null until an id is added or a
		// set is supplied.
		if(includeSet == null){
			includeSet = new HashSet();
		}
		
		includeSet.add(ruleId);
	}
	public HashSet getIncludeSet() {
		return includeSet;
	}
	public void setIncludeSet(HashSet includeSet) {
		this.includeSet = includeSet;
	}
    public KiwiRule getRule() {
        return rule;
    }
    public void setRule(KiwiRule rule) {
        this.rule = rule;
    }
    public String getActionType() {
        return actionType;
    }
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }		
}
