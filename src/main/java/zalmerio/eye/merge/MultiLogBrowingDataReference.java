package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MultiDataReference;

/**
 * Data references for the merge browsing manager
 * that holds the corolation information in the
 * input data sources.
 */
public class MultiLogBrowingDataReference extends MultiDataReference {

	private static final long serialVersionUID = 8784478384016348205L;
	
	/**
	 * -1 means nothing is selected. Builders check for an index of 0 or more before using it.
	 */
	protected int selectedIndex = -1;
	protected String[] ids;
	
	/**
     * The MergeBrowsing data source can be find by "IDs" instead of be "indexs"!
     * So the dataReference[] and ids[] should corrolate!
     * That means : IDs[1] map to dataReferences[1] etc.   
     */
    protected boolean dataRefsCorrolated = true;
	public MultiLogBrowingDataReference(){
		super();
		this.ids = new String[0];
	}
	public MultiLogBrowingDataReference(DataReference[] references, String[] ids,int selectedIndex){
		super(references);
		setIDs(ids);
		setSelectedIndex(selectedIndex);
	}

	protected String getInstanceKey() {
		return "MultiLogBrowsingDataRef";
	}
	
	@Override
	protected String getInstanceName() {
		return getInstanceKey();
	}
	
	/**
	 * Set the selected index. 
	 */
	public void setSelectedIndex(int index){
    	selectedIndex = index;
    }
	
	/**
	 * Get the selected index.
	 */
    public int getSelectedIndex(){
    	return selectedIndex;
    }

    public void setIDs(String[] ids){
    	this.ids = ids;
    }
    
    public String[] getIDs(){
    	return ids;
    }
    
    public int getIDsCount(){
    	return ids.length;
    }

    public String getIDAt(int index){
    	return ids[index];
    }
    
    /**
     * The array grows by one, with the new ID at the end.
     */
    public void addID(String id) {
		String[] oldIds = getIDs();
		String[] newIds = new String[oldIds.length + 1];
		System.arraycopy(oldIds, 0, newIds, 0, oldIds.length);
		newIds[oldIds.length] = id;
		setIDs(newIds);
	}

    /**
     * Written as the count followed by each ID, e.g. IDs "a" and "b" give "2", "a", "b". initIds
     * reads them back in that order.
     */
    protected String getIdsKeys() {
        StringBuffer buffer = new StringBuffer();
        int count = getIDsCount();
        addParameterToKey(buffer,String.valueOf(count));
        for (int i = 0; i < count; i++) {
            addParameterToKey(buffer,getIDAt(i));
        }
        return buffer.toString();
    }

	public void initIds(StringTokenizer tokens) {
		ArrayList list = new ArrayList();
        // At most count IDs are read. If the tokens run out first, the list ends up shorter than
        // count.
        int count = Integer.parseInt(tokens.nextToken());
        int i = 0;
        while (tokens.hasMoreTokens() && i++ < count) {
            String id = tokens.nextToken();
            list.add(id);
        }
        setIDs((String[])list.toArray(new String[list.size()]));
	}
	
    /**
     * Get all needed variables for the
     * input data reference.
     */
    protected String getLocalParameters() {
        // Field order is selected index, then the ID block, then the correlation flag.
        // initLocalParameters must read them in exactly this order.
        StringBuffer buffer = new StringBuffer(super.getLocalParameters());
        addParameterToKey(buffer,String.valueOf(getSelectedIndex()));
        addParameterToKey(buffer,getIdsKeys());
        addParameterToKey(buffer,String.valueOf(this.isDataRefsCorrolated()));
        return buffer.toString();
    }

   
    /**
     * Initialize all the parameters for the
     * input data reference. 
     */
    public void initLocalParameters(StringTokenizer tokens) {
    	super.initLocalParameters(tokens);
        setSelectedIndex(Integer.parseInt(tokens.nextToken()));
        initIds(tokens);
        String corrolatedStr = tokens.nextToken();
        // Only the token "true" sets the flag. Any other token clears it.
        setDataRefsCorrolated((corrolatedStr == null || corrolatedStr.equals("true")));
       
    }
	
	public boolean isDataRefsCorrolated() {
		return dataRefsCorrolated;
	}
	
	public void setDataRefsCorrolated(boolean dataRefsCorrolated) {
		this.dataRefsCorrolated = dataRefsCorrolated;
	}
}
