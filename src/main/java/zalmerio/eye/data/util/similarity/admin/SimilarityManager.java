package zalmerio.eye.data.util.similarity.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;

/**
 * Class that manages different types of similarity features (like log records similarity or strings similarity).
 * The user can compute similarity by passing to it the similarity query.
 */

public class SimilarityManager {
	
	/**
	 * The constructor reads no static field, so creating the instance before the factory map below
	 * is filled has no effect on it.
	 */
	private static SimilarityManager current=new SimilarityManager();
	
	/**
	 * Maps a similarity type key to a factory class name. A new similarity type only needs an
	 * entry here.
	 */
	protected static HashMap factories=new HashMap();
	
	// Initialize the manager by registering the different types of similarities
	static {
		factories.put("LogRecords", "zalmerio.eye.data.util.similarity.records.LogRecordsSimilarityFactory");
		factories.put("StringsSimilarity", "zalmerio.eye.data.util.similarity.strings.StringsSimilarityFactory");
	}

	// General default similarity threshold property.
	
	public static double DEFAULT_THRESHOLD=Configuration.getInstance().getPropertiesManager().
		getPropertyAsDouble("similarity.defaultThreshold", 0.8);
	
	public static SimilarityManager getInstance() {
		return current;
	}

	private SimilarityManager() {
	}
	
	/**
	 * Returns null for a type with no registered entry.
	 */
	public SimilarityFactory getSimilarityFactoryByType(String type) {
		String cls=(String)factories.get(type);
		
		if (cls==null) {
			return null;
		}
		
		return (SimilarityFactory)ClassResourceManager.createObject(cls);
	}
	
	/**
	 * Returns null when the query, its type or its factory is missing, so callers must treat null
	 * as "not computed".
	 */
	public SimilarityResult computeSimilarity(SimilarityQuery query) {
		if (query==null || query.getSimilarityType()==null)
			return null;
		
		SimilarityFactory factory=getSimilarityFactoryByType(query.getSimilarityType());
		
		if (factory==null)
			return null;
		
		SimilarityComputation computation=factory.getSimilarityComputation();		
		
		return computation.computeSimilarity(query);
	}

	/**
	 * Same lookup as computeSimilarity, but asks the computation for a collection of results.
	 */
	public SimilarityResults computeSimilarities(SimilarityQuery query) {
		if (query==null || query.getSimilarityType()==null)
			return null;
		
		SimilarityFactory factory=getSimilarityFactoryByType(query.getSimilarityType());
		
		if (factory==null)
			return null;
		
		SimilarityComputation computation=factory.getSimilarityComputation();		
		
		return computation.computeSimilarities(query);
	}
	
}
