/*
 * Fills a list model with id/name pairs for the current user's snapshots. It skips null entries
 * and adds nothing when the snapshot manager is unavailable.
 */
package zalmerio.eye.site.ui.grid.models;

import zalmerio.eye.site.ui.grid.ListTableModel;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

public class SnapshotListModel extends ListTableModel
{
	protected SnapshotManager snmgr;
	
	public SnapshotListModel()
	{
		super();
		this.snmgr = SnapshotManager.getInstance();
	}

	public void init()
	{
		initData();
	}
	
	protected void initData()
	{
		if(snmgr == null) return;
		
		Snapshot[] snapshots = snmgr.getSnapshots( userContext );
		for(int i=0; i<snapshots.length; i++)
		{
			if( snapshots[i] != null )
			{
				addValue(snapshots[i].getId(), snapshots[i].getName());
			}
		}
	}
}
