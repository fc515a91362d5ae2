/*
 * Builds a tree grid of queued jobs, in which group jobs expand into their working child jobs.
 * init takes the jobs either from the live jobs manager or from a serialized dump of another
 * cluster node, then creates the columns, filters, job array and cells, in that order. A recursive
 * initData renders each top-level job. It fills one row, resolves the object the job works on into
 * a display name and, for group jobs, builds a nested set of data and rows stored on the
 * first-column tree value. The column count sets the row width at every level, so the columns must
 * exist before any data is built.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.support.jobs.SupportJobInfo;

public class SystemJobsGridTableModel extends GridTableModel
{

	/**
	 * The pattern comes from the "htmlInputDateFormat" configuration property, with month/day/year
	 * and 24-hour time as the fallback; here it formats only the dump time.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
	protected SupportJobInfo[] jobs;
	protected String clusterNode = null;
	protected boolean currentNode = true;
	/**
	 * Stays -1 unless a dump is read; rows get a dump time cell only when this value is above
	 * zero.
	 */
	protected long dumpTime = -1;
	
	public void init()
	{
		// Local jobs are used when no node is named, the name is empty, the name is "all", or it
		// equals this machine's id; any other name selects that node's dump.
		currentNode = (this.clusterNode == null || this.clusterNode.length() == 0  || this.clusterNode.equals("all") || this.clusterNode.equals(Configuration.getMachineNameUid()));

		initColumns();
		initFilters();
		initJobs();
		initData();
	}

	protected void initColumns()
	{
		ArrayList<GridColumn> tmpColumns = new ArrayList<GridColumn>();

		// The first column holds a TreeGridValue in each row and uses a different column type code
		// from the other columns.
		tmpColumns.add(GridTableHelper.createGridColumn(7, "Name (ID)", -1));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Type", 100));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Job State", 90));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Object Name", 150));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "User", 80));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Host", 90));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Applications", 150));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Time From Created", 80));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Time From Working", 80));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Average Time", 80));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Priority", 70));
		tmpColumns.add(GridTableHelper.createGridColumn(1, "Jobs Count", 70));

		if(!this.currentNode)
			tmpColumns.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
		

		setColumns(tmpColumns.toArray(new GridColumn[tmpColumns.size()]));

	}

	protected void initFilters()
	{
		// Columns from index 11 onward (Jobs Count and, for dumps, Dump Time) get no client
		// filter.
		if(columns == null) return;
		
		columns[0].setClientColumnFilter( "text" );
		columns[1].setClientColumnFilter( "select" );
		columns[2].setClientColumnFilter( "select" );
		columns[3].setClientColumnFilter( "text" );
		columns[4].setClientColumnFilter( "text" );
		columns[5].setClientColumnFilter( "text" );
		columns[6].setClientColumnFilter( "text" );
		columns[7].setClientColumnFilter( "number" );
		columns[8].setClientColumnFilter( "number" );
		columns[9].setClientColumnFilter( "number" );
		columns[10].setClientColumnFilter( "select" );
	}


	protected void initJobs()
	{
		// A job array that is already in place is kept, so jobs are loaded only while the field is
		// null.
		if(this.jobs == null)
		{
			if(currentNode)
			{
				// Every element of the current jobs list must be an ZalmeRioQueueJob, or the cast
				// fails.
				List list = ZalmeRioJobsManager.getInstance().getCurrentJobs();
				// Each live queue job is wrapped in a SupportJobInfo, the type the dump holds, so
				// both sources are rendered the same way.
				this.jobs = new SupportJobInfo[list.size()];
				for(int i = 0; i < list.size(); i++)
				{
					ZalmeRioQueueJob job = (ZalmeRioQueueJob) list.get(i);
					this.jobs[i] = new SupportJobInfo();
					this.jobs[i].init(job);
				}
			}
			else
			{
				// The key "jpbsDump" together with the node name picks which serialized dump file
				// is read.
				String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("jpbsDump", this.clusterNode);
				ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);
				if(wrapper != null)
				{
					dumpTime = wrapper.getTimestamp();
					List list = wrapper.getDumpedObjects();
					// toArray with a typed array returns a SupportJobInfo[], so the cast holds; an
					// element of another type would raise ArrayStoreException.
					this.jobs = (SupportJobInfo[])list.toArray(new SupportJobInfo[list.size()]);
				}
				else
				{
					// When no dump can be read, the grid shows zero rows instead of working with a
					// null array.
					this.jobs = new SupportJobInfo[0];
				}
			}
		}
	}
	
	protected void initData()
	{
		GridValue[][] tmpData = new GridValue[this.jobs.length][columns.length];
		GridRow[] rows = new GridRow[tmpData.length];

		initData(jobs, tmpData, rows, "rowmodel_");

		setData(tmpData);
		setRows(rows);
	
	}
	
	protected void initData(SupportJobInfo[] jobs, GridValue[][]data, GridRow[] rows, String prefix)
	{
		long now = System.currentTimeMillis();
		for(int i = 0; jobs != null && i < jobs.length; i++)
		{
			SupportJobInfo jobInfo = jobs[i];
			// Live and dumped entries both expose the underlying ZalmeRioQueueJob, which the
			// per-job method renders into row i.
			initData(jobInfo.getJob(), data, rows, prefix, i, now);
		}
	}
	
	
	/**
	 * Fills row i of data and rows from one job and recurses into the children of group jobs. The
	 * prefix grows by the index at each level: top-level job 2 gets "rowmodel_2_" and its first
	 * child gets "rowmodel_2_0_", so each nested tree value carries a distinct prefix.
	 */
	protected void initData(ZalmeRioQueueJob job, GridValue[][]data, GridRow[] rows, String prefix, int i, long now)
	{
		String curPrefix = prefix + i + "_";
		
		boolean isMulti = job instanceof ZalmeRioQueueGroupJob;
		ZalmeRioQueueGroupJob groupJob = null;
		if(job instanceof ZalmeRioQueueGroupJob) groupJob = (ZalmeRioQueueGroupJob)job;
		// A job that is not a group, or a group with zero working jobs, is passed to the tree
		// value as a leaf.
		boolean isLeaf = ((groupJob == null) || (groupJob.getWorkingJobsCount() == 0));
		String id = job.getJobId();
		String name = job.getJobName();
		// For example, name "Cleanup" with id "17" is shown as "Cleanup (17)".
		name += " (" + id + ")";
		
		String type = job.getJobType();
		String objectName = "";
		String host = "";
		String apps = "";

		ZalmeRioQueueJobDetails details = job.getDetails();
		if(details != null)
		{
			String objectId = details.getObjectId();
			String objectType = details.getObjectType();
			// The object name and the host are read only when both the object id and the object
			// type are present; otherwise both cells stay blank.
			if(objectId != null && objectType != null)
			{
				// The type strings "Log", "Verifier" and "Report" select which registry resolves
				// the id; any other type leaves the object name blank.
				if(objectType.equals("Log"))
				{
					// Any exception from the module member lookup is swallowed, which leaves the
					// object name blank instead of failing the whole grid.
					try
					{
						ModuleMember member = SiteManagment.getInstance().getModuleMember(objectId);
						if(member != null)
						{
							objectName = member.getName() + "(" + member.getId() + ")";
						}
					}
					catch(Exception ex)
					{

					}
				}
				else if(objectType.equals("Verifier"))
				{
					Verifier ver = VerifierManager.getInstance().getVerfierFromId( objectId );
					if(ver != null)
					{
						objectName = ver.getName() + "(" + ver.getId() + ")";
					}
				}
				else if(objectType.equals("Report"))
				{
					Report rep = ReportsManager.getInstance().getReportById( objectId, true );
					if(rep != null)
					{
						objectName = rep.getReportName() + "(" + rep.getId() + ")";
					}
				}
				
				if(details.getHost() != null)
				{
					host = details.getHost();
				}
			}
		}

		
		
		
		TreeGridValue treeValue = GridTableHelper.createTreeGridValue(name, isLeaf, type, "images/grid/verifier.gif");
		// If no tree value is created, the method returns before rows[i] and the row's cells are
		// set, so that entry stays empty.
		if(treeValue == null) return;

		treeValue.setPrefix(curPrefix);

		
		data[i][0] = treeValue;


		
		rows[i] = new GridRow(id);
		Properties prop = new Properties();
		prop.setProperty("id", id);
		// isGroup is true for every group job, even one with no working jobs, which isLeaf still
		// treats as a leaf.
		prop.setProperty("isGroup", String.valueOf(isMulti));
		rows[i].setUserData(prop);

		
				
		data[i][0] = treeValue;
		data[i][1] = new GridValue( type );
		data[i][2] = new GridValue( job.getJobStateString() );
		data[i][3] = new GridValue( objectName );
		// The User cell is always blank, and apps is never filled in this method, so the
		// Applications cell is blank as well.
		data[i][4] = new GridValue("");
		
		data[i][5] = new GridValue( host );
		data[i][6] = new GridValue( apps );
		
		long time = job.getCreatedTime();
		String min = "";
		// Minutes since creation, with up to two decimals: a job created 90,000 ms before now
		// shows "1.5". A negative creation time leaves the cell blank.
		if(time >= 0)
		{
			double diff = now - time;
			diff = diff / 1000.0 / 60.0;
			min = decFormat.format(diff);
		}
		data[i][7] = new GridValue( min );

		min = "";
		// Time From Working uses the same minutes formula on the statistics' start time; a missing
		// statistics object or a negative start time leaves the cell blank.
		ZalmeRioJobStatistics statistics = job.getStatistics();
		if(statistics != null)
		{
			time = statistics.getJobStartTime();
			if(time >= 0)
			{
				double diff = now - time;
				diff = diff / 1000.0 / 60.0;
				min = decFormat.format(diff);
			}
		}
		data[i][8] = new GridValue( min );
		data[i][9] = new GridValue("");
		
		String countStr = "";
		if(groupJob != null)
		{
			// The count comes from getJobsCount on the group, not from the size of the
			// working-jobs map that supplies the child rows.
			countStr = String.valueOf( groupJob.getJobsCount() );
		}		
		
		JobExecutionPolicy policy = job.getExecutionPolicy();
		String priority = "";
		if(policy != null)
		{
			priority = policy.getPriorityString();
		}
		data[i][10] = new GridValue(priority); //here we will show the policy info
		
		data[i][11] = new GridValue(countStr);
		// Only dump-sourced grids have index 12, and every row shows the same dump timestamp.
		if(!this.currentNode && this.dumpTime > 0)
		{
			data[i][12] = new GridValue( this.dateFormat.format( new Date(this.dumpTime)) );
		}

		
		
		if(groupJob != null && treeValue != null)
		{
			
			// Children come from the working-jobs map's values in the map's iteration order. The
			// child arrays are as wide as the top grid, so they include Dump Time when it is
			// present.
			Map map = groupJob.getWorkingJobsMap();
			Collection col = map.values();
			
			GridValue[][] childsData = new GridValue[col.size()][columns.length];
			GridRow[] childsRow = new GridRow[childsData.length];
			
			int j = 0;
			for (Iterator iterator = col.iterator(); iterator.hasNext();) 
			{
				ZalmeRioQueueJob childJob = (ZalmeRioQueueJob) iterator.next();
				// Children share the same now, so elapsed minutes at every tree level are measured
				// from one instant; j restarts at zero for each group.
				initData(childJob, childsData, childsRow, curPrefix, j, now);
				j++;
			}

			treeValue.setData(childsData);
			treeValue.setRows(childsRow);
			
		}
	}



	public String getClusterNode() {
		return clusterNode;
	}



	public void setClusterNode(String clusterNode) {
		this.clusterNode = clusterNode;
	}

	
}
