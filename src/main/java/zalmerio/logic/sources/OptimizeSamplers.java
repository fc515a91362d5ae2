package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.sources.xplg.XplgGroupModelSampler;
import zalmerio.logic.sources.xplg.XplgModelSampler;

/**
 * This class is responsible for optimizing the model samplers
 * thus it's merge between sapmlers according to LBM Id. 
 * The main optimization is to read from file one time only.
 */
public class OptimizeSamplers {

	/**
	 * optimize the transactions samplers and return list containing different samplers
	 * 
	 * @param samplersList - given list containing samplers for optimize
	 */
	protected List optimizeSamplers(List samplersList){
		// A null input gives null, not an empty list.
		if (samplersList == null )
			return null;
		ModelSampler[] samplers = (ModelSampler[])samplersList.toArray(new ModelSampler[samplersList.size()]);
		HashMap smapler2Groups = new HashMap(); // key: "xplg_" + LBM id, value: XplgModelSampler
		ArrayList samplersRes = new ArrayList();
		for (int i = 0; i < samplers.length; i++) {
			// Only Xplg samplers are merged. All others keep their place in the result.
			if (samplers[i] instanceof XplgModelSampler){
				optimizeXplgSampler((XplgModelSampler)samplers[i],samplersRes,smapler2Groups);
			}else{
				samplersRes.add(samplers[i]);
			}
		}
		return samplersRes;
	}

	/**
	 * Optimize the Xplg sampler 
	 * @param xplgSampler
	 * @param samplersRes - result 
	 * @param smapler2Groups - samplers already added, by merge id
	 */
	protected void optimizeXplgSampler(XplgModelSampler xplgSampler,ArrayList samplersRes,
			HashMap smapler2Groups) {
		XplgDataSource ds = xplgSampler.getXplgDataSource();
		if (ds == null || !ds.isMergeUse()){
			// we can't merge
			samplersRes.add(xplgSampler);
			return;
		}
		// Samplers whose sources share an LBM id are combined into one, so the file is read once.
		// For example, A(lbm 7), B, C(lbm 7) gives [group(A, C), B].
		String mergeId = "xplg_"+ds.getLbmId();
		XplgModelSampler group = (XplgModelSampler)smapler2Groups.get(mergeId);
		if (group != null) {
			// The group replaces the entry at the position of the first sampler with that id, so
			// the result keeps its order.
			int index = samplersRes.indexOf(group);
			// mergeSamplers may return a new object, so both the result list and the map must be
			// updated.
			group = mergeSamplers(group,xplgSampler);
			samplersRes.set(index,group);
			smapler2Groups.put(mergeId,group);
		}else{
			smapler2Groups.put(mergeId,xplgSampler);
			samplersRes.add(xplgSampler);
		}
	}

	/**
	 * merge samplers into one group sampler
	 * 
	 * @param group
	 * @param xplgSampler
	 * @return the group sampler holding the data sources of both samplers
	 */
	protected XplgModelSampler mergeSamplers(XplgModelSampler group,
			XplgModelSampler xplgSampler) {
		XplgGroupModelSampler groupSample = null;
		// An existing group is reused. A plain sampler is first turned into a group that owns its
		// LBM and its data source.
		if (group instanceof XplgGroupModelSampler) {
			groupSample = (XplgGroupModelSampler)group;
		}else{
			groupSample = new XplgGroupModelSampler();
			XplgDataSource ds = group.getXplgDataSource();
			groupSample.setId(ds.getLbmId());
			LogBrowsingManager lbm = ds.createLogBrowsingManager();
			groupSample.setLogBrowsingManager(lbm);
			groupSample.addXplgDataSource(ds);
		}
		groupSample.addXplgDataSource(xplgSampler.getXplgDataSource());
		return groupSample;
	}
	

}
