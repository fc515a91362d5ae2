/*
 * Runs one PumpingTask at a time on a background thread, repeating it after a fixed delay until
 * terminated; registering a new task stops the previous thread before starting a new one.
 */
package zalmerio.eye.data.log.external;

import org.apache.log4j.Logger;

public class PumpingScheduler {
    
    protected Logger log = Logger.getLogger(PumpingScheduler.class);
    
    protected PumpingThread pumpingThread;

    public synchronized void registerTask(PumpingTask task, long delay){
        if (task == null){
            return;
        }
        if (pumpingThread != null)
            this.terminate();
        if (pumpingThread == null)
            pumpingThread = new PumpingThread(task, delay);
        pumpingThread.start();
    }
    
    /**
     * isRunning is cleared before the interrupt so that when the interrupt breaks the sleep, the
     * swallowed InterruptedException returns to the loop test and the thread exits instead of
     * running the task again.
     */
    public synchronized void terminate(){
        if (pumpingThread == null)
            return;
        pumpingThread.setIsRunning(false);
        try {
            pumpingThread.interrupt();
        } catch (Exception e){
//          do nothing
        }
        pumpingThread = null;
    }
    
    class PumpingThread extends Thread {
        static final long TIMEOUT = 60*1000;
        boolean isRunning;
        long timeout;
        PumpingTask task;

        public PumpingThread(PumpingTask task, long timeout){
            super();
            isRunning = true;
            this.task = task;
            this.timeout = timeout;
        }
        
        /**
         * A non-positive timeout runs the task once with no wait; otherwise each pass sleeps
         * first, so the first run comes one timeout after start. Other exceptions are logged
         * without their stack trace and the loop goes on.
         */
        public void run(){
            while (isRunning) {
                try{
                    if (timeout <= 0) {
                        task.run();
                        break;
                    }
                    Thread.sleep(timeout);
                    task.run();
                }catch (InterruptedException e) { // interrupted
                } catch (Exception e){
                    log.error("Failed to pump data");
                }
            }
        }
        
        public void setIsRunning(boolean state){
            isRunning = state;
        }
        
        public void setTimeout(long timeout){
            this.timeout = timeout;
        }
    }
}
