/*
 * A JobBuilder that keeps one child JobBuilder per scheduled operation, fills its own fields from
 * the first operation, and forwards updateFromOp and buildXpoSchedOp to the children. The built
 * child operations are gathered into a MultiScheduledOperation. The child list is null unless the
 * List constructor got a non-null list, and every method that uses it checks for null.
 */
package zalmerio.eye.scheduler.ui;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;

public class MultiJobBuilder extends JobBuilder{

	/**
	 * Stays null with the no-argument and single-operation constructors; getNumberOfBuilders then
	 * reports -1, which tells it apart from 0 for an empty list.
	 */
	protected List jobBuilders;
	
	public MultiJobBuilder() {
		super();
	}

	/**
	 * @param op is used to initialize this builder's members
	 */
	public MultiJobBuilder(XpoScheduledOperation op) {
		super(op);
	}
	
	public MultiJobBuilder(List schedOps) {
		super();
		if(schedOps != null) {
			jobBuilders =  new LinkedList();
			XpoScheduledOperation op = null;
			for(int i = 0; i < schedOps.size(); i++){
				op = (XpoScheduledOperation) schedOps.get(i);
				// Only the first operation fills this builder's own fields, and each operation,
				// the first included, gets its own plain JobBuilder.
				if (i == 0) update(op);
				JobBuilder jobBuilder = new JobBuilder(op);
				jobBuilders.add(jobBuilder);
			}
			
		}//end if there is schedulers
	}
	
	@Override
	public void updateFromOp() {
		super.updateFromOp();
		if(jobBuilders != null) {
			for( int i = 0; i < jobBuilders.size(); i++) {
			   ((JobBuilder)jobBuilders.get(i)).updateFromOp();
			}
		}
	}
	
	@Override
	public XpoScheduledOperation buildXpoSchedOp(boolean isExternal) {
		MultiScheduledOperation schedOp = new MultiScheduledOperation();
		if(jobBuilders != null) {
			for( int i = 0; i < jobBuilders.size(); i++) {
				// Children that return null are skipped, so the result is always a
				// MultiScheduledOperation, which is empty when there are no children.
				XpoScheduledOperation op = ((JobBuilder)jobBuilders.get(i)).buildXpoSchedOp(isExternal);
				if(op != null) {
					schedOp.addXpoSchedOp(op);
				}
			}
		}
		return schedOp;
	}
	
	public JobBuilder[] getAllDiscreteExecutionJobBuilders() {
		List list = new LinkedList();
		if(jobBuilders != null) {
			JobBuilder builder = null;
			for( int i = 0; i < jobBuilders.size(); i++) {
				builder = (JobBuilder)jobBuilders.get(i);
				// This method and getRepeatExecutionJobBuilders split the children by isRepeat, so
				// between them each child is returned exactly once. Example: children [repeat,
				// once, repeat] give one discrete builder and two repeat builders.
				if(!builder.isRepeat()) {
					list.add(builder);
				}
				
			}
		}
		
		return (JobBuilder[])list.toArray(new JobBuilder[list.size()]);
	}
	
	public JobBuilder[] getRepeatExecutionJobBuilders() {
		List list = new LinkedList();
		if(jobBuilders != null) {
			JobBuilder builder = null;
			for( int i = 0; i < jobBuilders.size(); i++) {
				builder = (JobBuilder)jobBuilders.get(i);
				if(builder.isRepeat()) {
					list.add(builder);
				}
				
			}
		}
		
		return (JobBuilder[])list.toArray(new JobBuilder[list.size()]);
		
	}//end method getRepeatExecutionJobBuilders
	
	public int getNumberOfBuilders(){
		if(jobBuilders != null) return jobBuilders.size();
		else return  -1;
	}
	
}//end class MultiJobBuilder
