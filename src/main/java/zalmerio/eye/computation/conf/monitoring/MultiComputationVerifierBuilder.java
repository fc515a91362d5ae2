/*
 * Edits a MultiComputationVerifier through the generic verifier builder by keeping its own child
 * list and a source id and type. updateFromVerifier pulls the list and the object id and type from
 * the verifier, and initVerifier pushes the list back. After updateFromVerifier, the builder holds
 * the verifier's own list object, so adding and removing children change that verifier directly.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

public class MultiComputationVerifierBuilder extends VerifierBuilder {
	
	protected List internalVerifiers = new ArrayList();
	
	protected String sourceId;
	
	protected String sourceType;
	
	/**
	 * Any later verifier that is not a MultiComputationVerifier makes getVerifier and
	 * getMultiComputationVerifier return null.
	 */
	protected void createEmptyBuilder() {
		verifier = new MultiComputationVerifier();
	}
	
	public MultiComputationVerifier getMultiComputationVerifier() {
		if (verifier instanceof MultiComputationVerifier) {
			return (MultiComputationVerifier)verifier;
		}
		
		return null;
	}

	/**
	 * The builder takes the verifier's object id and type as its source, which addInternalVerifier
	 * later stamps onto external children.
	 */
	public void updateFromVerifier() {
		super.updateFromVerifier();
		
		MultiComputationVerifier multiComputationVerifier = getMultiComputationVerifier();
		if (multiComputationVerifier != null) {
			setInternalVerifiers(multiComputationVerifier.getInternalVerifiers());
			setSourceId(multiComputationVerifier.getXplgObjectId());
			setSourceType(multiComputationVerifier.getXplgObjectType());
		}
	}
	
	protected void initVerifier() {
		super.initVerifier();
		
		MultiComputationVerifier multiComputationVerifier = getMultiComputationVerifier();
		if (multiComputationVerifier != null) {
			multiComputationVerifier.setInternalVerifiers(getInternalVerifiers());
		}
	}
	
	public Verifier getVerifier() {
		return getMultiComputationVerifier();
	}
	
	public void setMultiVerifier(MultiComputationVerifier verifier) {
		super.setVerifier(verifier);
	}
	
	/**
	 * Any verifier of another type is ignored, and the current verifier stays in place.
	 */
	public void setVerifier(Verifier verifier) {
		if (verifier instanceof MultiComputationVerifier) {
			setMultiVerifier((MultiComputationVerifier)verifier);
		}
	}
	
	public List getInternalVerifiers() {
		return internalVerifiers;
	}
	
	/**
	 * Returns the first child with a matching id, or null if none matches; the variable is reset
	 * on every miss, so a failed search cannot return the last child checked.
	 */
	public ComputationVerifier getInternalVerifier(String id) {
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (internalVerifier.getId().equals(id)) {
				break;
			}
			
			internalVerifier = null;
		}
		
		return internalVerifier;
	}
	
	public void setInternalVerifiers(List internalVerifiers) {
		this.internalVerifiers = internalVerifiers;
	}
	
	/**
	 * Only external children get the source id and type, and only when the source id is non-empty;
	 * unlike the verifier's own add method, duplicate ids are not rejected here.
	 */
	public void addInternalVerifier(ComputationVerifier internalVerifier) {
		if (internalVerifier.isExternal() && sourceId != null
				&& sourceId.length() > 0) {
			internalVerifier.setSourceId(sourceId);
			internalVerifier.setSourceType(sourceType);
		}
		
		internalVerifiers.add(internalVerifier);
	}
	
	/**
	 * Only the first child with the given id is removed, and an unknown id changes nothing.
	 */
	public void removeInternalVerifier(String id) {
		ComputationVerifier internalVerifier = null;
		for (int i=0; i<internalVerifiers.size(); i++) {
			internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
			
			if (internalVerifier.getId().equals(id)) {
				internalVerifiers.remove(i);
				break;
			}
		}
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	
}
