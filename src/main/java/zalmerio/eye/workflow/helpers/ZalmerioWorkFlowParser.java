/*
 * Turns XML elements into work tag objects for a context. The class is looked up through the
 * context's resources, and each new tag receives the context and its element.
 */
package zalmerio.eye.workflow.helpers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContext;
import zalmerio.eye.workflow.ZalmerioWorkTag;

public class ZalmerioWorkFlowParser
{
    public ZalmerioWorkTag parseWorkUnit(Element elem,WorkFlowContext context)
    {
        // Returns null when the context, element or resources are missing.
        if(context==null || elem==null)
            return null;
        ZalmerioWorkFlowResource resource = context.getResources();
        if(resource==null)
            return null;
        return parseWorkUnit(elem,context,resource);
    }
    
    public ZalmerioWorkTag parseWorkUnit(Element elem,WorkFlowContext context,ZalmerioWorkFlowResource resource)
    {
        ZalmerioWorkTag result = null;
        // Example: for an element named copy with classKey="move", "move" is looked up; without
        // the attribute, "copy" is.
        String className = XMLUtil.getAttribute(elem,"classKey",null);
        String classKey = className == null ? elem.getTagName() : className; 
        // Returns null for an unregistered key; parseWorkUnits then drops that element without any
        // message.
        result = resource.getZalmerioWorkTag(classKey);
        if(result!=null)
        {
            result.setContext(context);
            result.seWorkFlowConfiguration(elem);
        }
        return result;
    }
    

    public ZalmerioWorkTag[] parseWorkUnits(Element elem,WorkFlowContext context)
    {
        // These null returns give null rather than an empty array, so callers must check before
        // looping.
        if(context==null || elem==null)
            return null;
        ZalmerioWorkFlowResource resource = context.getResources();
        if(resource==null)
            return null;
        List list = XMLUtil.getChildsElements(elem);
        ArrayList result = new ArrayList();
        ZalmerioWorkTag tag = null;
        for(int i=0;i<list.size();i++)
        {
            Element e = (Element)list.get(i);
            tag = parseWorkUnit(e,context,resource);
            if(tag!=null)
                result.add(tag);
        }
        // Tags keep the order of their elements, with unparsed ones left out.
        return (ZalmerioWorkTag[])result.toArray(new ZalmerioWorkTag[result.size()]);
    }

    
    
}
