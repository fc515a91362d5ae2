/*
 * Runs a pool of writer threads that all pull messages from one shared subscriber and write the
 * transaction data they carry, each with its own writer from the factory. Factory and subscriber
 * must be set before start, and start replaces any running pool. A Finished command cancels every
 * thread and disposes the subscriber. waitFoFinish polls until all threads end or five minutes
 * pass.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Subscriber;

public class MultiTransactionWriters {

 protected Subscriber subscriber;
 protected TransactionWriterFactory factory;
 protected TranWriterHandler[] handlers;
 protected int numOfThreads = 5;

  public long start = 0;
 public MultiTransactionWriters() {
   // The thread count comes from logic.brain.multiWriters, defaulting to 3 and replacing the
   // field's 5; a non-numeric value makes parseInt throw.
   numOfThreads = Integer.parseInt(Configuration.getInstance().getPropertiesManager().getProperty("logic.brain.multiWriters", "3"));
 }

 public synchronized void start() {
   if(handlers != null)
     stopThreads();
   if(factory == null || subscriber == null)
     return;
   handlers = new TranWriterHandler[numOfThreads];
   // All handlers are built before any is started, so a factory failure leaves none of this call's
   // threads running.
   for(int i = 0; i < handlers.length; i++) {
     handlers[i] = new TranWriterHandler(factory.createTransactionWriter(), subscriber);
   }
   for(int i = 0; i < handlers.length; i++) {
     handlers[i].start();
   }
   // Records when the pool last started.
   start = System.currentTimeMillis();
 }
 public synchronized void stop() {
   stopThreads();
 }
 protected synchronized void stopThreads() {
   if(handlers != null)
   for(int i = 0; i < handlers.length; i++) {
     // cancel stops the loop at its next check, and interrupt wakes a thread blocked in
     // subscriber.get, which the run loop treats as a cancel.
     handlers[i].cancel();
     handlers[i].interrupt();
   }
   handlers = null;
 }

 public synchronized void dispose() {
   stopThreads();
 }



 public Subscriber getSubscriber() {
     return subscriber;
 }

 public void setSubscriber(Subscriber subscriber) {
     this.subscriber = subscriber;
 }

 public TransactionWriterFactory getFactory() {
     return factory;
 }

 public void setFactory(TransactionWriterFactory factory) {
     this.factory = factory;
 }

 public int getNumOfThreads() {
     return numOfThreads;
 }

 public void setNumOfThreads(int numOfThreads) {
     this.numOfThreads = numOfThreads;
 }


 class TranWriterHandler extends Thread{

 protected TransactionWriter writer;
 protected Subscriber subscriber;
 protected boolean isCancel;

 protected boolean isFinished = false;

 public TranWriterHandler(TransactionWriter writer, Subscriber subscriber) {
   this.writer = writer;
   this.subscriber = subscriber;
 }

 public void run() {
  if(writer == null || subscriber == null)
    return;
  // Runs until cancelled; null messages are skipped.
  while(true && !isCancel) {
  try{
  CommunicationMessage comMsg;
    comMsg = subscriber.get();

    if(comMsg == null)
        continue;
    // type 1: transaction data
    if(comMsg.getType() == CommunicationMessage.DATA_TYPE) {
      TransactionWrapper tranWrapper = (TransactionWrapper)comMsg.getData();
      if(tranWrapper != null)
        writer.writeTransaction(tranWrapper);
    }
        // type 2: command
        if(comMsg.getType() == CommunicationMessage.COMMAND_TYPE){
            String data = (String)comMsg.getData();
            // A Finished command ends every thread in the pool, not only this one.
            if(data != null && data.equals("Finished"))
                    doFinished();
        }
 }
catch (Exception ex) {
       // Interruption ends the loop; any other exception is printed and the thread keeps reading.
       if(ex instanceof InterruptedException) {
         isCancel = true;
         continue;
       }
                ex.printStackTrace();
        }

  }
  // The writer is disposed before isFinished is set, so waitFoFinish reports finished only after
  // that release.
  if(writer != null)
    writer.dispose();
  isFinished = true;
 }

  public void cancel() {
    isCancel = true;
  }

  public boolean isFinished() {
    return isFinished;
  }
}

  public synchronized void doFinished(){
    if(handlers != null){
        for(int i = 0; i < handlers.length; i++)
          handlers[i].cancel();
        subscriber.dispose();
    }
  }

   /**
    * Polls every 100 ms over a copy of the handlers array, so a stop that clears the field does
    * not end the wait. It gives up after 300000 ms, which is five minutes, and returns early if
    * interrupted.
    */
   public void waitFoFinish() {
     try{
     TranWriterHandler[] handlers = this.handlers;
     if(handlers == null) return;
     long start = System.currentTimeMillis();
     boolean finished = false;
       while(!finished && (System.currentTimeMillis() - start < 300000)) {
         finished = true;
         for(int i = 0; i < handlers.length; i++) {
           if(!handlers[i].isFinished()) {
             finished = false;
             break;
         }
       }
     Thread.sleep(100);
     }
   }catch (InterruptedException e){
       return;
   }
}
}
