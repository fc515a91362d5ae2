/*
 * Builds a dashboard grid of alert verifiers, with one row per verifier and columns for the mail
 * recipient, severity, enabled state and, optionally, the source. init runs initColumns,
 * initFilters, initAlerts and initData in that order. initData sizes each row from the columns
 * array set by initColumns, so the column layout must exist first. The verifiers come from
 * setInternalVerifiers or, when none were set, from the builder's internal verifiers after
 * filtering. deleteAction removes a verifier from the builder, calls the parent model's
 * deleteAction, and shrinks internalVerifiers so that row indexes and array indexes stay in step.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifierHelper;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifierBuilder;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class ComputationAlertsGridTableModel extends GridTableModel {

	protected MultiComputationVerifierBuilder builder;
	/**
	 * Aligned with the grid rows: element i backs row i built by initData, and deleteAction relies
	 * on this to map a row index to a verifier.
	 */
	protected ComputationVerifier[] internalVerifiers;

	/**
	 * The date pattern is read from the htmlInputDateFormat property, falling back to
	 * month/day/year with 24-hour time, and dateFormat below is built from it when the model is
	 * created.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	protected boolean isEdit = true;
	protected boolean isExecute = true;
	/**
	 * Adds a fourth Source column. initColumns and initData both read this flag, so it must not
	 * change between those calls, or rows would not match the column count.
	 */
	protected boolean showIsExternalColumn = false;
	
	
	public ComputationVerifier[] getInternalVerifiers(){
		return internalVerifiers;
	}
	public void setInternalVerifiers(ComputationVerifier[] internalVerifiers){
		this.internalVerifiers = internalVerifiers;
	}
	
	
	public void init(){
		initColumns();
		initFilters();
		initAlerts();
		initData();
	}
	
	
	protected void initColumns(){
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "To", -1));
		list.add(GridTableHelper.createGridColumn(1, "Severity", 90));
		list.add(GridTableHelper.createGridColumn(1, "Enabled", 90));
		if( isShowIsExternalColumn() )
			list.add(GridTableHelper.createGridColumn(1, "Source", 160));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	protected void initFilters(){
	}
	protected void initAlerts(){
		// Loading is skipped when verifiers were already supplied through setInternalVerifiers or
		// when there is no builder to load from. With no builder the field stays null and initData
		// builds no rows.
		if( internalVerifiers != null || builder == null )
			return;
		// This local array shadows the field, which is only assigned through the setter at the
		// end.
		ComputationVerifier[] internalVerifiers = (ComputationVerifier[])builder.getInternalVerifiers().toArray(new ComputationVerifier[builder.getInternalVerifiers().size()]);
		ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
		
		List list = new ArrayList();
		for( int i = 0; i < internalVerifiers.length; i++ ) {
			// A verifier is dropped only when it is external, disabled and its key is not
			// monitored, because any one of the three conditions keeps it. For example, an
			// external, disabled verifier whose key is monitored is still listed.
			if( !internalVerifiers[i].isExternal() || internalVerifiers[i].isEnabled() || computationConfiguration.isMonitored(internalVerifiers[i].getKey()))
					list.add(internalVerifiers[i]);
		}
		internalVerifiers = (ComputationVerifier[])list.toArray(new ComputationVerifier[list.size()]);
		setInternalVerifiers(internalVerifiers);
	}
	
	
	protected void initData(){
		if( internalVerifiers == null )
			return;
		// The width comes from the columns array set by initColumns, which is why init calls that
		// first.
		GridValue[][] data = new GridValue[internalVerifiers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		for( int i = 0; i < internalVerifiers.length; i++ ){
			ComputationVerifier internalVerifier = internalVerifiers[i];
			
			String id = internalVerifier.getId();
			rows[i] = new GridRow(id);
		
			Properties prop = new Properties();
			
			// Records the type of the first task in the verifier's task map. At least one task is
			// expected, since next() on an empty iterator throws.
			prop.setProperty("alertType", String.valueOf(((XpoTask)(internalVerifier.getTasks().values().iterator()).next()).getType()));
			prop.setProperty("enabled", String.valueOf(internalVerifier.isEnabled()));
			prop.setProperty("external", String.valueOf(internalVerifier.isExternal()));
			rows[i].setUserData(prop);
			
			// Stays N/A unless the first task is a mail task whose recipient id resolves to an
			// account in the address book.
			String to = "N/A";
			XpoTask tmp = internalVerifier.getFirstTask();
			if( tmp != null && tmp instanceof MailTask) {
				MailTask task = (MailTask)tmp;
				AddressBook adBook = AddressBook.getInstance();
				MailAccount toAccount = task.getMailAcountFromId(adBook, task.getToId());
				if( toAccount != null )
					to = toAccount.getMailAddress();
			}
			
			String severity = internalVerifier.getSeverity();
			if( severity == null )
				severity = "N/A";
			
			data[i][0] = new GridValue(to);
			data[i][1] = new GridValue(severity);
			String enabled = internalVerifier.isEnabled() ? "Yes" : "No";
			data[i][2] = new GridValue(enabled);
			if( isShowIsExternalColumn() ){
				// Internal verifiers get an empty Source cell, and only external ones get the
				// helper's long source name.
				String source = "";
				if( internalVerifier.isExternal() )
					source = ComputationVerifierHelper.getSourceLongName(internalVerifier);
				data[i][3] = new GridValue(source);
			}
		}
		setData(data);
		setRows(rows);
		
	}
	
	public boolean deleteAction(int row)throws Exception{
		if( internalVerifiers == null )
			throw new IllegalArgumentException("No data for dashboard alerts");
		boolean result = false;
		// Row indexes match array indexes, so an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		ComputationVerifier internalVerifier = internalVerifiers[row];
		result = removeAlert(internalVerifier);
		// The value returned to the caller is the parent model's result. removeAlert runs before
		// it, and its result is replaced.
		result = super.deleteAction(row);
		if( result ){
			// Compacts the array around the removed index. For length 4 and row 1, element 0 stays
			// in place and elements 2 and 3 move to 1 and 2.
			ComputationVerifier[] remaining = new ComputationVerifier[internalVerifiers.length - 1];
			System.arraycopy(internalVerifiers, 0, remaining, 0, row);
			System.arraycopy(internalVerifiers, row + 1, remaining, row, internalVerifiers.length - row - 1);
			internalVerifiers = remaining;
		}
		return result;
	}
	
	protected boolean removeAlert(ComputationVerifier internalVerifier)throws Exception{
		// A null verifier counts as removed without touching the builder. Otherwise a builder must
		// be set, since it is dereferenced here.
		if( internalVerifier == null )
			return true;
		builder.removeInternalVerifier(internalVerifier.getId());
		return true;
	}
	
	public MultiComputationVerifierBuilder getBuilder() {
		return builder;
	}
	
	public void setBuilder(MultiComputationVerifierBuilder builder) {
		this.builder = builder;
	}
	
	public boolean isEdit() {
		return isEdit;
	}
	
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	
	public boolean isExecute() {
		return isExecute;
	}
	
	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}
	
	
	public boolean isShowIsExternalColumn() {
		return showIsExternalColumn;
	}
	public void setShowIsExternalColumn(boolean showIsExternalColumn) {
		this.showIsExternalColumn = showIsExternalColumn;
	}
}
