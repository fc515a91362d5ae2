/*
 * Runs one collection adapter either inline or on a new thread, after building a fresh
 * AdapterCollectionRequest seeded with the chId and any earlier result's last successful run and
 * last alert time. Each run calls init, then connect, then collect on the adapter, and stops early
 * if init reports an error or connect throws. Configuration round-trips through XML as a
 * synchronic attribute plus the nested adapter element.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.LogCollectionManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * This class is the combination of a CollectionAdapter configuration and a single execution.
 *
 */
public class CollectionAdapterTask 
{
	public static final int NA = 0;
	public static final int INITIALIZED = 1;
	public static final int RUNNING = 2;
	public static final int FINISHED = 3; 
	public static final int INTERRUPTED = 4;
	
	public static final String COLLECTION_ADAPTER_TASK_TAG = "CollectionAdapterTask";
	public static final String IS_SYNCHRONIC_ATT = "synchronic";

	protected static final Logger log = Logger.getLogger(CollectionAdapterTask.class); 

	protected int status = NA;
	protected CollectionQuery query;
	protected CollectionAdapter adapter; 
	protected boolean isSynchronic = true;
	protected Thread thread;
	protected boolean cancel = false;
	protected String chId;
	
	/**
	 * Returns null on the asynchronous path because the thread has not finished; a status comes
	 * back only in synchronous mode.
	 */
	public CollectionAdapterStatus run()
	{
		CollectionAdapterStatus status = null;
		// Clears any earlier stop() so the same task can run again.
		cancel = false;
		
		AdapterCollectionRequest r = new AdapterCollectionRequest();
		r.setChId(chId); //identifies this collection task during the collection process
		
		CollectionHandlersManager chMgr = LogCollectionManager.getInstance().getCollectionHandlersMgr();
		// Stays null when no earlier result exists for this chId, which leaves the request's
		// default last-run and last-alert values in place.
		CollectionResult result = chMgr.getResult(chId);
		
		if(result != null)
		{
			r.setLastSuccessfulRun(result.getLastSuccessfulRun());
			r.setLastAlertSent(result.getLastAlertTime());
		}
		
		// Gives the anonymous thread a final reference to capture.
		final AdapterCollectionRequest request = r;
		
		if(!isSynchronic())
		{
			thread = new Thread()
			{
				@Override
				public void run()
				{
					CollectionAdapterStatus status = adapter.init(request);
						
					// An init error or a connect failure ends the thread without closing the
					// adapter; close runs only after collect.
					if(status.isError())
						return;
					
					try
					{
						adapter.connect();
					}
					catch(Exception e)
					{
						log.error("Adapter " + adapter + " failed to connect", e);
						return;
					}
					
					adapter.collect();
					adapter.close();
				}
			};
			
			thread.start();
		}
		else
		{
			status = adapter.init(request);
			if(status.isError())
				return status;
			
			try
			{
				adapter.connect();
			}
			catch(Exception e)
			{
				log.error("Adapter " + adapter + " failed to connect", e);
				// Marks the init status as an error so that isError() is true for the caller.
				status.setStatus(CollectionAdapter.INIT_STATUS);
				status.addMessage("Adapter " + adapter + " failed to connect");
				return status;
			}
			
			adapter.collect();
			// Returns the adapter's own status rather than the one from init; this branch leaves
			// closing to close().
			status = adapter.getStatus();
		}
		
		return status;
	}
	
	public void setConfiguration(Element elem)
	{
		// Defaults to synchronous when the attribute is missing.
		setSynchronic(XMLUtil.getAttribute(elem, IS_SYNCHRONIC_ATT, true));
		
		Element adapterElem = XMLUtil.getFirstElementByTagName(elem, CollectionAdapter.COLLECTION_ADAPTER_TAG);
		if(adapterElem != null)
		{
			Object a = Configurator.createInstance(adapterElem);
			// A created object that is not a CollectionAdapter is ignored, and any earlier adapter
			// is kept.
			if(a != null && a instanceof CollectionAdapter)
			{
				adapter = (CollectionAdapter)a;
				adapter.setConfiguration(adapterElem);
			}
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(COLLECTION_ADAPTER_TASK_TAG);
		
		elem.setAttribute(IS_SYNCHRONIC_ATT, String.valueOf(this.isSynchronic()));
		
		if(this.adapter != null)
		{
			Element adapterElem = adapter.getConfiguration(doc);
			if(adapterElem != null)
				elem.appendChild(adapterElem);
		}
		
		return elem;
	}

	public void stop()
	{
		// Sets the flag and asks the adapter to stop; the flag is cleared again at the next run().
		this.cancel();
		
		if(adapter != null)
			adapter.stop();
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public void cancel() {
		this.cancel = true;
	}

	public void close()
	{
		if(adapter != null)
			adapter.close();
	}
	
	public boolean isSynchronic() {
		return isSynchronic;
	}

	public void setSynchronic(boolean isSynchronic) {
		this.isSynchronic = isSynchronic;
	}

	public CollectionAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CollectionAdapter adapter) {
		this.adapter = adapter;
	}

	public String getChId() {
		return chId;
	}

	public void setChId(String chId) {
		this.chId = chId;
	}
}
