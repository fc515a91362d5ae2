/*
 * Serves records from a linear data source in answer to LinearDataQuery requests: getLinearRecords
 * prepares the query and source, then dispatches on the query type to first, last, next, previous,
 * current, new, go-to, centered and move reads. Every read passes through getNextRecords0 or
 * getPrevRecords0, which keep two pieces of shared state: isForward, the direction of the last
 * read, and lastRef, where that read began. Together with the builder's current position these
 * bound the block last returned, so a change of direction first jumps to the opposite edge and
 * reads on from there. The LinearRecordsBuilder supplies the data source and must be set before
 * any read.
 */
package zalmerio.eye.data.linear;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MultiDataReference;
import zalmerio.eye.util.XMLUtil;

public class DefaultLinearDataBuilder extends LinearDataBuilder
{
	/**
	 * Does the record reading and, through getLinearDataSource, supplies the data source; null
	 * until setConfiguration or setLinearRecordsBuilder sets it.
	 */
	protected LinearRecordsBuilder recordsBuilder;
	
	/**
     * True for forward reading and false for backward reading.
     */
    protected boolean isForward = true;
    
    /** The start reading point if it's not the beginning of records */
    protected DataReference lastRef;
    
    public DefaultLinearDataBuilder()
    {
    }
    
    /** 
     * get any kind of data - line, bytes, etc... and build records from it.
     * Mainly used for tests if needed.
     * Inherited classes reponsible to implement it.
     */
    public RecordsResult getRecordsFromData(Object obj)
    {
    	RecordsResult result = recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = recordsBuilder.getLinearRecordBuilder();
        if(builder != null)
        {
            Record rec = builder.buildRecordFromData(obj);
            // A fresh result replaces the one made above: it holds a one-element list when a
            // record was built and no list otherwise, while without a record builder the first
            // empty result is returned.
            result = recordsBuilder.createLinearRecordsResult();
            if(rec != null)
            {
            	List<Record> list = new ArrayList<Record>();
            	list.add(rec);
            	result.setRecords(list);
            }
        }
    	return result;
    }
     
    /** 
     * get string data and build records from it.
     * Inplemented in most of original DataBuilder classes.
     * verry few classes will overrun this method like TextDataBuilder and DefaultTextDataBuilder
     */
    public RecordsResult getRecordsFromStringData(String str)
    {
    	RecordsResult result = recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = recordsBuilder.getLinearRecordBuilder();
        if(builder != null)
        {
            Record rec = builder.buildRecordFromStringData(str);
            result = recordsBuilder.createLinearRecordsResult();
            if(rec != null)
            {
            	List<Record> list = new ArrayList<Record>();
            	list.add(rec);
            	result.setRecords(list);
            }
        }
    	return result;
    }
    
    /**
     * Same single-record wrapping as above, with ref passed to the record builder along with the
     * text.
     */
    public RecordsResult getRecordsFromStringData(String str, DataReference ref)
    {
    	RecordsResult result = recordsBuilder.createLinearRecordsResult();
        LinearRecordBuilder builder = recordsBuilder.getLinearRecordBuilder();
        if(builder != null)
        {
            Record rec = builder.buildRecordFromStringData(str, ref);
            result = recordsBuilder.createLinearRecordsResult();
            if(rec != null)
            {
            	List<Record> list = new ArrayList<Record>();
            	list.add(rec);
            	result.setRecords(list);
            }
        }
    	return result;
    }    
    
    /**
     * Main method (entry-point) to read records from DataSource 
	 *
	 * @param query The query describing the reading direction and number of records
     */    
    public synchronized RecordsResult getLinearRecords(LinearDataQuery query)
    {
        // Work starts only when the query reports no operation in progress; otherwise an empty
        // result comes back at once and the query status is left untouched.
        if(!query.isNoOperation())
            return recordsBuilder.createLinearRecordsResult();
    	
    	// The query's operation status goes to 1 here and to 2 at the end, the latter only when
    	// isStarted holds.
    	query.setOperationStatus(1);    	
        RecordsResult result = null;
        
        try
        {
        	// The status is cleared and told how many records are wanted before any read updates
        	// it.
        	query.getQueryStatus().reset();
        	query.getQueryStatus().setRecordsToRead(query.getRecordsNumber());
        	
        	if(query.isDoingUpdate())
        		 getLinearDataSource().update();
        	
        	// A reference in the query drops the direction and lastRef through reset, so the
        	// chosen read starts fresh from that position.
        	DataReference ref = query.getDataReference();
        	if(ref != null)
        	{
        		reset();
        		getLinearDataSource().goToByRef(ref);
        	}
        	
            // Types 0 to 9 each call one read method below; any other type only logs an error and
            // ends with an empty result.
            switch(query.getType())
            {
                case 0 :
                {
                    result = getNextRecords(query);
                    break;
                }
                case 1 :
                {
                    result = getPrevRecords(query);
                    break;
                }
                case 2 :
                {
                    result = getCurrentRecords(query);
                    break;
                }
                case 3 :
                {
                    result = getLastRecords(query);
                    break;
                }
                case 4 :
                {
                    result = getFirstRecords(query);
                    break;
                }
                case 5 :
                {
                    result = getPrevNextRecords(query, true);
                    break;
                }
                case 6 :
                {
                    result = getNewRecords(query);
                    break;
                }
                case 7 :
                {
                    result = getGoToRecords(query);
                    break;
                }
                case 8 :
                {
                    result = getMoveForwardRecords(query);
                    break;
                }
                case 9 :
                {
                    result = getMoveBackwordsRecords(query);
                    break;
                }
                default :
                {
                	log.error("Gets records can't execute input ");
                }
            }
        }
        catch(Exception e)
        {
            log.error("Failed to get records ", e);
        }
        // Exceptions from any step were logged above; a failed or unknown read still returns an
        // empty result carrying the data source status.
        if(result == null )
            result = recordsBuilder.createLinearRecordsResult();

        if(query.isStarted())
        	query.setOperationStatus(2);
        
        result.setDsStatus(getLinearDataSource().getStatus());
        return result;
    }    
        
    /**
     * Creates the records builder named by the classKey attribute of the RecordsBuilder child
     * element through the DATA_BUILDER key, configures it from that element and installs it; when
     * no object is created only an error is logged and the previous builder stays.
     */
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        Element recordsBuilderElem = XMLUtil.getFirstElementByTagName(elem,"RecordsBuilder");
        LinearRecordsBuilder builder = (LinearRecordsBuilder)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_BUILDER",recordsBuilderElem.getAttribute("classKey"));
        if(builder != null)
        {
            builder.setConfiguration(recordsBuilderElem);
            setLinearRecordsBuilder(builder);
        }
        else
            log.error("Can't find records builder in configuration file");
    }
    
    public Element getConfiguration(Document document)
    {
        Element elem = super.getConfiguration(document);
        // The records builder's element is nested as a child, the shape setConfiguration reads
        // back.
        if(recordsBuilder != null)
            elem.appendChild(recordsBuilder.getConfiguration(document));
        return elem;
    }
    
    public void setLinearRecordsBuilder(LinearRecordsBuilder builder)
    {
    	this.recordsBuilder = builder;
    }
    
    public LinearRecordsBuilder getLinearRecordsBuilder()
    {
    	return this.recordsBuilder;
    }
    
    public DataSource getDataSource()
    {
    	return getLinearDataSource();
    }
    
    public LinearDataSource getLinearDataSource()
    {
        return recordsBuilder == null ? null : recordsBuilder.getLinearDataSource();
    }  

    /**
     * Clears direction and lastRef and the records builder's state; callers move the data source
     * themselves afterwards.
     */
    public void reset() throws Exception
    {
        isForward = true;
        lastRef = null;
        recordsBuilder.reset();
    }
    
    protected RecordsResult getNextRecords(LinearDataQuery query) throws Exception
    {
        logAction("getNextRecords", query);
        return getNextRecords0(query);
    }    

    protected RecordsResult getPrevRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getPrevRecords", query);
        return getPrevRecords0(query);
    }    

    /**
     * Goes back to where the last read began and repeats it in the same direction, giving the same
     * block again: after a forward read of records 10 to 19 it reads forward from 10 once more,
     * after a backward one it reads back from 20.
     */
    protected RecordsResult getCurrentRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getCurrentRecords", query);
        goLastRef();
        RecordsResult result = null;
        if(isForward)
            result = getNextRecords0(query);
        else
            result = getPrevRecords0(query);
        return result;
    }    

    protected RecordsResult getLastRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getLastRecords", query);
    	// reset drops lastRef, so getPrevRecords0 cannot jump away from the end position set next;
    	// getFirstRecords does the same before going to the start.
    	reset();
    	getLinearDataSource().goEnd();
        return getPrevRecords0(query);
    }

    protected RecordsResult getFirstRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getFirstRecords", query);
    	reset();
    	getLinearDataSource().goStart();
        return getNextRecords0(query);
    }    

    protected RecordsResult getNewRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getNewRecords", query);
        DataReference startRef = null;
        // After a backward read the current position is the lower edge and goLastRef moves to the
        // upper edge before the builder is asked for its limit; after a forward read the lower
        // edge is already in lastRef.
        boolean wasForward = isForward;
        if(!isForward)
        {
            startRef = getCurrentReference();
            goLastRef();
        }
        else
            startRef = getLastReference();
        
        reset();
        
        DataReference limitRef = getLimitReference();
        // The limit holds only for this one backward read from the end and is cleared right after
        // it.
        recordsBuilder.setLimitRef(limitRef);
        
    	getLinearDataSource().goEnd();
        RecordsResult result = getPrevRecords0(query);
        recordsBuilder.clearLimitRef();
        // After a backward read the source goes back to the lower edge; after a forward read only
        // lastRef is restored and the position stays where the end read left it.
        if(startRef != null)
        {
            if(!wasForward)
            {
                recordsBuilder.reset();
                getLinearDataSource().goToByRef(startRef);
            }
            else
                setLastReference(startRef);
        }
        return result;
    }
    
    protected RecordsResult getGoToRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getGoToRecords", query);
        
        // num is how many records should precede the target; -1 asks for half the page, so 20
        // records gives 10.
        int recordsNumber = query.getRecordsNumber();
        int num = query.getStartInRecord();
        if(num == -1)
            num = recordsNumber / 2;
        
        RecordsResult result = null;
        
        DataReference ref = getCurrentReference();
        LinearRecord rec = null;
        
        // A one-record copy probes forward from the current reference without touching the
        // caller's record count.
        LinearDataQuery oneQuery = (LinearDataQuery)query.clone();
        oneQuery.setRecordsNumber(1);
        
        boolean getEnd = false;
        // Up to 1000 single forward reads look for the first record that is not special type 2; an
        // empty list sets getEnd.
        for(int i=0; i<1000; i++)
        {
            result = getNextRecords0(oneQuery);
            if(result != null)
            {
                List l_next = result.getRecords();
                if(l_next.size() > 0)
                {
                    if(!((Record)l_next.get(0)).isSpecialType(2))
                    {
                        rec = (LinearRecord)l_next.get(0);
                        break;
                    }
                }
                else
                    getEnd = true;
            }
        }
        // With no usable record and no end reached, the source returns to ref, moves one record on
        // and falls back to a centered read.
        if(rec == null && !getEnd)
        {
            reset();
            getLinearDataSource().goToByRef(ref);
            getNextRecords0(oneQuery);
            query.setRecordsNumber(recordsNumber);
            return getPrevNextRecords(query, true);
        }
        
        // At the end of data, or when the found record lies past ref by the builder's measure, it
        // walks back one record at a time with ref as the limit, at most 1000 steps, until a
        // record no longer lies past ref or none remain.
        if(getEnd || (recordsBuilder.isRecordBiggerThanLimit(rec, ref)))
        {
            recordsBuilder.setLimitRef(ref);
            
            for(int i=0; i<1000; i++)
            {
                result = getPrevRecords0(oneQuery);
                if(result == null || result.getRecords().size() == 0)
                    break;
                rec = (LinearRecord)result.getRecords().get(0);
                if(!(recordsBuilder.isRecordBiggerThanLimit(rec, ref)))
                    break;
            }
            
            recordsBuilder.clearLimitRef();
        }
        
        // num records are read backward, then the rest forward: with recordsNumber 20, num 10 and
        // only 4 earlier records it reads 4 back and 16 forward.
        query.setRecordsNumber(num);
        
        RecordsResult prev_result = getPrevRecords0(query);
        // The lower edge of the assembled block; stored as lastRef at the end so later reads treat
        // the whole block as the last one returned.
        DataReference startRef = getCurrentReference();
        
        // nextQuery is the caller's query object itself, so its count is changed here and restored
        // below.
        LinearDataQuery nextQuery = query;
        nextQuery.setRecordsNumber(recordsNumber - prev_result.getRecords().size());
        // The direction change makes getNextRecords0 jump back to where the backward read began,
        // so the forward part starts at the target instead of repeating the earlier records.
        RecordsResult next_result = getNextRecords0(nextQuery);
        List l_next = next_result.getRecords();
        if(l_next.size() > 0)
        	((Record)l_next.get(0)).setSpecialType(1);
        
        prev_result.append(next_result);
        setLastReference(startRef);
        
        query.setRecordsNumber(recordsNumber);
        
        return prev_result;
    }
    
    /**
     * Disposes all resources
     */
    public void dispose()
    {
    	// Disposes the data source reached through the records builder.
    	getDataSource().dispose();
    }    
    
    /**
     * Centers a block on the next record: one record is read forward and, if found, the source
     * moves back to that record's own reference so it comes first in the forward part.
     */
    protected RecordsResult getPrevNextRecords(LinearDataQuery query, boolean setSpecial) throws Exception
    {
    	logAction("getPrevNextRecords", query);
        
        int recordsNumber = query.getRecordsNumber();
        int num = query.getStartInRecord();
        if(num == -1)
            num = recordsNumber / 2;
        
        query.setRecordsNumber(1);
        RecordsResult next_result = getNextRecords0(query);
        List l_next = next_result.getRecords();
        if(l_next.size() > 0)
        {
            reset();
            DataReference ref = ((LinearRecord)l_next.get(0)).getDataReference();
            getLinearDataSource().goToByRef(ref);
        }
        
        // The probe read is removed from the read counter so it does not count toward the block.
        query.getQueryStatus().setRecordsReaded(0);
        query.setRecordsNumber(num);
        RecordsResult prev_result = getPrevRecords0(query);
        DataReference startRef = getCurrentReference();
        
        LinearDataQuery nextQuery = query;
        nextQuery.setRecordsNumber(recordsNumber - prev_result.getRecords().size());
        // The direction change jumps back through lastRef to where the backward read began, the
        // centered record, so no record appears twice.
        next_result = getNextRecords0(nextQuery);
        
        l_next = next_result.getRecords();
        // Only getPrevNextRecords calls from dispatch and go-to fallback mark the record; the move
        // reads pass false.
        if(l_next.size() > 0 && setSpecial)
        	((Record)l_next.get(0)).setSpecialType(1);
        
        prev_result.append(next_result);
        setLastReference(startRef);
        
        query.setRecordsNumber(recordsNumber);
                
        return prev_result;
    }
    
    /**
     * Picks the edge of the previous block to center on: after a backward read it jumps to the
     * upper edge held in lastRef, otherwise it stays at the current upper edge.
     * getMoveBackwordsRecords picks the lower edge the same way, and neither marks a record.
     */
    protected RecordsResult getMoveForwardRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getMoveForwardRecords", query);
    	if(isNeedsGoingLastRef(true))
            goLastRef();
        updateLastRef();
        isForward = true; 
        return getPrevNextRecords(query, false);
    }
    
    protected RecordsResult getMoveBackwordsRecords(LinearDataQuery query) throws Exception
    {
    	logAction("getMoveBackwordsRecords", query);
    	if(isNeedsGoingLastRef(false))
            goLastRef();
        updateLastRef();
        isForward = false;
        return getPrevNextRecords(query, false);
    }
    
    /**
     * On a change of direction it first jumps to lastRef, then stores the current position as the
     * new lastRef, so lastRef marks where this read began.
     */
    protected RecordsResult getNextRecords0(LinearDataQuery query) throws Exception
    {
    	if(isNeedsGoingLastRef(true))
            goLastRef();
        updateLastRef();
        isForward = true;        
        return recordsBuilder.getNextRecords(query);
    }
    
    /**
     * A forward read of records 10 to 19 leaves lastRef at 10 and the position at 20; a following
     * backward read jumps to 10 and returns 0 to 9.
     */
    protected RecordsResult getPrevRecords0(LinearDataQuery query) throws Exception
    {
        if(isNeedsGoingLastRef(false))
            goLastRef();
        updateLastRef();
        isForward = false;        
        return recordsBuilder.getPrevRecords(query);
    }  

    public DataReference getCurrentReference() throws Exception { return recordsBuilder.getCurrentReference(); }
    public DataReference getLimitReference() throws Exception { return recordsBuilder.getLimitReference(); }
    
    /**
     * Packs the last block's bounds into a MultiDataReference: the first entry is the current
     * position after a forward read or lastRef after a backward one, the same edge in both cases,
     * and the second is the other edge when known; with no reference the result is empty.
     */
    public DataReference getDataBuilderReference() throws Exception
    {
    	MultiDataReference dr = new MultiDataReference();
    	DataReference ref1;
    	DataReference ref2 = null;
    	
    	if(isForward)
        {
            ref1 = getCurrentReference();
            ref2 = getLastReference();
        }
        else
        {
            ref2 = getCurrentReference();
            ref1 = getLastReference();
            if(ref1 == null)
            {
            	ref1 = ref2;
            	ref2 = null;
            }
        }
    	
    	if(ref1 != null)
        {
    		dr.addDataReference(ref1);
    		if(ref2 != null)
    			dr.addDataReference(ref2);
        }

        return dr;
    }
    
    /**
     * Undoes getDataBuilderReference: moves to the first entry through goTo and takes the second
     * as lastRef, leaving isForward as it is; ref must be a MultiDataReference or the cast fails.
     */
    public void goToDataBuilderReference(DataReference ref) throws Exception
    {
    	MultiDataReference dr = (MultiDataReference)ref;
    	if(dr.getDataReferenceCount() > 0)
        {
    		goTo(dr.getDataReferenceAt(0));
    		if(dr.getDataReferenceCount() > 1)
    			setLastReference(dr.getDataReferenceAt(1));
        }
    }
         
    /**
     * True only when the coming read reverses the last direction and a lastRef exists to jump to.
     */
    protected boolean isNeedsGoingLastRef(boolean isCurrForward)
    {
        if((isCurrForward != isForward) && (lastRef != null))
            return true;         
        return false;
    }    
    
    protected void updateLastRef() throws Exception
    {
        setLastReference(getCurrentReference());
    }

    public void setLastReference(DataReference ref){ lastRef = ref; }
    protected DataReference getLastReference(){ return lastRef; }
    
    /**
     * Resets only the records builder, keeping isForward and lastRef, then moves the source to
     * lastRef; without one nothing happens.
     */
    protected void goLastRef() throws Exception
    {
        if(lastRef != null)
        {
            recordsBuilder.reset();
            getLinearDataSource().goToByRef(lastRef);
        }
    }    

    public void cancel(){ recordsBuilder.cancel(); }
    
	/**
	 * null when no records builder or data source is set.
	 */
	public DataStatus getDsStatus()
	{
		DataSource ds = getLinearDataSource();
		if(ds != null)
			return ds.getStatus();
		return null;
	}
}
