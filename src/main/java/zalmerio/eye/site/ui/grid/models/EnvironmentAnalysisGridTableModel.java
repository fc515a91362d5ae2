/*
 * Shows environment analysis reports as a tree grid with four columns: name, linked applications,
 * type and summary. Report loading comes from ReportsGridTableModel, and init loads reports before
 * building columns and data. The five-argument initData fills one row per report. Each row gets
 * view and edit URLs with the report id filled in, and a comma-joined list of metadata names. A
 * report that has basic runtimes also gets a nested EnvironmentAnalysisRuntimeGridTableModel,
 * capped at 5 rows, whose data and rows become the children of its tree cell.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisHelper;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReport;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;

public class EnvironmentAnalysisGridTableModel extends ReportsGridTableModel
{
	
	/**
	 * The report type is set at construction so that it is already in place when init runs.
	 */
	public EnvironmentAnalysisGridTableModel()
	{
		setReportType("environmentAnalysis");
	}
	
	@Override
	public void init() 
	{
		initSecurity();

		initReports();

		initColumns();

		initFilters();

		initData();
	}
	
	@Override
	protected void initSecurity()
	{
		// Edit and execute rights come from the "editReports" and "executeReports" permissions of
		// the current userContext.
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		setEdit(securityManager.isHavePermission(userContext, "editReports"));

		setExecute(securityManager.isHavePermission(userContext, "executeReports"));
	}

	@Override
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		// The Name column holds the TreeGridValue built in initData; the other three hold plain
		// GridValues.
		list.add(GridTableHelper.createGridColumn(7, "Name", 325));

		list.add(GridTableHelper.createGridColumn(1, "Applications", 200));

		list.add(GridTableHelper.createGridColumn(1, "Type", 125));
	
		list.add(GridTableHelper.createGridColumn(1, "Summary", -1));

		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	@Override
	protected void initFilters()
	{
		if(columns != null)
		{
			columns[0].setClientColumnFilter("text");
			
			columns[1].setClientColumnFilter("select");
			
			columns[2].setClientColumnFilter("select");
			
			columns[3].setClientColumnFilter("text");
		}
	}
	
	/**
	 * Fills rows and data in place, one index per report.
	 */
	@Override
	protected void initData(Report[] reports, MetaDataManager metaDataMgr, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for(int i = 0; i < reports.length; i++)
		{
			Report report = reports[i];

			String id = report.getId();

			rows[i] = new GridRow(id);

			Properties prop = new Properties();

			String viewUrl = report.getViewUrl();

			if(viewUrl != null)
			{
				// replaceAll takes a regular expression, so the brackets are escaped. Every
				// "[REPORT_ID]" in the view URL becomes the report id; for example,
				// "view.jsp?id=[REPORT_ID]" with id "r7" gives "view.jsp?id=r7".
				viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", id);

				prop.setProperty("viewurl", viewUrl);
			}
			
			// The result URL is stored as "compareurl" as it is, with no placeholder substitution.
			String compareUrl = report.getResultUrl();
			
			if(compareUrl != null)
			{
				prop.setProperty("compareurl", compareUrl);				
			}

			String editUrl = report.getEditUrl();

			if(editUrl != null)
			{
				editUrl = editUrl.replaceAll("\\[REPORT_ID\\]", id);

				prop.setProperty("editurl", editUrl);
			}
			
			// Every row is marked executable, whatever the report type.
			prop.setProperty("executable", "true");
			
			rows[i].setUserData(prop);		

			// Metadata names are joined with commas and no space, as in "App1,App2". When
			// SHOW_ID_FIELD is true, each name gets its id added, as in "App1 (ID: 12)". The order
			// follows HashSet iteration, so it is not fixed.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Report", id, true);

			StringBuffer metaBuffer = new StringBuffer();

			// A failure while joining names is printed, and the column keeps whatever was appended
			// before it.
			try
			{
				if(set != null)
				{
					Iterator iter = set.iterator();

					MetaData meta = null;

					String metaName = null;

					while(iter.hasNext())
					{
						meta = (MetaData)iter.next();

						if(metaBuffer.length() > 0)
						{
							metaBuffer.append(",");
						}

						metaName = meta.getName();

						if(MetaDataManager.SHOW_ID_FIELD)
						{
							metaName += " (ID: " + meta.getId() + ")";
						}

						metaBuffer.append(metaName);
					}
				}
		   }
		   catch(Exception e)
		   {
			  e.printStackTrace();
		   }

			// For example, prefix "rowmodel_" and i = 3 give "rowmodel_3_" for this row's tree
			// cell.
			String curPrefix = prefix + i + "_";
			
			// Reports that are not EnvironmentAnalysisReport stay leaves. An analysis report is a
			// leaf only when getBasicRuntimeReports returns an empty array, and that array must
			// not be null.
			boolean isLeaf = true;
			
			EnvironmentAnalysisReport repTest = null;
			
			if(report instanceof EnvironmentAnalysisReport)
			{
				repTest = (EnvironmentAnalysisReport)report;
				
				ReportRuntime[] runtimes = repTest.getBasicRuntimeReports();
				isLeaf = runtimes.length == 0;
			}
			prop.setProperty("isGroup", String.valueOf(report.isGroup()));
			
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(report.getReportName(), isLeaf, report.getReportName(), "images/grid/verifier.gif");
			
			// When no tree value is created, all four cells of the row stay null and
			// needsUserInput is not set.
			if(treeValue != null)
			{
				treeValue.setPrefix(curPrefix);
				
				data[i][0] = treeValue;
				
				data[i][1] = new GridValue(metaBuffer.toString());
				
				data[i][2] = new GridValue(report.getDisplayType());
				
				// Only analysis reports get a summary; for other reports column 3 stays null. A
				// description goes in front of the properties, as in "Description: nightly,
				// props", or stands alone when there are no properties.
				if(repTest != null)
				{
					List environmentAnalysisProperties = repTest.getEnvironmentAnalysisProperties();
					
					String propertiesString = EnvironmentAnalysisHelper.getEnvironmentPropertiesDisplayString(environmentAnalysisProperties);				
					
					if(repTest.getDescription() != null && repTest.getDescription().length() > 0)
					{
						String descriptionString = "Description: " + repTest.getDescription();
						
						if(propertiesString == null || propertiesString.length() == 0)
						{
							propertiesString = descriptionString;
						}
						else
						{
							propertiesString = descriptionString + ", " + propertiesString;
						}
						
					}
					
					data[i][3] = new GridValue(propertiesString);
				}
				
				boolean needsUserInput = report.isNeedsUserInput();
				
				prop.setProperty("needsUserInput", String.valueOf(needsUserInput));				
				
				// The child model shares this model's base directory, user context and columns and
				// is capped at 5 rows. Its init must run before its data and rows are read.
				if(!isLeaf && repTest != null && treeValue != null)
				{
					EnvironmentAnalysisRuntimeGridTableModel runtimesModel = new EnvironmentAnalysisRuntimeGridTableModel();
					
					runtimesModel.setBaseDirectory(getBaseDirectory());
					
					runtimesModel.setUserContext(getUserContext());
					
					runtimesModel.setReport(report);
					
					runtimesModel.setOuterColumns(getColumns());
					
					runtimesModel.setMaxRows(5);
					
					runtimesModel.init();
					
					treeValue.setData(runtimesModel.getData());
					
					treeValue.setRows(runtimesModel.getRows());
				}
			}
		}
	}
}
