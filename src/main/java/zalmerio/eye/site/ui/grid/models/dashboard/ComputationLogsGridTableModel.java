/*
 * Base table model for a dashboard tree grid of computation logs: it sets the columns and filters
 * and gives subclasses helpers for building rows. init runs security, columns, filters and data in
 * that order; security and data do nothing here. Members are wrapped so a data-generation flag can
 * be attached to each and rolled up into Yes, No or Partial, and the wrappers stay index-aligned
 * with the tree rows when null rows are compacted.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class ComputationLogsGridTableModel extends GridTableModel {
	public static final String DATA_GENERATION_ENABLED = "Yes";
	public static final String DATA_GENERATION_DISABLED = "No";
	public static final String DATA_GENERATION_PARTIAL = "Partial";
	
	public static final String SEND_ALERTS = "Yes";
	public static final String DONT_SEND_ALERTS = "No";
	
	protected boolean showSyslogsRootFolder = false;
	/**
	 * Holds the alert verifiers that getSendAlertsText looks up; it is set from the shared
	 * instance in the constructor.
	 */
	protected ComputationConfiguration computationConfiguration = null;

	public ComputationLogsGridTableModel() {
		super();
		computationConfiguration = ComputationConfiguration.getInstance();
	}
	
	public void init() {
		initSecurity();
		
		// initFilters indexes into columns, so columns must be set before it runs.
		initColumns();
		initFilters();
		
		initData();
	}

	protected void initSecurity() {

	}
	
	protected void initColumns() {
		java.util.List list = new ArrayList();
		
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "Type", 70));
		list.add(GridTableHelper.createGridColumn(1, "Data Generation Enabled", 170));
		list.add(GridTableHelper.createGridColumn(1, "Send Alerts", 100));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters() {
		if (columns != null) {
			// Indices follow the order set by initColumns: Name gets a text filter, and positions
			// 2 and 3 get select filters.
			columns[0].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("select");
			columns[3].setClientColumnFilter("select");
		}
	}

	protected void initData() {

	}

	/**
	 * Child row id of the form type-parentId^id, e.g. ("Host", "srv1", "L7") gives "Host-srv1^L7".
	 */
	protected String getRowId(String parentType, String parentId, String id) {
		return parentType + "-" + parentId + "^" + id;
	}
	
	/**
	 * Rolls up the wrappers' flags: null or empty input gives No, all Yes gives Yes and all No
	 * gives No; any mix, any Partial, or only unrecognized values gives Partial. E.g. [Yes, Yes]
	 * is Yes and [Yes, No] is Partial. Each wrapper's flag must already be set, since it is
	 * dereferenced.
	 */
	protected String getDataGenerationEnabledText(List wrappers) {
		if ((wrappers == null) || (wrappers.size() == 0)) {
			return DATA_GENERATION_DISABLED;
		}
		else {
			boolean foundYes = false;
			boolean foundNo = false;
			boolean foundPartial = false;
			
			for (int i = 0; i < wrappers.size(); i++) {
				ModuleMemberWrapper wrapper = (ModuleMemberWrapper) wrappers.get(i);
				String value = wrapper.getDataGenerationEnabled();
				
				if (value.equals(ComputationLogsGridTableModel.DATA_GENERATION_ENABLED)) {
					foundYes = true;
				}
				else if (value.equals(ComputationLogsGridTableModel.DATA_GENERATION_DISABLED)) {
					foundNo = true;
				}
				else if (value.equals((ComputationLogsGridTableModel.DATA_GENERATION_PARTIAL))) {
					foundPartial = true;
				}
			}
			
			String dataGenerationEnabled = "";
			if (foundYes && !foundNo && !foundPartial) {
				dataGenerationEnabled = ComputationLogsGridTableModel.DATA_GENERATION_ENABLED;
			}
			else if (!foundYes && foundNo && !foundPartial) {
				dataGenerationEnabled = ComputationLogsGridTableModel.DATA_GENERATION_DISABLED;
			}
			else {
				dataGenerationEnabled = ComputationLogsGridTableModel.DATA_GENERATION_PARTIAL;
			}
			
			return dataGenerationEnabled;
		}
	}
	
	/**
	 * Keeps the original order and drops nulls and members whose log type ZalmerioUtil rules out
	 * for the dashboard; each new wrapper's flag starts unset.
	 */
	protected List getModuleMemberWrappers(List moduleMembers) {
		List wrappers = new ArrayList();
		
		for (int i = 0; i < moduleMembers.size(); i++) {
			ModuleMember member = (ModuleMember) moduleMembers.get(i);

			if ((member == null) || !ZalmerioUtil.isLogUseInDashboard(member.getLogType())) {
				continue;
			}
			
			ModuleMemberWrapper wrapper = new ModuleMemberWrapper(member);
			
			wrappers.add(wrapper);
		}
		
		return wrappers;
	}
	
	/**
	 * Returns Yes only when a verifier exists for the key type-id, has internal verifiers and has
	 * at least one enabled verifier; otherwise it returns No. It returns an empty string when type
	 * or id is null or empty.
	 */
	protected String getSendAlertsText(String type, String id) {
		String sendAlertsText = "";
		
		if ((type != null) && (type.length() > 0) && (id != null) && (id.length() > 0)) {
			String key = type + "-" + id;
			
			MultiComputationVerifier verifier = computationConfiguration.getVerifierByKey(key);
			
			if ((verifier == null) || !verifier.hasInternalVerifiers() || (verifier.hasOnlyExternalVerifiers() && !verifier.hasAtLeastOneEnabledVerifier())) {
				sendAlertsText = DONT_SEND_ALERTS;
			}
			else {
				if (verifier.hasAtLeastOneEnabledVerifier()) {
					sendAlertsText = SEND_ALERTS;
				}
				else {
					sendAlertsText = DONT_SEND_ALERTS;
				}
			}			
		}
		
		return sendAlertsText;
	}
	
	/**
	 * Compacts a non-leaf node after some children were set to null, keeping rows, data and
	 * wrappers aligned by index, and returns the surviving wrappers; wrappers must be in row
	 * order. E.g. rows [r0, null, r2] with wrappers [w0, w1, w2] become [r0, r2] and [w0, w2].
	 */
	protected List updateTreeGridValue(TreeGridValue treeValue, List wrappers) {
		if (treeValue.isLeaf()) {
			return wrappers;
		}
		
		//removing not initialized objects/rows
		//not all children may be included due to security
		int count = 0;
		GridRow rows[] = treeValue.getRows();

		if (rows != null) {
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null) {
					count++;
				}
			}
		}			

		if (count == treeValue.getRowsCount()) {
			return wrappers;
		}
		
		GridRow newRows[] = new GridRow[count];
		GridValue newData[][] = new GridValue[count][columns.length];
		GridValue data[][] = treeValue.getData();
		List list = new ArrayList();
		
		count = 0;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				newRows[count] = rows[i];
				newData[count] = data[i];
				list.add(wrappers.get(i));
				count++;
			}
		}
		
		treeValue.setData(newData);
		treeValue.setRows(newRows);
		
		// A node that lost all its children becomes a leaf, which callers check when deciding
		// whether to drop the node itself.
		treeValue.setLeaf(newRows.length == 0);
		
		return list;
	}
	
	/**
	 * Pairs a member with its data-generation text, which subclasses fill in while building rows
	 * so that parent folders can roll it up.
	 */
	static class ModuleMemberWrapper {
		ModuleMember moduleMember;
		String dataGenerationEnabled;
		
		public ModuleMemberWrapper(ModuleMember moduleMember) {
			this.moduleMember = moduleMember;
		}

		public ModuleMember getModuleMember() {
			return moduleMember;
		}

		public void setModuleMember(ModuleMember moduleMember) {
			this.moduleMember = moduleMember;
		}

		public String getDataGenerationEnabled() {
			return dataGenerationEnabled;
		}

		public void setDataGenerationEnabled(String dataGenerationEnabled) {
			this.dataGenerationEnabled = dataGenerationEnabled;
		}
	}
}
