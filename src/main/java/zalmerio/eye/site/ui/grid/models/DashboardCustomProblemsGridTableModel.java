/*
 * Builds a four-column grid of dashboard problem terms with their type, current severity and
 * default severity. init runs its steps in a fixed order. Columns must exist before filters are
 * attached to them, and the wrapper array must be filled before initData sizes the data and row
 * arrays from it. When no wrappers were set beforehand, they are gathered from every repository
 * held by the shared repository manager and sorted by term without regard to case. Each row is
 * keyed by the element's unique id and carries the problem's id, type, term and default weight as
 * user data.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.DashboardProblemsRepository;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryElement;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierManager;

public class DashboardCustomProblemsGridTableModel extends GridTableModel {

	/**
	 * Holds the elements to show, one wrapper per repository element. If it is set before init, it
	 * is used as given: it is not reloaded and not re-sorted.
	 */
	protected DashboardProblemsRepositoryElementWrapper[] problemsRepositoryElementWrappers;

	public DashboardProblemsRepositoryElementWrapper[] getProblemsRepositoryElementWrappers() {
		return problemsRepositoryElementWrappers;
	}

	public void setProblemsRepositoryElementWrappers(DashboardProblemsRepositoryElementWrapper[] problemsRepositoryElementWrappers) {
		this.problemsRepositoryElementWrappers = problemsRepositoryElementWrappers;
	}

	/**
	 * The order matters. initFilters indexes into columns, and initData reads both columns and
	 * problemsRepositoryElementWrappers, so neither can run before the step that fills what it
	 * reads.
	 */
	public void init() {
		
		initSecurity();

		initColumns();

		initFilters();
		
		initProblemsRepositoryElementWrappers();

		initData();
	}

	/**
	 * Left empty, so this model sets no permissions of its own.
	 */
	protected void initSecurity()
	{

	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		// The order of these columns defines the data indexes 0 to 3 that initFilters and initData
		// write to.
		list.add(GridTableHelper.createGridColumn(1, "Term", -1));

		list.add(GridTableHelper.createGridColumn(1, "Type", 120));

		list.add(GridTableHelper.createGridColumn(1, "Severity", 100));
		
		list.add(GridTableHelper.createGridColumn(1, "Original Severity", 100));
		
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters()
	{
		// Indexes 0 to 3 assume the four columns made by initColumns. Term gets a free-text filter
		// and the other three get a select filter.
		if(columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("select");
			columns[3].setClientColumnFilter("select");
		}
	}
	
	protected void initProblemsRepositoryElementWrappers()
	{
		// Reads the repositories only when nothing was supplied through the setter.
		if(problemsRepositoryElementWrappers == null)
		{
			DashboardProblemsRepositoryManager repositoryManager = DashboardProblemsRepositoryManager.getInstance();
			
			HashMap problemsRepositories = repositoryManager.getDashboardProblemsRepositories();
			
			// Elements from all repositories are merged into one list, so a term that appears in
			// two repositories yields two rows.
			Iterator it = problemsRepositories.values().iterator();
			
			DashboardProblemsRepository repository = null;
			
			List repositoryElements = null;
			
			DashboardProblemsRepositoryElement repositoryElement = null;
			
			DashboardProblemsRepositoryElementWrapper repositoryElementWrapper = null;
			
			List repositoryElementWrappersList = new ArrayList();
					
			while(it.hasNext())
			{
				repository = (DashboardProblemsRepository)it.next();
				
				repositoryElements = repository.getRepositoryElements();
				
				// A repository whose element list is null adds no rows.
				if(repositoryElements != null)
				{
					for (int i = 0; i < repositoryElements.size(); i++) 
					{
						repositoryElement = (DashboardProblemsRepositoryElement)repositoryElements.get(i);
						
						repositoryElementWrapper = new DashboardProblemsRepositoryElementWrapper();
						
						repositoryElementWrapper.setRepositoryElement(repositoryElement);
						
						repositoryElementWrappersList.add(repositoryElementWrapper);
					}
				}
			}

			// Sort by term, ignoring case
			Collections.sort(repositoryElementWrappersList, new Comparator() {

				// Both terms are lower-cased before comparing, so "apple" sorts before "Banana"
				// even though 'B' precedes 'a' in plain string order. Every element must have a
				// non-null term for this to work.
				public int compare(Object o1, Object o2) {
					DashboardProblemsRepositoryElementWrapper wrapper0 = (DashboardProblemsRepositoryElementWrapper)o1;

					DashboardProblemsRepositoryElementWrapper wrapper1 = (DashboardProblemsRepositoryElementWrapper)o2;

					return wrapper0.getRepositoryElement().getTerm().toLowerCase().compareTo(wrapper1.getRepositoryElement().getTerm().toLowerCase());
				}			
				
			});
			
			// An empty list gives an empty array, and the grid then has zero rows.
			setProblemsRepositoryElementWrappers((DashboardProblemsRepositoryElementWrapper[])repositoryElementWrappersList.toArray(new DashboardProblemsRepositoryElementWrapper[repositoryElementWrappersList.size()]));
		}		
	}

	protected void initData()
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		
		// Makes one row per wrapper and one cell per column; for example, 3 wrappers and 4 columns
		// give a 3x4 array.
		GridValue[][] data = new GridValue[problemsRepositoryElementWrappers.length][columns.length];

		GridRow[] rows = new GridRow[data.length];

		initData(verMgr, metaDataMgr, problemsRepositoryElementWrappers, data, rows, "rowmodel_");

		setData(data);

		setRows(rows);
	}

	/**
	 * Fills rows and data in place at matching indexes, so both arrays must be at least as long as
	 * repositoryElementWrappers.
	 */
	protected void initData(VerifierManager verMgr, MetaDataManager metaDataMgr, DashboardProblemsRepositoryElementWrapper[] repositoryElementWrappers, GridValue[][] data, GridRow[] rows, String prefix)
	{
		for(int i = 0; i < repositoryElementWrappers.length; i++)
		{
			DashboardProblemsRepositoryElementWrapper repositoryElementWrapper = repositoryElementWrappers[i];
			
			DashboardProblemsRepositoryElement repositoryElement = repositoryElementWrapper.repositoryElement;

			String uniqueId = repositoryElement.getUniqueId();

			String id = repositoryElement.getId();
			
			String type = repositoryElement.getType();
			
			String term = repositoryElement.getTerm();
			
			double weight = repositoryElement.getWeight();
			
			double defaultWeight = repositoryElement.getDefaultWeight();

			// The row is keyed by the element's unique id, while the user data below stores its
			// plain id under "problemId".
			rows[i] = new GridRow(uniqueId);
			
			Properties prop = new Properties();
			
			prop.put("problemId", id);
			
			prop.put("problemType", type);
			
			prop.put("problemTerm", term);
			
			// The user data records the default weight under "problemRisk", not the current weight
			// shown in the Severity column; for example, String.valueOf(2.0) stores "2.0".
			prop.put("problemRisk", String.valueOf(defaultWeight));			

			rows[i].setUserData(prop);

			String typeDisplay = HealthViewModelHelper.getFormattedProblemType(type);

			data[i][0] = new GridValue(term);

			data[i][1] = new GridValue(typeDisplay);

			String weightDisplay = HealthViewModelHelper.getFormattedRisk(weight);

			// An empty formatted risk is shown as "None" so the Severity cell is never blank. The
			// Original Severity column gets the same substitution below.
			if(weightDisplay.equals(""))
			{
				weightDisplay = "None";
			}
			
			data[i][2] = new GridValue(weightDisplay);

			String defaultWeightDisplay = HealthViewModelHelper.getFormattedRisk(defaultWeight);

			if(defaultWeightDisplay.equals(""))
			{
				defaultWeightDisplay = "None";
			}			
			
			data[i][3] = new GridValue(defaultWeightDisplay);
		}
	}
	
	/**
	 * Thin holder around one repository element. initData reads its field directly rather than
	 * through the getter.
	 */
	class DashboardProblemsRepositoryElementWrapper
	{
		DashboardProblemsRepositoryElement repositoryElement;

		public DashboardProblemsRepositoryElement getRepositoryElement() {
			return repositoryElement;
		}

		public void setRepositoryElement(DashboardProblemsRepositoryElement repositoryElement) {
			this.repositoryElement = repositoryElement;
		}
	}
}
