/*
 * Lists the rules of the current Kiwi configuration in a grid of name, actions summary and filters
 * summary. init runs the security hook, builds the columns, adds text filters on all three
 * columns, loads the rules and fills the row data, in that sequence. Unless a rules array was
 * preset, initRules pulls it from the KiwiConfigurationManager singleton. deleteAction removes a
 * rule from the array and from the grid together, keeping their indexes aligned.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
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

public class KiwiRulesGridTableModel extends GridTableModel{
	
	protected KiwiRule[] rules;
	
	protected HashSet includeSet = null;
	/**
	 * Read from configuration once per instance; the default pattern applies when the property is
	 * missing.
	 */
	protected String format = Configuration.getInstance()
		.getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"); 
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete = true;
    protected boolean isExecute = true;
	
	public KiwiRule[] getRules() {
        return rules;
    }
    public void setRules(KiwiRule[] rules) {
        this.rules = rules;
    }
    public void init(){
		initSecurity();
		initColumns();
		initFilters();
		initRules();
		initData();
	}
	
	// access flags keep their defaults here; subclasses may restrict them
	protected void initSecurity(){
	}
	protected void initColumns(){
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name", 150));
		list.add(GridTableHelper.createGridColumn(1, "Actions", -1));
		list.add(GridTableHelper.createGridColumn(1, "Filters", -1));
		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}
	protected void initFilters(){
		// Indexes 0 to 2 match the three columns created by initColumns.
		if(columns != null){
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
		}
	}
	
	protected void initRules(){
		// A preset array skips the configuration lookup, which lets callers supply their own list
		// of rules.
		if(rules == null){
			KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
			KiwiConfiguration kiwiConf = mgr.getKiwiConf();
		    setRules(kiwiConf.getRules());
		}				
	}
	
	protected void initData(){
		GridValue[][] data = new GridValue[rules.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i=0;i < rules.length; i++) {
			KiwiRule rule = rules[i];
			String seq = rule.getSeq();
			String name = rule.getRuleName();
			// Each row is keyed by the rule's sequence. Its user data is an empty Properties,
			// unlike the action and filter grids, which store a type there.
			rows[i] = new GridRow(seq);
			Properties prop = new Properties();
			rows[i].setUserData(prop);
			
		    data[i][0] = new GridValue(name);
		    data[i][1] = new GridValue(rule.getActionsSummary());
		    data[i][2] = new GridValue(rule.getFiltersSummary());
		}
		setData(data);
		setRows(rows);	

	}
	
	
	@Override
	public boolean deleteAction (int row) throws Exception{
		
		if(rules == null){
			throw new IllegalArgumentException("No data for monitor");
		}
		
		boolean result = false;
		KiwiRule rule = null;
		try{			
			// Out-of-range rows and removeRule failures both end in IllegalArgumentException. When
			// the rule is known, the message ends with the rule name followed by " , ".
			rule = rules[row];
			result = removeRule (rule);
		}
		catch(Exception e){
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException("Failed to delete monitor " + (rule == null ? "N/A" : rule.getRuleName() + " , "));
		}
		 result = super.deleteAction(row);
		// The array shrinks only when the grid row removal succeeded. For example, with two rules
		// and row 0, only index 1 is copied, into slot 0.
		if(result){
			KiwiRule[] rest = new KiwiRule[rules.length - 1];
			System.arraycopy(rules, 0, rest, 0, row);
			System.arraycopy(rules, row + 1, rest, row, rules.length - row - 1);
			rules = rest;
		}
		return result;
	}	
	
	
	/**
	 * Hook for deleting the rule from its backing store; the default lets every delete proceed.
	 */
	protected boolean removeRule(KiwiRule rule) throws Exception{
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
		
		// The set is created on the first add, so getIncludeSet returns null before that.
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
}
