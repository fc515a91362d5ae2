/*
 * Management stage of the job pipeline. Jobs passed to add go into a ZalmeRioJobManagmentQueue
 * sized by jobs.levelsCount (default 3). A single worker thread runs the
 * ZalmeRioJobManagmentRunnable that this class's createNewRunnable builds. init must run before
 * start, because start uses the thread pool that init creates; the management queue also serves as
 * the output queue.
 */
package zalmerio.eye.jobs.managment;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueue;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.util.ZalmeRioJobRunnableFactory;
import zalmerio.eye.jobs.util.ZalmeRioJobThreadsUtilization;
import zalmerio.eye.jobs.util.ZalmeRioThreadsUtilzationRunnable;

public class ZalmeRioJobManagmentUnit extends ZalmeRioJobUnit implements ZalmeRioJobRunnableFactory {

        protected ZalmeRioJobManagmentQueue manageQueue = null;
        protected ZalmeRioJobsQueue inputQueue = null;
        protected ZalmeRioJobThreadsUtilization threadsUtilization = null;
        
        /**
         * Read once when the instance is constructed, before init passes it to the queue.
         */
        protected int jobsLevelCounter =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.levelsCount",3); 
        
        public void init() throws Exception {
            manageQueue = new ZalmeRioJobManagmentQueue();
            manageQueue.setJobsLevelCount(jobsLevelCounter);
            manageQueue.init();
            
            // One thread minimum and maximum; this unit acts as the factory, so the pool calls
            // createNewRunnable for each thread.
            threadsUtilization = new ZalmeRioJobThreadsUtilization("ZalmeRioJobManagment", this, 1, 1);
            threadsUtilization.init();
        }
        
        public void start() throws Exception  {
            threadsUtilization.start();    
        }
        
        public void dispose() {
            // A failing queue disposal is logged rather than thrown, so the thread pool is still
            // disposed.
            if (manageQueue != null) {
                try {
                    manageQueue.dispose();
                } catch (Exception e) {
                    log.error("Failed to dispose manageQueue", e);
                }
            }
            if (threadsUtilization != null) threadsUtilization.dispose();
        }
        
        public ZalmeRioJobManagmentQueue getManageQueue() {
            return manageQueue;
        }

        public void setManageQueue(ZalmeRioJobManagmentQueue manageQueue) {
            this.manageQueue = manageQueue;
        }
        public ZalmeRioJobsQueue getInputQueue() {
            return inputQueue;
        }
        public void setInputQueue(ZalmeRioJobsQueue inputQueue) {
            this.inputQueue = inputQueue;
        }

        public ZalmeRioJobsQueue getOuputQueue() {
            return manageQueue;
        }
        public void add(ZalmeRioQueueJob job) throws Exception {
            // Before init, or after setManageQueue(null), the job is dropped without error.
            if (manageQueue != null) manageQueue.add(job);
        }
        
        public ZalmeRioThreadsUtilzationRunnable createNewRunnable() {
            return new ZalmeRioJobManagmentRunnable(this);
        }

        /**
         * Returns a fresh empty list when there is no queue yet, so callers need not check for
         * null.
         */
        public List getManagmentJobs() {
            return manageQueue == null ? new ArrayList() : manageQueue.getManagmentJobs();
        }
        
    }
