/*
 * Keeps an ordered list of sub-builders, each found by its case definition's type or id, plus a
 * current builder that is set separately and not checked against the list.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.List;

public class MultiLogAggCaseBuilder extends DefaultLogAggCaseBuilder {

	/**
	 * Holds DefaultLogAggCaseBuilder instances; the lookup methods cast each element to that type.
	 */
	protected ArrayList subBuilders = new ArrayList();
	protected DefaultLogAggCaseBuilder currentBuilder = null;

	public DefaultLogAggCaseBuilder[] getSubBuildersArr() {
		return (DefaultLogAggCaseBuilder[]) subBuilders.toArray(new DefaultLogAggCaseBuilder[subBuilders.size()]);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in every lookup.
	 */
	public List getSubBuilders() {
		return subBuilders;
	}

	public void setSubBuilders(ArrayList subBuilders) {
		this.subBuilders = subBuilders;
	}

	/**
	 * Keeps list order; each sub-builder must have a case definition.
	 */
	public List getSubBuildersByType(String type) {
		ArrayList list = new ArrayList();
		for (int i = 0 ; i < subBuilders.size() ; i++) {
			DefaultLogAggCaseBuilder subBuilder = (DefaultLogAggCaseBuilder) subBuilders.get(i);
			if (subBuilder.getCaseDef().getType().equals(type))
				list.add(subBuilder);
		}	
		return list;
	}

	public DefaultLogAggCaseBuilder[] getSubBuildersArrByType(String type) {
		List list = this.getSubBuildersByType(type);
		return (DefaultLogAggCaseBuilder[]) list.toArray(new DefaultLogAggCaseBuilder[list.size()]);
	}

	public DefaultLogAggCaseBuilder getFirstSubBuildersByType(String type) {
		List list = this.getSubBuildersByType(type);
		return list.size() == 0 ? null : (DefaultLogAggCaseBuilder) list.get(0);
	}
	
	/**
	 * Replaces the list instead of emptying it, so a list taken earlier from getSubBuilders keeps
	 * its old entries.
	 */
	public void clearSubBuilder() {
		this.subBuilders = new ArrayList();
	}


	public void addSubBuilder(DefaultLogAggCaseBuilder subBuilder) {
		this.subBuilders.add(subBuilder);
	}	    	
	
	/**
	 * With duplicate ids the first builder in list order is returned.
	 */
	public DefaultLogAggCaseBuilder getSubBuildersById(String id) {
		for (int i = 0 ; i< subBuilders.size() ; i++) {
			DefaultLogAggCaseBuilder subBuilder = (DefaultLogAggCaseBuilder) subBuilders.get(i);
			if (subBuilder.getCaseDef().getId().equals(id))
				return subBuilder;
		}
		return null;
	}

	public DefaultLogAggCaseBuilder getCurrentBuilder() {
		return currentBuilder;
	}

	public void setCurrentBuilder(DefaultLogAggCaseBuilder currentBuilder) {
		this.currentBuilder = currentBuilder;
	}
	
}
