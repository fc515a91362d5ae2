package zalmerio.eye.merge;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.logview.LogViewLegend;

/**
 * A manager for "Log Merging". Loading multiple
 * log browser managers and showing their records merged.
 */
public class MergedLogBrowserManager extends LogBrowsingManager {

    static final String EMPTY_STR = "";

    /**
     * The key or reference for this merge config on exchange objects. 
     */
    public static final String MERGE_LOG_BROWSER_TAG = "MergeLogBrowser";

    static Logger log = Logger.getLogger(MergedLogBrowserManager.class);
    // the sub browsers.
    protected LogBrowsingManager[] logsArr = null;

    static Class mergedLogBrowserManagerClass;
    /**
     * An empty constructor. Creates a new
     * "log merge browsing manager".
     */
    public MergedLogBrowserManager() {
        filtermang = new FilterManager();
    }

    /**
     * Initialize this merge browser with an input element as the
     * configuration.
     *
     * @param elem Element configuration input element.
     */
    public void setConfiguration(Element elem) {
        // The sub browser list must be loaded first, because the legend and the mask update both
        // read logsArr.
        super.setConfiguration(elem);
        updateLogBrowserList();
        updateLegend();
        updateIndexedMask();
    }
    
    /**
	 * After all browsing managers loaded in MultiDataSource,
	 * the mask should be updated by log browsers use Indexes.
	 */
	protected void updateIndexedMask() {
		// A merged column keeps index use only while every sub browser that ignores column indexes
		// also indexes the matching column. One sub browser with an unindexed column turns it off
		// in the merged mask. Without merge indexing the method stops at once.
		LogBrowsingManager[] arr = logsArr;
		if(arr != null){
			MergeIndexing mergeIndexing = null;
			RecordMask mergeMask = this.getRecordMask();
			for (int i = 0; i < arr.length; i++) {
				RecordMask mask = arr[i].getRecordMask();
				if(mask.isUseIgnoreColIndex()){
					if(mergeIndexing == null){
						LinearDataBuilder builder = getLinearDataBuilder();
						LinearDataSource ds = builder == null ? null : builder.getLinearDataSource();
						if(ds != null && ds instanceof MultiLogBrowsingDataSource){
							mergeIndexing = ((MultiLogBrowsingDataSource)ds).getMergeIndexing();
						}
					}    			
					if(mergeIndexing == null) return;
					int num = mergeIndexing.getDescriptorCount();
    				for (int j = 0; j < num; j++) {
						// Maps merged descriptor j to this sub browser's own column. A negative
						// value means that log has no such column.
						int index = mergeIndexing.getRealIndex(arr[i].getId(),j);
						if(index >= 0){
							MaskColumn col = mask.getMaskColumn(index);
							if(col != null && !col.isUseIndex()){
								MaskColumn mergeCol = mergeMask.getMaskColumn(j);
								if(mergeCol != null){
									mergeCol.setUseIndex(false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Names, IDs and colours are parallel arrays in logsArr order. logsArr must not be null here.
	 */
	public void updateLegend() {
        MergeCustomizationManager cum = (MergeCustomizationManager) getCustomizationManager(); 
        String names[] = new String[logsArr.length];
        String ids[] = new String[logsArr.length];
        String colors[] = new String[logsArr.length];
        for (int i = 0; i < logsArr.length; i++) {
            names[i] = logsArr[i].getName();
            ids[i] = logsArr[i].getId();
            colors[i] = cum.getLogColor(logsArr[i].getId());
        }
        legend = new LogViewLegend(names,ids,colors);
    }

    /**
     * Initialize the customization manager that
     * takes care of the colour & mask
     * customization data.
     */
    protected void initCustomizationManager(Element e) {
        Element elem = getElementByTag(e,"CustomizationManager");
        if (elem != null) {
            // The manager is replaced only when the element exists. createTableModel casts it to
            // MergeCustomizationManager.
            cusmang = new MergeCustomizationManager();
            cusmang.setConfiguration(elem);
        }
    }

    /**
     * Get the configuration of this merge browsing manager
     * as an XML element with all the relevant information,
     * and update the legend.
     * @param doc Document context document.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The legend is rebuilt on every configuration read, so it follows the current sub
        // browsers.
        updateLegend();
        return elem;
    }

	protected RecordsMaskTableModel createTableModel(RecordsResult records,RecordMask masker,CustomizationManager cusmang,FilterManager fManager) {
		return new MergeRecordsMaskTableModel(records, masker,(MergeCustomizationManager) cusmang, fManager);
	}

    /**
     * Set the IDs of the merged sub browsers.
     *
     * @param browsersIdArr String[] a string array of the browser ID.
     */
    public void setLogBrowsersIds(String[] browsersIdArr) {
        // A merge needs at least two logs, so a shorter or null list is ignored and the current
        // list is kept.
        if (browsersIdArr == null || browsersIdArr.length < 2) {
            return;
        }
        getMergeBrowserInfo().setLogBrowsingIds(browsersIdArr);
        refreshLogBrowserList();
    }

    /**
     * Set the log browsing managers to merge. 
     *
     * @param lbms LogBrowsingManager[] array of the log browsing managers to merge
     */
    public void setExternalLogBrowsers(LogBrowsingManager[] lbms) {
        if (lbms == null || lbms.length < 2) {
            return;
        }
        // IDs are taken in the same order as the managers so the two arrays line up by position.
        String[] browsersIdArr = new String[lbms.length];
        for(int i = 0 ; i < browsersIdArr.length ;i ++){
        	browsersIdArr[i] = lbms[i].getId();
        }
        getMergeBrowserInfo().setLogBrowsingIds(browsersIdArr);
        getMergeBrowserInfo().setLogBrowsingManagers(lbms);
        refreshLogBrowserList();
    }
    /**
     * Set the sub browsers instance to merge.
     */
    protected void updateLogBrowserList(){
    	// XX: need to re-query it?
    	LinearDataBuilder builder = getDefaultLinearDataBuilder();
    	MergeBrowsingInfo info = null;
    	if(builder != null){
    		// The default builder's data source must be a MultiLogBrowsingDataSource.
    		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource) builder.getLinearDataSource();
    		if(ds != null){
    			 info = ds.getMergeBrowsingInfo();
    			 getMergeBrowserInfo().setLogBrowsingManagers(info.getLogBrowsingManagers());
    		}
    	}
    	refreshLogBrowserList();
    }
    
    /**
     * Reload the sub browsers instance from the merge browsing info.
     */
    public void refreshLogBrowserList(){
    	logsArr = getMergeBrowserInfo().getLogBrowsingManagers();
    }
    /**
     * Get the IDs of the merged browsing managers. 
     *
     * @return string array of the browsing manager IDs.
     */
    public String[] getLogBrowsersIds() {
        String[] logids = new String[logsArr.length];
        for (int i = 0; i < logids.length; i++) {
            logids[i] = logsArr[i].getId();
        }
        return logids;
    }

    /**
     * Get the merged log browsing managers.
     *
     * @return LogBrowsingManager[] array of the log browsing managers used for merging.
     */
    public LogBrowsingManager[] getLogBrowsers() {
        return logsArr;
    }
    
    /**
     * Get the charset of the browsers.
     * If the browers have different
     * charsets, the UTF-8 charset is returned.
     *   
     * @return String the charset over the merge. 
     */
    public String getLogBrowsersCharset() {
		// Sub browsers with no charset are skipped. Example: ISO-8859-1 and ISO-8859-1 give
		// ISO-8859-1, and ISO-8859-1 with UTF-16 gives UTF-8. If no browser reports a charset, the
		// result is null.
		if (logsArr == null)
			return null;
		String charset = null;
		String current = null;
		for (int i = 0; i < logsArr.length; i++) {
			current = logsArr[i].getCharset();
			if (current != null) {
				if (charset == null) {
					charset = current;
				} else if (!charset.equals(current)) {
					charset = "UTF-8";
					break;
				}
			}
		}

		return charset;
	}

    public MergeBrowsingInfo getMergeBrowserInfo() {
        return (MergeBrowsingInfo) getDataBrowserInfo();
    }

    protected DataBrowsingInfo createDataBrowsingInfo() {
        return new MergeBrowsingInfo();
    }

	/**
	 * Indexing is on if any single sub browser uses it.
	 */
	public boolean isUseIndexing() {
		LogBrowsingManager[] lbms = getLogBrowsers();
		for (int i = 0; i < lbms.length; i++) {
			if(lbms[i].isUseIndexing()){
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isTextIndexed(){
    	return true;
    }
    
    protected void setInformationConfiguration(Element elem){
    	super.setInformationConfiguration(elem);
    	initInfoConfiguration(elem);
    }

    /**
     * The base class is disposed before the merge info.
     */
    public void dispose() {
        super.dispose();
        if (getDataBrowserInfo() != null) {
            getMergeBrowserInfo().dispose();
        }
    }

	public void setMaskData(boolean maskData) {
		// The flag is stored here and pushed to every non-null sub browser.
		this.maskData = maskData;
		LogBrowsingManager[] lbms = getLogBrowsers();
		for (int i = 0; i < lbms.length; i++) {
			if(lbms[i] != null){
				lbms[i].setMaskData(maskData);
			}
        }		
	}
	
	
}
