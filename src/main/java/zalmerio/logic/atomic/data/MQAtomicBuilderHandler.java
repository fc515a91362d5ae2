/*
 * Builds a single scanner that reads atomic models from an MQ source. load groups the configured
 * paradigms by data source id and creates one ZalmeRioAtomicModelBuilder per id through a browsing
 * manager. It hands the id-to-builder map to one MQAtomicModelBuilder, which becomes the scanner's
 * only builder. The MQ source, data mapping and optional lbmDir are read when load runs, so their
 * setters must be called first. Errors while building are logged by load and leave the scanners
 * unchanged, since they are assigned last.
 */
package zalmerio.logic.atomic.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

/**
 * this instance class implements an MQ atomic model builder handler 
 */
public class MQAtomicBuilderHandler extends AtomicBuilderHandler{
	
	protected MQDataSource mqDataSource;
	protected MQXMLLinearDataMapping dataMapping;
	protected File lbmDir;
	
	
	public void load() {
		try{
			buildScanners();
		}
		catch (Exception e) {
			log.error("Failed to load mq builder handler", e);
		}

	}

	protected void buildScanners() throws Exception{
		// collect the paradigms per source
		AtomicModelParadigm[] paradigms = confManager.getParadigms();
		HashMap scannersMap = new HashMap();
		// Every configured paradigm must be a ZalmeRioAtomicParadigm; any other type makes the
		// cast below throw, and load logs the failure.
		for(int i=0;i<paradigms.length;i++){
			// convert to update paradigm
			ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm)paradigms[i];
			// check if list already exists
			ArrayList list = (ArrayList)scannersMap.get(xap.getDataSourceId());
			// Each list gets at least one paradigm, which createBuilder relies on when it reads
			// paradigms[0].
			if(list==null){
				list = new ArrayList();
				scannersMap.put(xap.getDataSourceId(), list);	
			}
			// add paradigm
			list.add(xap);	
		}
		
		getPublisher();
		// now build the array in the reverese way
		Set keys = scannersMap.keySet();
		
		HashMap lbmToBuilder = new HashMap();
		
		for(Iterator iter = keys.iterator();iter.hasNext();){
			   Object k = iter.next();
			   ArrayList list = (ArrayList)scannersMap.get(k);
			   AtomicModelBuilder builder = createBuilder((ZalmeRioAtomicParadigm[])list.toArray(new ZalmeRioAtomicParadigm[list.size()]));
				// The value is null when no browsing manager is found, and MQAtomicModelBuilder
				// then skips messages mapped to that id.
				lbmToBuilder.put(k, builder);
		}
		AtomicBuildingScanner scanner = new AtomicBuildingScanner(getDataSessionRuntime());
		scanner.setPublisher(getPublisher());
		
		// a single MQ builder dispatches to the per-source builders
		AtomicModelBuilder[] builders = new AtomicModelBuilder[1];
		builders[0] = new MQAtomicModelBuilder(getMqDataSource(),getDataMapping(),lbmToBuilder);
		scanner.setBuilders(builders);		
		scanner.setDoInitFirst(true);
		// initialize
		scanners = new AtomicBuildingScanner[]{scanner};
	}

	
	protected AtomicBuildingScanner createScanner(Publisher publisher,AtomicModelBuilder[] builders)throws Exception{
			
	AtomicBuildingScanner scanner = new AtomicBuildingScanner(getDataSessionRuntime());
	
	scanner.setBuilders(builders);
	scanner.setPublisher(publisher);
	return scanner;		
	
			
	}
	
	protected AtomicModelBuilder createBuilder(ZalmeRioAtomicParadigm[] paradigms)throws Exception{
		LinearBrowsingManager lbm = null;
		// Without lbmDir the manager comes from the site by id; with it, the manager comes from a
		// file named after the id, e.g. id src1 gives lbmDir/src1.xml.
		if(lbmDir==null){
			lbm = SiteManagment.getInstance().getLogBrowserManager(paradigms[0].getDataSourceId());	
		}
		else{
			lbm = SiteManagment.getInstance().getLogBrowserFromFile(new File(lbmDir,paradigms[0].getDataSourceId()+".xml"));
		}
		ZalmeRioAtomicModelBuilder result = null;
		if(lbm!=null){
			// Proxy use is turned off here and again in the ZalmeRioAtomicModelBuilder constructor.
			lbm.setAddOrigDataToResult(true);
			lbm.setUsingProxy(false);
			result = new ZalmeRioAtomicModelBuilder(lbm,paradigms);
		}
		// Null when no browsing manager was found.
		return result;
	}
	
	
	/* getters and setters */	

		
	public MQXMLLinearDataMapping getDataMapping() {
		return dataMapping;
	}

	public void setDataMapping(MQXMLLinearDataMapping dataMapping) {
		this.dataMapping = dataMapping;
	}

	public MQDataSource getMqDataSource() {
		return mqDataSource;
	}

	public void setMqDataSource(MQDataSource mqDataSource) {
		this.mqDataSource = mqDataSource;
	}

	public File getLbmDir() {
		return lbmDir;
	}

	public void setLbmDir(File lbmDir) {
		this.lbmDir = lbmDir;
	}

	
	

}
