/*
 * Finds which log browsers hold at least one record inside the query's time window and matching
 * its search terms, checking each log on its own thread. generate builds one filter collection
 * from the query, splits the selected members into plain and merged logs, and starts a LogThread
 * for each, through createThread, which attaches per-log copies of the filters. Threads run in
 * batches of up to THREAD_COUNT; each batch is joined before more are started, and plain logs all
 * finish before merged logs begin, so a merged log can reuse what its component logs already
 * showed. Each LogThread adds its member to the shared ProblemLogsResult when a record comes back
 * and then disposes its manager. threadsList is shared with stop(), which cancels and interrupts
 * the threads; starting, clearing and stopping lock on the generator.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemLogsResult;

public class ProblemLogsGenerator extends ProblemViewGenerator {
	/**
	 * Largest number of log threads that run before the generator waits for them all; read once
	 * from configuration, with 10 when the property is absent.
	 */
	public static final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("diagnostics.gen.log.threadCount", 10);
	
	/**
	 * Threads of the current batch, added when started and removed once the batch is joined.
	 */
	protected ArrayList threadsList = new ArrayList();
	
	public ProblemLogsGenerator() {
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.site.problem.ProblemViewGenerator#generate(zalmerio.eye.site.UserContext, zalmerio.eye.site.problem.ProblemViewQuery, zalmerio.eye.common.JobStatus)
	 */
	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status) {
		status.setCurrentStatus("Logs processing");
		status.setStatusHandler(null);
		ProblemLogsResult result = new ProblemLogsResult();
		
        DateFilter timeFilter = query.getTimeFilter();
        FilterCollection col = null;
        DateFilter d = null;
	    // Without a time filter and without search terms col stays null and every log is queried
	    // unfiltered.
	    if(timeFilter != null) {
	    	col = new FilterCollection();
	        d = new DateFilter();
	        d.setMinDate(timeFilter.getMinDate());
	        d.setMaxDate(timeFilter.getMaxDate());
	        col.addFilter(d);
	    }
	    StringFilter strFilter = null;
	    List searchList = query.getSearchList();
	    if(searchList != null && searchList.size() > 0) {
	    	if(col == null) {
	    		col = new FilterCollection();
	    	}
	    	strFilter = new StringFilter();
	        FilterField field = null;
	        // A single term is used as it is; several terms are wrapped in parentheses and joined
	        // with |, so [error, timeout] becomes (error)|(timeout), and that field is built with
	        // its last flag set to true.
	        if(searchList.size() == 1) {
	            String str = (String)searchList.get(0);
	            field = new FilterField(str, false, false);
	        	strFilter.addField(field);
	        } else {
	        	StringBuffer buffer = new StringBuffer();
	        	for(int i=0; i<searchList.size(); i++) {
	        		String str = (String)searchList.get(i);
	        		if(i > 0) {
	        			buffer.append("|");
	        		}
	        		buffer.append("(").append(str).append(")");
	        	}
	            field = new FilterField(buffer.toString(), false, true);
	        	strFilter.addField(field);
	        }
	        
	        col.addFilter(strFilter);
	    }
	    if(col != null) {
	    	col.setTransientFilter(true);
	        col.setId("ProblemFilter");
	        col.setName("Problem Filter");
	    }

		SiteManagment mgt = SiteManagment.getInstance();

		HashSet membersSet = query.getModuleMembers();
		// An empty or missing member set means every log browser is checked.
		boolean generateAll = (membersSet == null || membersSet.size() == 0);
		
		try {
	        ModuleMember[] members = mgt.getAllLogBrowsersIds();
	        
	        ArrayList list = new ArrayList();
	        ArrayList mergeList = new ArrayList();
	        
            for(int i=0; i<members.length && !isStoped(); i++) {
                // Selected members are matched by their type, a hyphen and their id.
                if(generateAll || membersSet.contains(members[i].getType()+"-"+members[i].getId())) {
                	try {
		                // The manager is loaded here only to tell merged logs from plain ones; a
		                // member whose load throws is logged and left out of both lists.
		                LogBrowsingManager lbm = mgt.getLogBrowserManager(members[i].getId(), true, false);
		                if(lbm != null) {
			                if(lbm instanceof MergedLogBrowserManager) {
			        			mergeList.add(members[i]);
			                } else {
			                	list.add(members[i]);
			                }
		                }
                	} catch(Exception e) {
                		log.error("Failed to load log "+members[i].getId()+" , "+members[i].getName(), e);
                	}
                }
            }
            members = (ModuleMember[])list.toArray(new ModuleMember[list.size()]);
            ModuleMember[] mergeMembers = (ModuleMember[])mergeList.toArray(new ModuleMember[mergeList.size()]);
	        
            // Total size counts plain logs only, while the text shown to the user counts plain and
            // merged logs together.
            status.setPosition(0);
            status.setTotalSize(members.length);
            int count = 0;
            int total = members.length + mergeMembers.length;
            HashSet usedLogs = new HashSet();
            for(int i=0; i<members.length && !isStoped(); i++) {
            	if(i == 0) {
            		status.setCurrentStatus("Logs processing (0/"+total+")");
            	}
	            try {
	                LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(members[i].getId());
	                
	                if(lbm == null) {
	                	continue;
	                }
	                
	                // The id is recorded in usedLogs only once its thread is created, and the
	                // merged pass below reads it.
	                LogThread thread = createThread(members[i], lbm, result, col, d, strFilter);
	                if(thread == null) {
	                	continue;
	                }
	                
	                usedLogs.add(members[i].getId());
	                
	                synchronized(this) {
	                	thread.start();
	                	threadsList.add(thread);
	                }
		            // Waits half a second between starting plain-log threads, with no wait after
		            // the last one.
		            if(i < members.length-1) {
		            	Thread.sleep(500);
		            }
	            } catch(Exception e) {
	            	log.error("Failed to verify log "+members[i].getName(), e);
	            }
	            // With THREAD_COUNT at 10 and 23 plain logs, the threads are joined in batches of
	            // 10 and 10, and the loop after this one joins the last 3.
	            if(threadsList.size() == THREAD_COUNT) {
	            	for(int j=0; j<threadsList.size(); j++) {
	            		LogThread thread = (LogThread)threadsList.get(j);
	            		count++;
	            		status.setCurrentStatus("Logs processing - "+thread.member.getName()+" ("+count+"/"+total+")");
	            		if(thread.isAlive()) {
	            			thread.join();
	            		}
	            	}
	            	synchronized(this) {
	            		threadsList.clear();
	            	}
	            }
            }
        	// Joins the partial batch left over, so every plain log is done before any merged log
        	// is looked at.
        	for(int j=0; j<threadsList.size(); j++) {
        		LogThread thread = (LogThread)threadsList.get(j);
        		count++;
        		status.setCurrentStatus("Logs processing - "+thread.member.getName()+" ("+count+"/"+total+")");
        		if(thread.isAlive()) {
        			thread.join();
        		}
        	}
        	synchronized(this) {
        		threadsList.clear();
        	}

        	// Merged logs go last because the plain results and usedLogs decide whether each
        	// merged log has to be queried.
        	for(int i=0; i<mergeMembers.length && !isStoped(); i++) {
            	if(count == 0) {
            		status.setCurrentStatus("Logs processing (0/"+total+")");
            	}
	            try {
	                MergedLogBrowserManager lbm = (MergedLogBrowserManager)SiteManagment.getInstance().getLogBrowserManager(mergeMembers[i].getId());
	                if(lbm == null || lbm.getMergeBrowserInfo() == null) {
	                	continue;
	                }
	                // A merged log with no component ids is skipped without being counted or
	                // added.
	                String[] logIds = lbm.getMergeBrowserInfo().getLogBrowsingIds();
	                boolean doRun = false;
	                if(logIds == null || logIds.length == 0) {
            			continue;
	                }
	                // Example with components A and B: if either is already in the result, the
	                // merged member is added at once without a thread; if A was checked and did
	                // not match while B was never checked, a thread runs; if both were checked and
	                // neither matched, nothing happens.
	                for(int j=0; j<logIds.length; j++) {
	                	String id = logIds[j];
	                	if(result.isContainMember(id)) {
            				doRun = false;
            				result.addMemberId(mergeMembers[i]);
            				break;
	                	} else if(!usedLogs.contains(id)) {
	                		doRun = true;
	                	}
	                }
		            if(doRun) {
		            	LogThread thread = createThread(mergeMembers[i], lbm, result, col, d, strFilter);
		            	if(thread == null) {
		            		continue;
		            	}
		                
		                usedLogs.add(mergeMembers[i].getId());
		                
		                synchronized(this) {
		                	thread.start();
		                	threadsList.add(thread);
		                }
		            }
	            } catch(Exception e) {
	            	log.error("Failed to verify merge log "+mergeMembers[i].getName(), e);
	            }
	            // Same batching as for plain logs, sharing the count so the progress text keeps
	            // going up across both passes.
	            if(threadsList.size() == THREAD_COUNT) {
	            	for(int j=0; j<threadsList.size(); j++) {
	            		LogThread thread = (LogThread)threadsList.get(j);
	            		count++;
	            		status.setCurrentStatus("Logs processing - "+thread.member.getName()+" ("+count+"/"+total+")");
	            		if(thread.isAlive()) {
	            			thread.join();
	            		}
	            	}
	            	synchronized(this) {
	            		threadsList.clear();
	            	}
	            }
            }
        	for(int j=0; j<threadsList.size(); j++) {
        		LogThread thread = (LogThread)threadsList.get(j);
        		count++;
        		status.setCurrentStatus("Logs processing - "+thread.member.getName()+" ("+count+"/"+total+")");
        		if(thread.isAlive()) {
        			thread.join();
        		}
        	}
        	synchronized(this) {
        		threadsList.clear();
        	}
        	status.setCurrentStatus("Finished Logs processing");
            status.setPosition(members.length);
		} catch(Exception e) {
			// Any exception here, including an interrupt while joining, ends the scan; the result
			// filled so far is still returned.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Each log gets its own copy of the date and string filters, pointed to this log's record
	 * mask before the collection is attached.
	 */
	protected LogThread createThread(ModuleMember member, LogBrowsingManager lbm, ProblemLogsResult result, FilterCollection col, DateFilter d, StringFilter strFilter) throws Exception {
		// When col is null, no filter is attached and the thread reads the log unfiltered.
		lbm.setUsingProxy(false);
        if(col != null) {
            FilterCollection logCol = new FilterCollection();
            if(d != null) {
                // Each log gets its own copy because the column index and the indexing depend on
                // that log's record mask, which differs between logs.
                DateFilter logDate = (DateFilter)d.clone();
                logCol.addFilter(logDate);
                logDate.setColIndex(lbm.getRecordMask().getDateColumnIndex());
                logDate.setIndexing(lbm.getRecordMask());
            }
            if(strFilter != null) {
                StringFilter logStr = (StringFilter)strFilter.clone();
                logCol.addFilter(logStr);
	            logStr.setIndexing(lbm.getRecordMask());
            }
            logCol.setTransientFilter(true);
            logCol.setId("ProblemFilter");
            logCol.setName("Problem Filter");
            lbm.getFilterManager().addFilterCollection(logCol);
        }
		return new LogThread(member, lbm, result);
	}

	/**
	 * Cancels each thread's running operation and then interrupts it, under the same lock used
	 * when threads are started and the list is cleared; errors from interrupting are ignored.
	 */
	public void stop() {
		super.stop();
		synchronized(this) {
	        for(int j=0; j<threadsList.size(); j++) {
	        	LogThread thread = (LogThread)threadsList.get(j);
	        	thread.cancel();
	        	try {
		        	thread.interrupt();
	        	} catch(Exception e) {}
	        }
		}
	}
	
	/**
	 * Checks one log by asking its manager for a single entry; a match is recorded in the result
	 * that all threads share.
	 */
	public class LogThread extends Thread {
		protected LogBrowsingManager lbm = null;
		protected ProblemLogsResult result = null;
		protected ModuleMember member = null;
		protected boolean isFinished = false;
		
		public LogThread(ModuleMember member, LogBrowsingManager lbm, ProblemLogsResult result) {
			this.lbm = lbm;
			this.result = result;
			this.member = member;
			
		}
		
		public void run() {
			try {
                // At most one record is asked for, since a single record is enough to mark the
                // member as having a problem.
                RecordsMaskTableModel model = lbm.getFirstEntries(1);
                if(model != null && model.getRecords() != null && model.getRecords().size() > 0) {
                    result.addMemberId(member);
                }
			} catch(Exception e) {
        		log.error("Failed to verify log "+member.getName(), e);
			} finally {
				// Disposal and nulling lock on this thread object, as cancel() does, so cancel
				// never reaches a manager that has already been disposed.
				synchronized(this) {
	            	if(lbm != null) {
	            		lbm.dispose();
	            	}
	            	lbm = null;
				}
			}
			isFinished = true;
		}
		
		/**
		 * Does nothing once run has released the manager.
		 */
		public synchronized void cancel() {
	    	if(lbm != null) {
	    		lbm.cancelOperation();
	    	}
		}
	}
}
