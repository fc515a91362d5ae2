/*
 * Stores the subjects of an anomalies result on top of ComputationResults, with the same string
 * form, clone, update and top-result logic as the analytics results but without overriding
 * isEmpty. The first subject drives the alternative parent id and the id and name of the derived
 * TopComputationResult. Subject arrays are passed by reference, so the clone and update methods
 * leave two objects holding one array.
 */
package zalmerio.eye.computation.impl;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.TopComputationResult;

public class AnomaliesComputationResults extends ComputationResults {

	private static final long serialVersionUID = 918676527298823566L;

	public static final String ANOMALIES_COMPUTATION_RESULTS_CLASS_KEY = "7";
	
	protected String[] subjects;
	
	public AnomaliesComputationResults() {
		super();
	}

	/**
	 * Example: confidence level 5 and subjects {"x"} give "5#;#x"; with level -1 and a null or
	 * empty array the result is just "-".
	 */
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
	 * extraData must be non-null; the text is split on "@;@" only, so any "#;#" confidence prefix
	 * stays inside the first subject.
	 */
	public void setExtraData(String extraData) {
    	String[] subjectsArr = extraData.split("@;@");
    	setSubjects(subjectsArr);
		
	}

	/**
	 * Falls back to "analytics" when there are no subjects or the first one is null, empty or the
	 * "-" placeholder written for an empty list.
	 */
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
	 * If super.clone throws, the exception is swallowed and null comes back; otherwise the copy
	 * shares the subjects array.
	 */
	public Object clone() {
		AnomaliesComputationResults result = null;
		try {
			result = (AnomaliesComputationResults) super.clone();
			
			result.setSubjects(getSubjects());
		} catch (Exception e) {
		}
		return result;
	}

	public Object deepClone() {
		AnomaliesComputationResults result = null;
		try {
			result = (AnomaliesComputationResults) super.deepClone();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Subjects are copied only from another AnomaliesComputationResults; for other classes just
	 * the base data is updated.
	 */
	public void updateBasicDataFromComputationResults(ComputationResults compResults) {
		super.updateBasicDataFromComputationResults(compResults);		
		if (compResults instanceof AnomaliesComputationResults) {
			setSubjects(((AnomaliesComputationResults) compResults).getSubjects());
		}
		
	}

	public void updateFromComputationResults(ComputationResults compResults) {
		super.updateFromComputationResults(compResults);
		if (compResults instanceof AnomaliesComputationResults) {
			setSubjects(((AnomaliesComputationResults) compResults).getSubjects());
		}
	}

	/**
	 * The first subject, if any, is used as id and name, otherwise the result's own id and name;
	 * weight is narrowed to short.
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
		return ANOMALIES_COMPUTATION_RESULTS_CLASS_KEY;
	}
	
	public String[] getSubjects() {
		return subjects;
	}

	public void setSubjects(String[] subjects) {
		this.subjects = subjects;
	}
	
}
