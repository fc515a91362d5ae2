/*
 * Groups subject results whose output and over-time data come straight from their members. Writing
 * delegates to each member, and getSortedResultsOverTime flattens the members' over-time results
 * into one time-ordered array.
 */
package zalmerio.eye.computation.impl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Document;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;

public class SubjectComputationResults extends MultiComputationResults {
	private static final long serialVersionUID = -8894614334007383195L;

	public static final String SUBJECT_COMPUTATION_RESULTS_CLASS_KEY="5";

	/**
	 * This overload writes nothing; output goes only through the five-argument form.
	 */
	@Override
	public void write(OutputStream os, Document doc) throws Exception {
		return;
	}

	@Override
	public void write(OutputStream os, Document doc,String parentId, String parentType,boolean isOverTimeResult) throws Exception {

		// Each member writes under the given parent, always with isOverTimeResult false, whatever
		// value was passed in.
		ComputationResults[] results=this.getMembersResults();

		for(int i=0;results!=null&&i<results.length;i++)
		{
			results[i].write(os, doc,parentId, parentType, false);
		}
	}
	/**
	 * @return
	 * 
	 * return overtime results for all members, sorted by time 
	 */
	public ComputationResults[] getSortedResultsOverTime()
	{
		
		ComputationResults[] results=this.getMembersResults();
		ComputationResults[] timeResults=(ComputationResults[]) null;
		ArrayList<ComputationResults> list=new ArrayList<ComputationResults>();
		if(results!=null)
		{		
			for(int i=0;i<results.length;i++)
			{
				timeResults=results[i].getResultsOverTime();
				if(timeResults!=null)
				{		
					for(int j=0;j<timeResults.length;j++)
					{
						list.add(timeResults[j]);
					}
				}
			}
		}
		
		// Entries are not grouped per slot; an empty array, never null, is returned when members
		// have no over-time results.
		timeResults=	list.toArray(new ComputationResults[list.size()]);
		if(timeResults.length>0)
		{
			
			Arrays.sort(timeResults, resultsTimeComp);
		
		}
		return timeResults;
	}


}
