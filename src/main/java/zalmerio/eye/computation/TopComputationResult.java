/*
 * Holds one tallied result of a computation: a running total, a weight, identifying strings, a
 * start time, a link to the owning ComputationResults and a set of source ids. Results are
 * combined through mergeResults, which adds totals, keeps the higher weight and unions the
 * sources, while isSimiliar decides by name, ignoring case, whether two results describe the same
 * thing. The sources set is transient, so Java serialization does not carry it, and clone gives
 * each copy its own set.
 */
package zalmerio.eye.computation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Base class of top computations
 * 
 */
public class TopComputationResult implements Serializable, Cloneable {

	static final long serialVersionUID = -464518655624135138L;

	protected long total = 0;
	
	/**
	 * -1 means no weight has been set yet; because mergeResults keeps the larger weight, merging
	 * in any non-negative weight replaces it.
	 */
	protected short weight = -1;
	
	protected String type = null;
	
	protected String id = null;
	
	protected String name = null;
		
	protected long startTime = -1;
	
	protected ComputationResults parent = null;
	
	/**
	 * Created lazily by addSource or mergeResults and expected to hold String ids, since
	 * getSourcesStr casts each element to String.
	 */
	protected transient HashSet sources = null;
	
	
	/**
	 * Constructor
	 * 
	 */
	public TopComputationResult() {
		
	}
	
	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public short getWeight() {
		return weight;
	}
	
	public void setWeight(short weight) {
		this.weight = weight;
	}
	
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public ComputationResults getParent() {
		return parent;
	}

	
	public void setParent(ComputationResults parent) {
		this.parent = parent;
	}
	
	public HashSet getSources() {
		return sources;
	}
	
	/**
	 * Joins the source ids with the separator, using a comma when the separator is null or empty;
	 * sources {a, b} with "; " give "a; b" or "b; a", because HashSet order is unspecified. No
	 * sources at all gives "".
	 */
	public String getSourcesStr(String saparator) {
		if (sources == null ||
		    sources.size() == 0) {
			return "";
		}
		saparator = ((saparator == null) || 
				     (saparator.length() == 0)) ? ","  : saparator;
		
		StringBuffer buffer = new StringBuffer();
		Iterator iterator = sources.iterator();
		while (iterator.hasNext()) {
			String source = (String)iterator.next();
			if (buffer.length() > 0) {
				buffer.append(saparator);
			}
			buffer.append(source);
		}
		
		return buffer.toString();
	}

	
	public void setSources(HashSet sources) {
		this.sources = sources;
	}
	
	public void addSource(String sourceId) {
		if (sources == null) {
			sources = new HashSet();
		}
		sources.add(sourceId);
	}
	
	/**
	 * Default clone method, will work on top computations
	 * with no additional properties which are not string
	 * or extending top computation
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		TopComputationResult result = null;
		try {
			// super.clone copies fields shallowly, so parent stays shared and only the sources set
			// is copied; if cloning throws, the catch leaves result null.
			result = (TopComputationResult)super.clone();
			
			// Clone the sources set
			if (sources != null) {
				result.sources = (HashSet)sources.clone();
			}
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	public void preWriteSerializable() {
	}
	
	public void postReadSerializable() {
	}
	
	public boolean isSimiliar(TopComputationResult other) {
		// A null name on this side never matches; other itself must not be null.
		if ((name != null) && name.equalsIgnoreCase(other.name)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Folds topResult into this object and returns this, leaving topResult unchanged: totals 5 and
	 * 3 give 8, weights 2 and 7 give 7, and the sources become the union of both sets.
	 */
	protected TopComputationResult mergeResults(TopComputationResult topResult) {
		// Merging the results
		total += topResult.getTotal();
		if (topResult.getWeight() > getWeight()) {
			setWeight(topResult.getWeight());
		}
		
		if (topResult.getSources() != null) {
			if (sources == null) 
				sources = new HashSet();
			sources.addAll(topResult.getSources());
		}
		
		return this;
	}
	
	public long getStartTime() {
		return startTime;
	}

	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public String getId() {
		return id;
	}

	
	public void setId(String id) {
		this.id = id;
	}

	
	public String getType() {
		return type;
	}

	
	public void setType(String type) {
		this.type = type;
	}
	
	
}
