/*
 * Small thread pool whose workers are runnables obtained from a ZalmeRioJobRunnableFactory. Each
 * worker's Thread and runnable are kept together in list, so threads can be started together and
 * later removed with their runnable disposed. start creates minThreads workers, addThreads grows
 * the pool on demand and removeThread shrinks it. Without a factory, start and addThreads do
 * nothing.
 */
package zalmerio.eye.jobs.util;

import java.util.ArrayList;

public class ZalmeRioJobThreadsUtilization {
    
    /**
     * Naming suffix shared by every thread this instance creates, so names stay unique: the first
     * thread of group ZalmeRioJobManagment is named ZalmeRioJobManagment-1.
     */
    protected long threadCounter = 1;
    
    /**
     * Pairs a thread with its runnable so that removeThread, given only the Thread, can dispose
     * the matching runnable.
     */
    static class JobThreadInfo {
        Thread t = null;
        ZalmeRioThreadsUtilzationRunnable runnable;
    }
    
    
    protected String groupName = null;
    protected ZalmeRioJobRunnableFactory factory;
    protected int minThreads = 1;
    protected int maxThreads = 1;
    
protected ArrayList list = new ArrayList();

    public ZalmeRioJobThreadsUtilization() {
        
    }
    
    public ZalmeRioJobThreadsUtilization(String groupName, ZalmeRioJobRunnableFactory factory, int minThreads, int maxThreads) {
        this.groupName = groupName;
        this.factory = factory;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
    }
    
    public void init() {
        
    }
    

    
    
    public void start() {
        if (factory == null) return;
        for (int i=0;i<getMinThreads();i++) {
            JobThreadInfo info = createTHreadInfo();
            if (info != null) list.add(info);
        }
        
        for (int i=0;i<list.size();i++) {
            JobThreadInfo info = (JobThreadInfo)list.get(i);
            if (info.t != null) info.t.start();
        }
    }
    
    public synchronized void addThreads(int amount) {
        if (factory == null) return;
        // Collected separately so that only the threads created by this call are started.
        ArrayList newThreads = new ArrayList();
        for (int i=0;i<amount;i++) {
            JobThreadInfo info = createTHreadInfo();
            if (info != null) {
                list.add(info);           
                newThreads.add(info);         
            }
        }
        
        for (int i=0;i<newThreads.size();i++) {
            JobThreadInfo info = (JobThreadInfo)newThreads.get(i);
            if (info.t != null) info.t.start();
        }
    }
    
    public synchronized  void removeThread(Thread t) {
        for (int i=0;i<list.size();i++) {
            JobThreadInfo info = (JobThreadInfo)list.get(i);
            // Matched by identity; only the first matching entry is disposed and removed, and an
            // unknown thread leaves the list unchanged.
            if (info.t == t) {
                info.runnable.dispose();
                list.remove(i);
                break;
            }
        }
    }
    
    
    public void dispose() {
        
    }
    
    protected JobThreadInfo createTHreadInfo() {
        JobThreadInfo info = new JobThreadInfo();
        
        // A null runnable from the factory yields no worker, and both callers skip the resulting
        // null.
        ZalmeRioThreadsUtilzationRunnable runnable = factory.createNewRunnable();
        if (runnable != null) {
            Thread t = new Thread(runnable, getGroupName() + "-" + (threadCounter++));
            info.runnable = runnable;
            info.t = t;
            return info;
        }
        return null;
    }
    

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    
    public ZalmeRioJobRunnableFactory getFactory() {
        return factory;
    }

    public void setFactory(ZalmeRioJobRunnableFactory factory) {
        this.factory = factory;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }
    
    
}
