/*
 * Lists the filters that a Kiwi rule returns for a given filter type, as grid rows of name and
 * short summary. init runs the security hook, builds the columns, adds client text filters on both
 * columns, loads the filter array and then fills the row data. Each step uses what the earlier
 * steps stored. Callers may preset kiwiFilters; otherwise they must set the rule and the filter
 * type before init. deleteKiwiFilter keeps the array and the grid rows aligned by index.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiFilter;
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

public class KiwiRuleFiltersGridTableModel extends GridTableModel{
	
	protected KiwiRule rule;
	protected String filterType;
	
	protected KiwiFilter[] kiwiFilters;
	
	protected HashSet includeSet = null;
	/**
	 * The pattern is read from configuration per instance, with the given default when the
	 * property is missing. dateFormat is built from it during construction.
	 */
	protected String format = Configuration.getInstance()
		.getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"); 
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete = true;
    protected boolean isExecute = true;
	
	public KiwiFilter[] getKiwiFilters() {
        return kiwiFilters;
    }
    public void setKiwiFilters(KiwiFilter[] kiwiFilters) {
        this.kiwiFilters = kiwiFilters;
    }
    public void init(){
		initSecurity();
		initColumns();
		initFilters();
		initKiwiFilters();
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
			// Assumes initColumns produced at least two columns.
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");	
		}
	}
	
	protected void initKiwiFilters(){
		// The rule lookup runs only when no array was preset. The type is read through
		// getFilterType, so a subclass override of that getter takes effect here.
		if (kiwiFilters == null && rule != null) {
		    setKiwiFilters(rule.getFiltersByType(getFilterType()));
		}				
	}
	
	protected void initData(){
		// Data is sized filters by columns, so kiwiFilters must be non-null by this point, coming
		// from either setup path.
		GridValue[][] data = new GridValue[kiwiFilters.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		for (int i=0;i < kiwiFilters.length; i++) {
			KiwiFilter filter = kiwiFilters[i];
			String seq = filter.getSeq();
			String name = filter.getEntryName();
			rows[i] = new GridRow(seq);
			Properties prop = new Properties();
			// Stores each filter's type on its row for handlers that only see the grid row.
			prop.setProperty("filterType", filter.getType());
			rows[i].setUserData(prop);
			
		    data[i][0] = new GridValue(name);
		    data[i][1] = new GridValue(filter.getShortSummary());
		}
		setData(data);
		setRows(rows);	

	}
	
	
	/**
	 * Not an override of deleteAction. It deletes the filter through removeKiwiFilter, then
	 * removes the grid row through the inherited deleteAction.
	 */
	public boolean deleteKiwiFilter(int row) throws Exception{
		
		if(kiwiFilters == null){
			throw new IllegalArgumentException("No data for monitor");
		}
		
		boolean result = false;
		KiwiFilter filter = null;
		try{			
			filter = kiwiFilters[row];
			result = removeKiwiFilter (filter);
		}
		catch(Exception e){
			e.printStackTrace();
			result = false;
			// Any failure, including an out-of-range row, surfaces as IllegalArgumentException,
			// with "N/A" when the lookup never returned a filter.
			throw new IllegalArgumentException("Failed to delete kiwi filter " + (filter == null ? "N/A" : filter.getEntryName()));
		}
		 result = super.deleteAction(row);
		if(result){
			// Copies around the removed index. For example, with three filters and row 2, indices
			// 0 and 1 are copied and the second copy moves zero elements.
			KiwiFilter[] rest = new KiwiFilter[kiwiFilters.length - 1];
			System.arraycopy(kiwiFilters, 0, rest, 0, row);
			System.arraycopy(kiwiFilters, row + 1, rest, row, kiwiFilters.length - row - 1);
			kiwiFilters = rest;
		}
		return result;
	}	
	
	
	/**
	 * Override to delete the filter from its backing store; the default lets every delete proceed.
	 */
	protected boolean removeKiwiFilter(KiwiFilter filter) throws Exception{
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
		
		// The set is created lazily, so duplicate ids collapse into one entry and the getter may
		// return null.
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
    public String getFilterType() {
        return filterType;
    }
    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }		
}
