/*
 * Carries knowledge results with a confidence level, result filters and subjects on top of the
 * generic computation results. getExtraDataAsStr packs these three into one string and
 * setExtraData unpacks it. The first subject also chooses the alternative parent id.
 */
package zalmerio.eye.computation.impl;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;

public class KnowledgeComputationResults extends ComputationResults {

	private static final long serialVersionUID = 6205273351654284993L;

	public static final String KNOWLEDGE_COMPUTATION_RESULTS_CLASS_KEY = "4";
	
	KnowledgeResultFilter[] filters;

	/**
	 * -1 marks an unset level; it is written as "-" and read back as -1.
	 */
	protected int confidenceLevel = -1;
	
	protected String[] subjects;
	
	protected String getExtraDataAsStr() {
		StringBuffer result = new StringBuffer();
		
		// The confidence field is written as "-" when it has not been set.
		String confLevel = confidenceLevel != -1 ? confidenceLevel + "#;#" : "-#;#" ;
		result.append(confLevel);
		
		if (filters != null && filters.length != 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i< filters.length; i++) {
				String filter = filters[i].getConfigurationAsStr();
				// Filters without a configuration string are dropped; if every filter is dropped,
				// the field is written empty rather than as "-".
				if (filter != null) {
					if (buffer.length() > 0) buffer.append("@;@");
					buffer.append(filter);
				}
			}
			result.append(buffer.toString() + "#;#");
		}
		else result.append("-#;#");
		
		if (subjects != null && subjects.length != 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<subjects.length; i++) {
				String subject = subjects[i];
				if (buffer.length() > 0)
					buffer.append("@;@");
				buffer.append(subject);
			}
			result.append(buffer.toString());
		}
		else
			result.append("-");
		return result.toString();
	}

	public void setExtraData(String extraData) {
		List list = new LinkedList();
		String[] subjectsArr = new String[0];
		
		if (extraData != null) {
			String[] extraDataArr = extraData.split("#;#");
			// String.split drops trailing empty fields, and with fewer than two fields the method
			// returns without touching confidence, filters or subjects.
			if (extraDataArr == null || extraDataArr.length < 2) return;

			String confLevelStr = extraDataArr[0];
			int confLevel = -1;
			if (confLevelStr != null && confLevelStr.length() > 0 && ! confLevelStr.equals("-")) {
				try {
					confLevel = Integer.parseInt(confLevelStr);
				}
				catch (Exception e) {
					// An unparseable level is logged and stored as -1.
					log.error("Failed to parse confidence level " + confLevelStr, e);
				}
			}
			setConfidenceLevel(confLevel);
			
			String[] filtersArr = extraDataArr[1].split("@;@");
			for (int i=0; i<filtersArr.length; i++) {
				// A filter field of "-" or an empty one splits into one such element, so the pass
				// is skipped and no filters are kept.
				if (filtersArr[0].length() == 0 || filtersArr[0].equals("-")) continue;
				KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filtersArr[i]);
				if (filter != null) list.add(filter);
			}
			
			// Without a third field, subjects become an empty array; a "-" field becomes a
			// one-element array holding "-", which getAltParentId treats as no subject.
			if (extraDataArr.length > 2) {
				subjectsArr = extraDataArr[2].split("@;@");
			}
		}
		
		this.setFilters((KnowledgeResultFilter[]) list.toArray(new KnowledgeResultFilter[list.size()]));
		this.setSubjects(subjectsArr);
	}

	/**
	 * Returns the first subject, or "content" when there are no subjects or the first is null,
	 * empty or "-".
	 */
	public String getAltParentId() {
		if (subjects != null && subjects.length > 0) {
			if (subjects[0] == null || subjects[0].length() == 0 || subjects[0].equals("-"))
				return "content";
			return subjects[0];
		}
		return "content";
	}

	public String getAltParentType() {
		return "Subject";
	}

	public Object clone() {
		KnowledgeComputationResults result = null;
		try {
			// Any exception from the parent clone is swallowed, and null is returned.
			result = (KnowledgeComputationResults) super.clone();
		}
		catch (Exception t) {}

		return result;
	}

	public Object deepClone() {
		KnowledgeComputationResults result = null;
		try {
			result = (KnowledgeComputationResults) super.deepClone();
		}
		catch (Exception t) {}

		return result;
	}
	
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		super.updateBasicDataFromComputationResults(crs);
		if (crs instanceof KnowledgeComputationResults) {
			// Only filters and subjects are taken here, as shared array references;
			// confidenceLevel is not touched.
			this.setFilters(((KnowledgeComputationResults) crs).getFilters());
			this.setSubjects(((KnowledgeComputationResults) crs).getSubjects());
		}
	}
	
	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		if (compResults instanceof KnowledgeComputationResults) {
			this.setFilters(((KnowledgeComputationResults) compResults).getFilters());
			this.setSubjects(((KnowledgeComputationResults) compResults).getSubjects());
		}		
	}
	
	/**
	 * A null filter, or one asking for level 0 or below, accepts everything. Otherwise the stored
	 * level must reach the threshold: level 70 against a threshold of 80 fails, as does an unset
	 * -1.
	 */
	protected boolean filterConfidenceAccepted(ComputationsResultFilter filter) {
		if (filter == null || filter.getConfidenceLevel() <= 0)
			return true;
		
		if (this.getConfidenceLevel() >= filter.getConfidenceLevel())
			return true;
		return false;
	}	

	public KnowledgeResultFilter[] getFilters() {
		return filters;
	}

	public void setFilters(KnowledgeResultFilter[] filters) {
		this.filters = filters;
	}

	public String getClassKey() {
		return KNOWLEDGE_COMPUTATION_RESULTS_CLASS_KEY;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
	
	public void postReadSerializableBasic() {
		super.postReadSerializableBasic();
	}	
	
	public TopComputationResult createTopComputationResult() {
		return createBasicTopComputationResult();
	}	
}
