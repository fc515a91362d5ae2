/*
 * Builds one scanner per data source. load groups the configured paradigms by data source id and
 * makes a ZalmeRioAtomicModelBuilder for each group from the site's browsing manager for that id.
 * Each builder is wrapped in its own scanner, and all the scanners share one publisher. Failures
 * while building are logged by load.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.Publisher;

/**
 * this instance class implements a generic update scanner
 */
public class ZalmeRioAtomicBuilderHandler extends AtomicBuilderHandler {

	public void load() {
		try{
			buildScanners();
		}
		catch (Exception e) {
			log.error("Failed to load zalmerio builder handler", e);
		}

	}

	protected void buildScanners() throws Exception{
		// collect the paradigms per source
		AtomicModelParadigm[] paradigms = confManager.getParadigms();
		HashMap scannersMap = new HashMap();
		// Every configured paradigm must be a ZalmeRioAtomicParadigm, or the cast below throws and
		// stops building.
		for(int i=0;i<paradigms.length;i++){
			// convert to update paradigm
			ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm)paradigms[i];
			// check if list already exists
			ArrayList list = (ArrayList)scannersMap.get(xap.getDataSourceId());
			if(list==null){
				list = new ArrayList();
				scannersMap.put(xap.getDataSourceId(), list);	
			}
			// add paradigm
			list.add(xap);	
		}
		
		Publisher publisher = getPublisher();
		// now build the array in the reverese way
		Collection col = scannersMap.values();
		ArrayList scannersList = new ArrayList();
		for(Iterator iter = col.iterator();iter.hasNext();){
			   ArrayList list = (ArrayList)iter.next();
			   AtomicModelBuilder[] builders = new AtomicModelBuilder[1];
			   // createBuilder reads paradigms[0], which every grouped list has. It returns null
			   // when the site has no browsing manager for the id.
			   AtomicModelBuilder builder = createBuilder((ZalmeRioAtomicParadigm[])list.toArray(new ZalmeRioAtomicParadigm[list.size()]));	
			   builders[0] = builder;
			   AtomicBuildingScanner scanner = createScanner(publisher,builders);
			   if(scanner!=null){
			   		scannersList.add(scanner);
			   }
		}

		scanners = (AtomicBuildingScanner[])scannersList.toArray(new AtomicBuildingScanner[scannersList.size()]);
		
		// initialize
		if(scanners.length>0){
			// Only the first scanner is marked, and HashMap iteration decides which source that
			// is, not the configuration order.
			scanners[0].setDoInitFirst(true);
		}
	}

	protected AtomicBuildingScanner createScanner(Publisher publisher,AtomicModelBuilder[] builders)throws Exception{
		AtomicBuildingScanner scanner = new AtomicBuildingScanner(getDataSessionRuntime());
		
		scanner.setBuilders(builders);
		scanner.setPublisher(publisher);
		return scanner;
	}
	
	protected AtomicModelBuilder createBuilder(ZalmeRioAtomicParadigm[] paradigms)throws Exception{
		LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(paradigms[0].getDataSourceId());
		ZalmeRioAtomicModelBuilder result = null;
		if(lbm!=null){
			// Proxy use is switched off by the ZalmeRioAtomicModelBuilder constructor, not here.
			lbm.setAddOrigDataToResult(true);
			result = new ZalmeRioAtomicModelBuilder(lbm,paradigms);
		}
		return result;
	}


	public static void main(String[] args) throws Exception{
		
	}
	
	
}
