package zalmerio.eye.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * A Multi level computation result is a computation result
 * that does not hold only raw information but hierarchical result that
 * hold computation results 2 or more levels
 * 
 *  A multi level computation result can contains computation results
 *  from same type or not
 *  
 *
 */
public class MultiComputationResult extends ComputationResult {
	
	
	static final long serialVersionUID = -7772071772014477939L;
	protected ArrayList results=new ArrayList();
	
	public MultiComputationResult()
	{
		super();
	}
	
			
	/** Add a result
	 * @param result
	 */
	public void addResult(ComputationResult result)
	{
		results.add(result);
	}
	
	
	/**
	 * Clone: clone also the result list
	 */
	public Object clone()
	{
		// The member list is copied so the clone can be cleared and refilled without touching this
		// one. The members themselves are shared.
		MultiComputationResult result=(MultiComputationResult)super.clone();
		if (result!=null) {
			result.results=(ArrayList)results.clone();
		}
		return result;
	}
	
	
	/**
	 * Get number of actual result stored
	 * @return
	 */
	public int getResultsCount()
	{
		return results.size();
	}
	
	/**
	 * Retrieve result list
	 * @return
	 */
	public ComputationResult[] getResults()
	{
		return (ComputationResult[])results.toArray(new ComputationResult[results.size()]);
	}
	
	
	/**
	 * Reset data
	 */
	public void resetData()
	{
		super.resetData();
		results.clear();
	}

	 public ComputationResult mergeResults(ComputationResult[] results) { 
		 MultiComputationResult result=(MultiComputationResult) 
		 this.clone(); 
		 // With a null array the clone is returned as is, without updateData.
		 if (results==null) return result;
		 HashMap map=new HashMap();
		 ComputationResult[] resArr=getResults();
		 for (int i=0;i<resArr.length;i++) 
			 map.put(resArr[i].getId(),resArr[i]);
		 // Only MultiComputationResult entries are merged; other entries are ignored. Members are
		 // matched by id, members with a new id are added, and if a member's merge returns null
		 // the incoming member is kept. Of two members with the same id, the later one wins.
		 for (int i=0;i<results.length;i++) 
			 { 
			 if (results[i] instanceof MultiComputationResult) 
			 { 
				 resArr=((MultiComputationResult)results[i]).getResults(); 
				 for (int j=0;j<resArr.length;j++) 
				{ 
					 ComputationResult res=
 					 (ComputationResult)map.get(resArr[j].getId()); 
					 if (res!=null) res=res.mergeResults(new ComputationResult[] {
					 resArr[j]}); 
					if (res==null) res=resArr[j]; 
					 map.put(res.getId(),res); 
					 } 
			 } 
			 } 
		 // Members are rebuilt from the map values, so their order follows the HashMap and not the
		 // original list. updateData then recomputes totals from the new set.
		 result.resetData(); 
		 result.results.addAll(map.values()); 
		 result.updateData(); 
		 return result; 
	 }



	
	/** Get configuration as XML, child are also included
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem=super.getConfiguration(doc);
		ComputationResult[] results=getResults();
		for (int  i=0;i<results.length;i++)
		{
			Element e=results[i].getConfiguration(doc);
			if (e!=null) elem.appendChild(e);
		}
		return elem;
	}
	
	
	/**
	 * Set configuration from XML
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Members are child elements with this result's own tag name, matching what
		// getConfiguration appends.
		List list=XMLUtil.getChildsElementsByTagName(elem, this.getTagName());
		for (int i=0;i<list.size();i++)
		{
			Element e=(Element)list.get(i);
			ComputationResult result=(ComputationResult)Configurator.createInstance(e);
			if (result!=null)
			{
				result.setConfiguration(e);
				this.addResult(result);
			}
		}
	}
	
	
	
	/**
	 * Pre-write serializable: make sure that all members are ready to be 
	 * serialized, for example, 'free' hidden data
	 */
	public void preWriteSerializable()
	{
		super.preWriteSerializable();
		// make sure that all members are ready to be 
		// serialized 
		ComputationResult[] members=getResults();
		if (members!=null) {
			for (int i=0;i<members.length;i++)
			members[i].preWriteSerializable();
		}
	}
	
	
	/**
	 * Post-read serializable: make sure all members are ready for
	 * use
	 */
	public void postReadSerializable()
	{
		super.postReadSerializable();
		ComputationResult[] members=getResults();
		if (members!=null) {
			for (int i=0;i<members.length;i++)
				members[i].postReadSerializable();
		}
	}
	

}
