/*
 * Holds one group of log ids whose record builders share the same joined pattern text, together
 * with that builder element and an optional record mask. The builder element is kept both as a DOM
 * node and as serialized XML. Once the string is set, the getter parses that string again on each
 * call instead of returning the stored node. Cloning copies the id list, so callers can change a
 * clone's ids without altering the stored group.
 */
package zalmerio.eye;

import java.util.ArrayList;

import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;

public class PatternToLogInfo implements Cloneable
{
    protected Element linearBuilderElem = null;
    protected String linearBuilderElemString = null;
    protected ArrayList logsIds = new ArrayList();
    protected String patterns = "";
    protected RecordMask mask = null;
    public PatternToLogInfo()
    {
    }
    public Element getLinearBuilderElem()
    {
        if (this.linearBuilderElemString != null)
        {
            return XMLUtil.parseString(this.linearBuilderElemString);
        }
        else
        {
            return this.linearBuilderElem;
        }
    }
    /**
     * A null argument clears only the node field, and any earlier serialized string stays, so the
     * getter keeps returning that earlier XML.
     */
    public void setLinearBuilderElem(Element linearBuilderElem)
    {
        this.linearBuilderElem = linearBuilderElem;
        if (linearBuilderElem != null)
        {
            this.linearBuilderElemString = XMLUtil.getXml(linearBuilderElem, true);
        }
    }
    public ArrayList getLogsIds()
    {
        return logsIds;
    }
    /**
     * Returns null when the id list is null or empty; otherwise returns the id of the log that
     * first joined this group.
     */
    public String getFirstLogId()
    {
        return this.logsIds != null && this.logsIds.size() > 0
                ? (String)this.logsIds.get(0) : null;
    }
    public void setLogsIds(ArrayList logsIds)
    {
        this.logsIds = logsIds;
    }
    public String getPatterns()
    {
        return patterns;
    }
    public void setPatterns(String patterns)
    {
        this.patterns = patterns;
    }
    /**
     * super.clone shares the element, string and mask references, and only logsIds gets its own
     * list. Returns null if cloning fails, and the manager's readers drop such null clones.
     */
    public Object clone()
    {
        PatternToLogInfo result;
        try
        {
            result = (PatternToLogInfo)super.clone();
            result.logsIds = (ArrayList)this.logsIds.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
        return result;
    }
    public RecordMask getMask()
    {
        return mask;
    }
    public void setMask(RecordMask mask)
    {
        this.mask = mask;
    }
}
