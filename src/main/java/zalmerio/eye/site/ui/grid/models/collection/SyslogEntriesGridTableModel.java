/*
 * Builds the grid of syslog configuration entries that log to a file and are not yet linked to a
 * collection unit, for the syslog named by syslogId. init makes three columns, loads entries
 * unless a caller set them, then turns each entry into a row with a Boolean, its selector and its
 * action. getChildren maps the external key of each linked unit to that unit; initEntries uses it
 * to drop linked entries and initData uses it to fill column 0. deleteAction removes the same
 * index from entries after the base grid removes the row.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class SyslogEntriesGridTableModel extends GridTableModel{
	
	/**
	 * Row i of the grid shows entries[i], and that row's id is the string form of i.
	 */
	protected SyslogConfEntry[] entries;
	
	protected String syslogId;
	
	protected boolean isEdit = true;
	
	protected boolean isExecute = true;
	
	protected SimpleDateFormat sdf = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	public SyslogEntriesGridTableModel() {
		super();
	} 
	
	public SyslogConfEntry[] getEntries() {
		return entries;
	}

	public void setEntries(SyslogConfEntry[] entries) {
		this.entries = entries;
	}
	
	/**
	 * Fills entries from a list of SyslogConfEntry; a null list becomes an empty array.
	 */
	public void setCollectionUnits(List entries)
	{
		 setEntries(entries == null ? new SyslogConfEntry[0] 
			 					: (SyslogConfEntry[]) entries.toArray(new SyslogConfEntry[entries.size()]));
	}
					
	public void init()
	{
		initColumns();
		initFilters();
		initEntries();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		// Column 0 has an empty header and holds the Boolean built in initData.
		list.add(GridTableHelper.createGridColumn(5, "", 40));	
	
		list.add(GridTableHelper.createGridColumn(1, "Selector", 300));
		
		list.add(GridTableHelper.createGridColumn(1, "Action", -1));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters()
	{
	}
	
	protected void initEntries()
	{
		if (entries == null)
		{
			SyslogsManager syslogsMgr = SyslogsManager.getInstance();
			Syslog syslog = syslogsMgr.getSyslog(syslogId);
			
			// When no syslog is registered under the default daemon id, one is created on demand.
			if (syslog == null && syslogId != null && syslogId.equals("defaultSyslogDaemon"))
				syslog = syslogsMgr.createDefaultSyslog();
			
			if (syslog != null)
			{
				SyslogConfiguration syslogConfiguration = syslog.getConf();
				
				// When the syslog carries no configuration, the one stored by the manager is used.
				if (syslogConfiguration == null)
					syslogConfiguration = syslogsMgr.getSyslogConfiguration(syslog.getId());
				
				if (syslogConfiguration != null)
				{
					SyslogConfData confData = syslogConfiguration.getSyslogConfData();
					
					if (confData != null)
					{
						SyslogConfEntry[] syslogConfEntries = confData.getEntries(3); 	
						
						HashMap children = getChildren();
						HashMap map = new HashMap();
						
						List list = new LinkedList();
						
						// only file entries that have no collection unit yet
						if (syslogConfEntries != null)
						{							
							for (int i =0;i< syslogConfEntries.length; i++)
							{
								String key = syslogConfEntries[i].getKey();
								if (key!= null)key = SyslogsManager.createRuleKey(syslogId, key);

								// An entry is kept only if its action is LogToFile and no linked
								// unit already has its rule key.
								if (syslogConfEntries[i] != null && syslogConfEntries[i].isFromActionType("LogToFile") && !children.containsKey(key)) {
									list.add(syslogConfEntries[i]);
									map.put(key, syslogConfEntries[i]);
								}
							}
						}
						
						// Sorted in natural String order of the selector, so auth.* comes before
						// kern.*; a null selector as the first argument sorts first.
						Collections.sort(list, new Comparator() {
							
							public int compare(Object o1, Object o2) {
								SyslogConfEntry entry1 = (SyslogConfEntry) o1;
								SyslogConfEntry entry2 = (SyslogConfEntry) o2;
								
								String name1 = entry1.getSelector();
								String name2 = entry2.getSelector();
								
								if (name1 == null)
									return -1;
								else
									return name1.compareTo(name2);
							}
						});
						
						setEntries((SyslogConfEntry[])list.toArray(new SyslogConfEntry[list.size()]));
					}
				}
			}
		}
	}
	
	protected void initData()
	{
		if (entries == null)
		{
			// With no entries the grid gets zero rows but keeps the column count.
			setData(new GridValue[0][columns.length]);
			setRows(new GridRow[0]);
			return;
		}
		
		GridValue[][] data = new GridValue[entries.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		HashMap children = getChildren(); 
		
		for(int i = 0; i<entries.length;i++)
		{
			SyslogConfEntry entry = entries[i];
			
			rows[i] = new GridRow(String.valueOf(i));
			
			Properties prop = new Properties();
			// Properties rejects null values, so the key, selector and action of an entry must be
			// non-null.
			prop.setProperty("key", entry.getKey());
			prop.setProperty("selector", entry.getSelector());
			prop.setProperty("action", entry.getAction());
			prop.setProperty("zalmerioEntry", String.valueOf(entry.isZalmerioEntry()));
			rows[i].setUserData(prop);
			
			// True when a linked unit's external key equals the entry's key.
			boolean available = children.containsKey(entry.getKey());
			
			data[i][0] = new GridValue(new Boolean(available));	
			data[i][1] = new GridValue(entry.getSelector());
			data[i][2] = new GridValue(entry.getAction());
		}
		
		setData(data);
		setRows(rows);
	}

	protected HashMap getChildren()
	{
		HashMap children = new HashMap();
		
		// Returns an empty map when syslogId is empty or the syslog is unknown. Units that cannot
		// be found or have no external key are skipped, and for a repeated key the last unit wins.
		if (syslogId != null && syslogId.length() > 0)
		{
			SyslogsManager syslogsMgr = SyslogsManager.getInstance();
			Syslog syslog = syslogsMgr.getSyslog(syslogId);
			
			if (syslog != null)
			{
				String ids[] = syslog.getCollectionUnits();
				CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
				
				for (int i=0; ids != null && i<ids.length; i++)
				{
					String id = ids[i];
					CollectionUnit child = cuMgr.getCollectionUnit(id);
					
					if (child != null)
					{
						String extKey = child.getExtKey();
							
						if (extKey != null)
						{
							children.put(extKey, child);
						}
					}	
				}
			}
		}
		return children;
	}
	
	@Override
	public boolean deleteAction(int row) throws Exception
	{
		if (this.entries == null)
			throw new IllegalArgumentException("No data for log collection");
	
		boolean result = false;
		SyslogConfEntry entry = null;
		
		try {
			entry = this.entries[row];
			
			result = removeSyslogConfEntry(entry);
		}catch(Exception e){
			e.printStackTrace();
			result = false;
			
			throw new IllegalArgumentException("Failed to delete log collection " 
					+ (entry == null? "N/A" : entry.getSelector() + " , "));
		}
		
		result = super.deleteAction(row);
		
		if (result)
		{
			// Drops the entry at row so entries stays aligned with the rows: removing row 0 from
			// [A,B] gives [B].
			SyslogConfEntry[] rest = new SyslogConfEntry[entries.length - 1];
			System.arraycopy(entries, 0, rest, 0, row);
			System.arraycopy(entries, row + 1, rest, row, rest.length - row);
			entries = rest;
		}
		
		return result;
	}
	
	protected boolean removeSyslogConfEntry(SyslogConfEntry entry) throws Exception
	{
		// A null entry counts as removed; otherwise an audit record naming the entry's selector is
		// written and the method returns true.
		if (entry == null)
			return true;
		
		String name = "";
		
		if (entry != null)
			name = entry.getSelector();
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
				"CHANGE", "remove report", "LOG_COLLECTION", "remove log collection " + name);
		
		return true;
	}
	
	public String getSyslogId() {
		return syslogId;
	}

	public void setSyslogId(String syslogId) {
		this.syslogId = syslogId;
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
	
}
