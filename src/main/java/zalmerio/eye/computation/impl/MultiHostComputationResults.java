/*
 * Combines a group of host computation results into one. Member totals are summed, member results
 * are merged by type, and member over-time results are regrouped into shared time slots. Group
 * queries recurse into nested groups and match leaf hosts by an id suffix.
 */
package zalmerio.eye.computation.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResult;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

public class MultiHostComputationResults extends HostComputationResults{

	static final long serialVersionUID=-6877953892761796113L;
	protected boolean isEmpty=false;
	/**
	 * Flattens all members' over-time entries, sorts them with resultsTimeComp, and turns each run
	 * of entries the comparator treats as equal into one aggregate. For example, member A with
	 * slots t1 and t2 and member B with t1 sort to A.t1, B.t1, A.t2, giving two aggregates: one
	 * with two members and one holding A.t2 alone.
	 */
	public void updateDateOverTime()
	{
		
		long start=System.currentTimeMillis();
		resultsOverTime.clear();
		ComputationResults[] results=this.getMembersResults();
		ArrayList<ComputationResults> list=new ArrayList<ComputationResults>();
		if(results!=null)
		{		
			for(int i=0;i<results.length;i++)
			{
				ComputationResults[] timeResults=results[i].getResultsOverTime();
			
				if(timeResults!=null)
				{		
					for(int j=0;j<timeResults.length;j++)
					{
						list.add(timeResults[j]);
					}
				}
			}
			ComputationResults[] timeResults=	list.toArray(new ComputationResults[list.size()]);
			if(timeResults.length>0)
			{
				
				// The grouping below only compares neighbouring entries, so without this sort one
				// slot could split into several aggregates.
				Arrays.sort(timeResults, resultsTimeComp);
				MultiComputationResults result=null;
				ComputationResults lastResult=null;
				for(int i=0;i<timeResults.length;i++)
				{
					// a new time slot starts a new aggregated result
					if(lastResult!=null&&resultsTimeComp.compare(lastResult, timeResults[i])!=0)
						result=null;
					if(result==null)
					{
						// The aggregate takes its type, id, steps and name from this group, and
						// its start and end times from the first entry of the slot.
						result=createEmptyResults();
						result.setType(getType());
						result.setId(this.getId());
						result.setSteps(getSteps());
						result.setName(this.getName());
						result.setStartTime(timeResults[i].getStartTime());
						result.setEndTime(timeResults[i].getEndTime());

						LogicDefData logicDef=new LogicDefData("global","maxWeight");
						result.setLogicDef("global",logicDef);
							
						this.addComutationResultsOverTime(result);
					}
					result.addMemeberResult(timeResults[i]);
					lastResult=timeResults[i];
				}
			}
		}
		// Timing is printed only when doPrint is set and at least one millisecond has elapsed.
		if(doPrint)
		if((System.currentTimeMillis()-start)>0)
		System.out.println("finished update data over time  1 for "+getId()+" in "+(System.currentTimeMillis()-start)+" , "+this);
		
		start=System.currentTimeMillis();

		ComputationResults[] overtime=this.getResultsOverTime();
		
		if(overtime!=null)
		{
			for(int i=0;i<overtime.length;i++)
			{
				overtime[i].updateData();
				
			}
		}
		if(doPrint)
		if((System.currentTimeMillis()-start)>0)
		System.out.println("finished update data over time 2 for "+getId()+" in "+(System.currentTimeMillis()-start)+" , "+this);
		
	}
	/**
	 * Sums six counters over all members and merges each member's measurement totals. Every member
	 * must be a HostComputationResults, or the cast throws ClassCastException. With no members all
	 * six totals are set to 0, but measurements keeps its old content because it is cleared only
	 * inside the branch.
	 */
	protected void updateTotal()
	{
		long total=0;
		long totalFiltered=0;
		long totalKnowledgeEvents=0;
		long totalAnalyticsEvents=0;
		long totalAnomalyEvents=0;
		long totalProblems=0;
		ComputationResults[] results=getMembersResults();
		if(results!=null&&results.length>0)
		{
			//initialize measurements
			measurements.clear();
			for(int i=0;i<results.length;i++)
			{
				HostComputationResults overTime=(HostComputationResults)results[i];
				HostMeasurementTotals[] overTimeHostMeasurementTotals=overTime.getHostMeasurementTotals();
				if(overTimeHostMeasurementTotals!=null)
					updateMeasurementTotals(overTimeHostMeasurementTotals);				
		
				total+=results[i].getTotal();
				totalFiltered+=results[i].getTotalFiltered();
				totalKnowledgeEvents+=results[i].getTotalKnowledgeEvents();
				totalAnalyticsEvents+=results[i].getTotalAnalyticsEvents();
				totalAnomalyEvents+=results[i].getTotalAnomalyEvents();
				totalProblems+=results[i].getTotalProblems();
			}
		}
		
		setTotal(total);
		setTotalFiltered(totalFiltered);
		setTotalKnowledgeEvents(totalKnowledgeEvents);
		setTotalAnalyticsEvents(totalAnalyticsEvents);
		setTotalAnomalyEvents(totalAnomalyEvents);
		setTotalProblems(totalProblems);
		
	}
	protected MultiComputationResults createEmptyResults()
	{
		return new MultiHostComputationResults();
	}
	

	/**
	 * Clears this object's results and the results inside each over-time entry; the over-time list
	 * keeps its entries. Nothing happens when results is null.
	 */
	public void clearResults()
	{
		if(results!=null)
		{
			results.clear();

			for(int i=0;i<resultsOverTime.size();i++)
			{
				ComputationResults res=(ComputationResults)resultsOverTime.get(i);
				res.clearResults();
			}
		}	
	}
	/**
	 * @param updateDataOverTime
	 * 
	 * update data - re-calculates the results of all members and merges them by type
	 */
	protected void updateDataResults(boolean updateDataOverTime)
	{
		// Member results that share a type merge into one MultiComputationResult keyed by
		// getType(), so two members that each have a "cpu" result give a single "cpu" entry.
		this.results.clear();
		ComputationResults[] results=getMembersResults();
		HashMap<String,MultiComputationResult> map=new HashMap<String,MultiComputationResult>();
		if(results!=null)
		{
			for(int i=0;i<results.length;i++)
			{
				results[i].updateData(updateDataOverTime);
				ComputationResult[] dataResult=results[i].getResults();
				if(dataResult!=null)
				{
					
					for(int j=0;j<dataResult.length;j++)
					{
						MultiComputationResult result=map.get(dataResult[j].getType());
						if(result==null)
						{
							result= new MultiComputationResult();
							result.setComputationLogicType("maxWeight"); 
							result.setType(dataResult[j].getType());
							result.setId(this.getId());
							map.put(result.getType(), result);
						}
						result.addResult(dataResult[j]);
					}
				}
			}
		}
		// Merged results are refreshed and added in HashMap order, not in member order.
		Collection<MultiComputationResult> col=map.values();
		Iterator iter=col.iterator();
		
		
		while(iter.hasNext())
		{
			ComputationResult r=(ComputationResult)iter.next();
			r.updateData();
			this.addComputationResult(r);
		}
		
	}

	/**
	 * Returns the highest weight among leaf host members whose id ends with "_" plus type,
	 * searching nested groups recursively, or -1 when none match. For type "db", the id "web1_db"
	 * matches and "web1_dbx" does not.
	 */
	public double getWeightByGroupType(String type)
	{
		double maxWeight=-1;
		ComputationResults[] members=getMembersResults();
		for(int i=0;i<members.length;i++)
		{
			ComputationResults computationResults=members[i];
			// This check must come first: a nested group is also a HostComputationResults and
			// would otherwise be matched by its id instead of being searched.
			if(computationResults instanceof MultiHostComputationResults)
			{
				double w=((MultiHostComputationResults)computationResults).getWeightByGroupType(type);
				if(w>maxWeight)
					maxWeight=w;
			}else
			if(computationResults instanceof HostComputationResults)
			{
				if(computationResults.getId()!=null&&computationResults.getId().endsWith("_"+type))
				{
					if(computationResults.getWeight()>maxWeight)
						maxWeight=computationResults.getWeight();
				}
			}
		}
		return maxWeight;
	}
	/**
	 * Uses the same traversal as getWeightByGroupType but sums the problems of matching leaf
	 * hosts, giving 0 when none match.
	 */
	public long getProblemsByGroupType(String type)
	{
		long problems=0;
		ComputationResults[] members=getMembersResults();
		for(int i=0;i<members.length;i++)
		{
			ComputationResults computationResults=members[i];
			if(computationResults instanceof MultiHostComputationResults)
			{
				problems+=((MultiHostComputationResults)computationResults).getProblemsByGroupType(type);
			}else
			if(computationResults instanceof HostComputationResults)
			{
				if(computationResults.getId().endsWith("_"+type))
				{
					problems+=computationResults.getTotalProblems();
				}
			}
		}
		return problems;
	}
	public long getTotalByGroupType(String type)
	{
		long total=0;
		ComputationResults[] members=getMembersResults();
		for(int i=0;i<members.length;i++)
		{
			ComputationResults computationResults=members[i];
			if(computationResults instanceof MultiHostComputationResults)
			{
				total+=((MultiHostComputationResults)computationResults).getTotalByGroupType(type);
			}else
			if(computationResults instanceof HostComputationResults)
			{
				if(computationResults.getId().endsWith("_"+type))
				{
					total+=computationResults.getTotal();
				}
			}
		}
		return total;
	}
	
	/**
	 * Replaces each member's over-time list with its results for this step, each refreshed by
	 * updateData, before the superclass builds this object's results for the step.
	 */
	public ComputationResults[] getResultsOverTime(long step) {

		ComputationResults[] resArr=getMembersResults();

		for(int i=0;i<resArr.length;i++)
		{
			ComputationResults[] overTimeResults=resArr[i].getResultsOverTime(step);
			resArr[i].clearOverTimeResults();
			for(int j=0;j<overTimeResults.length; j++)
			{
				//update over time results 
				overTimeResults[j].updateData();
				resArr[i].addComutationResultsOverTime(overTimeResults[j]);
			}
		}
		return super.getResultsOverTime(step);
	}
	/**
	 * Returns the flag from setEmpty, which is false by default, not whether any results are held.
	 */
	@Override
	public boolean isEmpty() {
		return isEmpty;
	}
	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
	
}
