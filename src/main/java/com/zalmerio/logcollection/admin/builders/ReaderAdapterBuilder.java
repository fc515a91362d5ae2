/*
 * Extends the adapter builder with a list of packet writers and the source policy for adapters
 * that are ReaderAdapters; loading takes both from the adapter and updating writes them back after
 * the base fields. For any other adapter type both steps reduce to the base behaviour.
 */
package com.zalmerio.logcollection.admin.builders;

import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.PacketWriter;

import java.util.LinkedList;
import java.util.List;

public abstract class ReaderAdapterBuilder extends CollectionAdapterBuilder {
	
	protected List writers = new LinkedList();
	
	public ReaderAdapterBuilder() {
		super();
	}

	public ReaderAdapterBuilder(CollectionAdapter ca) {
		super(ca);
	}

	/**
	 * Fills writers with a clone() of each of the adapter's writers rather than reusing the
	 * adapter's own list.
	 */
	public void updateFromCollectionAdapter() {
		if(ca != null) {
			super.updateFromCollectionAdapter();
			//get reader adapter
			ReaderAdapter ra = getReaderAdatper();
			if(ra != null) {
				writers = new LinkedList();
				//set writers from adapter
				List raWriters = ra.getWriters();
				for(int i=0; i < raWriters.size(); i++) {
					writers.add(((PacketWriter)raWriters.get(i)).clone());
				}
				setSourcePolicy(ra.getSourcePolicy());
			}
		}
	}
	
	protected ReaderAdapter getReaderAdatper() {
		if(ca != null && (ca instanceof ReaderAdapter)) {
			return (ReaderAdapter)ca;
		}
		return null;
	}
	
	/**
	 * Runs only if the base update succeeds, since its exception propagates first; the writers
	 * list and source policy then replace the adapter's own.
	 */
	public void updateBuilder() throws LogCollectionBuilderException {
		super.updateBuilder();
		//need to update reader adapter as well
		ReaderAdapter ra = getReaderAdatper();
		if(ra != null) {
			//update writers
			ra.setWriters(writers);
			//update policy
			ra.setSourcePolicy(sourcePolicy);
		}
	}

	public List getWriters() {
		return writers;
	}

	public void setWriters(List writers) {
		this.writers = writers;
	}
	
	
	
	
}
