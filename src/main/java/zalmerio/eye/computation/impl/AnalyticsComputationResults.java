/*
 * Stores the subjects of an analytics result on top of the ComputationResults base class. The
 * subjects are turned into an extra-data string and read back from one. They are copied across
 * clone and update calls, and the first subject serves as the id, name and alternative parent of
 * derived results. Copies always share the subjects array by reference.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;

public class AnalyticsComputationResults extends ComputationResults {

	private static final long serialVersionUID = -2652892024418292004L;

	public static final String ANALYTICS_COMPUTATION_RESULTS_CLASS_KEY = "6";
	
	protected String[] subjects;
	
	public AnalyticsComputationResults() {
		super();
	}
	
	/**
	 * Always reports non-empty, whatever the subjects array holds.
	 */
	public boolean isEmpty() {
		return false;
	}

	protected String getExtraDataAsStr() {
		StringBuffer result = new StringBuffer();
		
    	String confLevel = (confidenceLevel != -1) ? String.valueOf(confidenceLevel) + "#;#" : "";
    	result.append(confLevel);
		
    	if (subjects != null && subjects.length != 0) {
            StringBuffer buffer = new StringBuffer();
            
            for (int i=0; i < subjects.length; i++) {
                String subject = subjects[i];
                if (buffer.length() > 0) 
                    buffer.append("@;@");
                buffer.append(subject);
            }
            
            result.append(buffer.toString());
        } else
        	result.append("-");
    	
    	return result.toString();		
	}

	/**
	 * Splits on "@;@" only, so extraData must be non-null; "-" becomes the one-element array
	 * {"-"}, which getAltParentId treats as having no subject.
	 */
	public void setExtraData(String extraData) {
    	String[] subjectsArr = extraData.split("@;@");
    	setSubjects(subjectsArr);
		
	}

	public String getAltParentId() {
		if (subjects != null && subjects.length > 0) {
			if (subjects[0] == null || (subjects[0].length() == 0) || (subjects[0].equals("-")))
				return "analytics";
			return subjects[0];
		}
		return "analytics";
	}
	
	public String getAltParentType() {
		return "Subject";
	}
	
	/**
	 * The clone shares this object's subjects array; if super.clone throws, the exception is
	 * swallowed and null is returned.
	 */
	public Object clone() {
		AnalyticsComputationResults result = null;
		try {
			result = (AnalyticsComputationResults) super.clone();
			result.setSubjects(getSubjects());
		} catch (Exception e) {
		}
		return result;
	}

	public Object deepClone() {
		AnalyticsComputationResults result = null;
		try {
			result = (AnalyticsComputationResults) super.deepClone();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Runs the base update first, then takes the other object's subjects array only when it is
	 * also an AnalyticsComputationResults.
	 */
	public void updateBasicDataFromComputationResults(ComputationResults compResults) {
		super.updateBasicDataFromComputationResults(compResults);		
		if (compResults instanceof AnalyticsComputationResults) {
			setSubjects(((AnalyticsComputationResults) compResults).getSubjects());
		}
		
	}

	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		if (compResults instanceof AnalyticsComputationResults) {
			setSubjects(((AnalyticsComputationResults) compResults).getSubjects());
		}
	}

	/**
	 * A present first subject replaces both id and name; the weight is cast to short, so values
	 * outside the short range wrap; a source is added only for a non-empty source id.
	 */
	protected TopComputationResult createBasicTopComputationResult() {
		TopComputationResult result = new TopComputationResult();
		
		String subject = (this.subjects != null && this.subjects.length > 0) ? this.subjects[0] : null;
		result.setId((subject != null) ? subject : getId());
		result.setName((subject != null) ? subject : getName());
		result.setParent(this);
		result.setTotal(getTotal());
		result.setWeight((short) getWeight());
		result.setType(getType());
		result.setStartTime(getStartTime());
		if (getSourceId() != null && getSourceId().length() > 0)
			result.addSource(getSourceId());
		
		return result;
	}
	
	public String getClassKey() {
		return ANALYTICS_COMPUTATION_RESULTS_CLASS_KEY;
	}

	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
	
}
