/*
 * Marks a position in a multi-source record model, holding one DataReference per source name
 * together with an index, a direction flag and an optional serializable event. Setting a null
 * reference removes that source, so getRef returns null both for never-set and for cleared
 * sources.
 */
package zalmerio.eye.search.data.impl.records;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataRecordsRef extends SearchDataModelRef
{
    private static final long serialVersionUID = -7555595065002808575L;

    protected HashMap sourcesRefs = new HashMap();

    /**
     * Stays -1 until an index is set.
     */
    protected long index = -1;

    /**
     * Defaults to forward.
     */
    protected boolean forward = true;

    protected Serializable validateEvent = null;
    
    public SearchDataRecordsRef()
    {
    }

    public void setRef(String sourceName,DataReference ref)
    {
        if(ref==null)
        {
            sourcesRefs.remove(sourceName);
        }
        else
        {
            sourcesRefs.put(sourceName, ref);
        }
    }

    public DataReference getRef(String sourceName)
    {
        return (DataReference)sourcesRefs.get(sourceName);
    }

    public long getIndex()
    {
        return index;
    }

    public void setIndex(long index)
    {
        this.index = index;
    }

    public HashMap getSourcesRefs()
    {
        return sourcesRefs;
    }

    /**
     * Stores the given map itself, so later setRef calls change the caller's map.
     */
    public void setSourcesRefs(HashMap sourcesRefs)
    {
        this.sourcesRefs = sourcesRefs;
    }

    public boolean isForward()
    {
        return forward;
    }

    public void setForward(boolean forward)
    {
        this.forward = forward;
    }

    public Serializable getValidateEvent()
    {
        return validateEvent;
    }

    public void setValidateEvent(Serializable validateEvent)
    {
        this.validateEvent = validateEvent;
    }
}
