/*
 * Converts transaction paradigms to and from DOM elements. Reading starts in
 * createTransactionParadigm. It creates the paradigm from its class-key attribute and copies the
 * scalar attributes. It then fills rules, actions, permissions, data filters and info from their
 * container sections, resolving rule and action ids through a configuration repository, or through
 * the singleton repository when none is passed. Writing starts in
 * getTransactionParadigmDescriptor, which sets the scalar attributes and appends one section per
 * helper. Each helper builds its own container with one child per entry. The section helpers are
 * protected, so a subclass can override any one of them on its own.
 */
package zalmerio.logic.brain.admin.xml.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;

/**
 * Builds "TransactionParadigm" objects from XML elements and creates
 * XML elements describing them.
 */
public class XMLTransactionParadigmBuilder
{
    /**
     * Element and attribute names are shared by the read and write paths. Renaming one of them
     * stops this class from reading XML written under the old name.
     */
    public final static String TRANSACTION_PACKING_UNIT_ELE = "TransactionPackingUnit";
    public final static String TRANSACTION_ELE = "TransactionParadigm";
    /**
     * The write path stores the paradigm's fully qualified class name under tranKey, and the read
     * path hands that value to ClassResourceManager to create the paradigm. tranBuilderKey holds
     * this builder's class name; it is written here but never read here.
     */
    public final static String TRANSACTION_CLASS_KEY = "tranKey" ;
    public final static String TRANSACTION_BUILDER_KEY = "tranBuilderKey" ;
    /**
     * The transaction, rule and action elements all use the same attribute name "id", each on its
     * own element type.
     */
    public final static String TRANSACTION_ID_ATT = "id" ;
    public final static String TRANSACTION_NAME_ATT = "name" ;
    public final static String TRANSACTION_DESCRIPTION_ATT = "description" ;
    /**
     * The atomic index only counts together with the atomic id. Both paths handle the pair only
     * when the id is present.
     */
    public final static String TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT = "appNameAtomicId" ;
    public final static String TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT = "appNameAtomicIndex" ;
    /**
     * A decimal integer. It may be absent on read, but it is always written.
     */
    public final static String TRANSACTION_SYSTEM_STATE_ATT = "systemState" ;
    /**
     * Comma-separated lists that are only read. The write path emits neither, so a written
     * paradigm that is read back gets the default status adapters.
     */
    public final static String STATUS_TYPES_ATT = "statusTypes" ;
    public final static String STATUS_ADAPTERS_TYPES_ATT = "statusAdaptersTypes" ;
    
    /**
     * Written on each rule, action, permission, filter and info element to name the owning
     * paradigm. The read helpers here take the owner from the enclosing element and never read
     * this attribute.
     */
    public final static String TRANSACTION_PARADIGM_ID_ATT = "transactionParadigmId" ;
    public final static String TRANSACTION_TYPE_ATT = "transactionType" ;
    
    
    public final static String TRANSACTION_RULES_ELE = "TransactionRules" ;
    public final static String TRANSACTION_RULE_ELE = "TransactionRule" ;
    public final static String TRANSACTION_RULE_ID_ATT = "id" ;
    
    public final static String TRANSACTION_ACTIONS_ELE = "TransactionActions" ;
    public final static String TRANSACTION_ACTION_ELE = "TransactionAction" ;
    public final static String TRANSACTION_ACTION_ID_ATT = "id" ;
    public final static String TRANSACTION_ACTION_NAME_ATT = "name" ;
    /**
     * An action is bound to a status transition. The dimension id and the from and to values
     * together form the actions-map key, joined as dim_from_to.
     */
    public final static String TRANSACTION_ACTION_STATUS_DIM_ID_ATT = "statusDimId" ;
    public final static String TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT = "statusValueFrom" ;
    public final static String TRANSACTION_ACTION_STATUS_VALUE_TO_ATT = "statusValueTo" ;
    
    public final static String TRANSACTION_PERMISSIONS_ELE = "TransactionPermissions" ;
    public final static String TRANSACTION_PERMISSION_ELE = "TransactionPermission" ;
    /**
     * The value is "edit" or "view"; addPermissions ignores any other value.
     */
    public final static String TRANSACTION_PERMISSION_TYPE_ATT = "permissionType" ;
    public final static String TRANSACTION_PERMISSION_ENTITY_NAME_ATT = "entityName" ;
    public final static String TRANSACTION_FILTERS_ELE = "TransactionFilters" ;
    public final static String TRANSACTION_FILTER_ELE = "TransactionFilter" ;
    /**
     * Written as "-1" when the filter has no routine id.
     */
    public final static String TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT = "routineParadigmId" ;
    public final static String TRANSACTION_FILTER_ID_ATT = "filterId" ;
    
    public final static String TRANSACTION_INFOS_ELE = "TransactionInfos" ;
    public final static String TRANSACTION_INFO_ELE = "TransactionInfo" ;
    public final static String TRANSACTION_INFO_KEY_ATT = "infoKey" ;
    public final static String TRANSACTION_INFO_VALUE_ATT = "infoValue" ;
    public final static String TRANSACTION_PROPERTIES_ELE = "TransactionProperties" ;
    
    private static Logger log  = Logger.getLogger(XMLTransactionParadigmBuilder.class);
    
    /**
     * Passes no repository, so every rule and action id is resolved through
     * BrainConfigurationRepository.getRepository().
     */
    public zalmerio.logic.transaction.data.TransactionParadigm createTransactionParadigm(org.w3c.dom.Element elem)
    {
        return this.createTransactionParadigm(null, elem);
    } 
    
    /**
     * Returns null and reads nothing more when ClassResourceManager yields no object for the class
     * key. Numeric attributes go through Integer.parseInt with no catch here, so a non-numeric
     * value throws NumberFormatException to the caller. The write path, by contrast, logs its
     * errors.
     */
    public zalmerio.logic.transaction.data.TransactionParadigm createTransactionParadigm(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem)
    {
        String tranKey = elem.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_CLASS_KEY);
        TransactionParadigm tran = ((TransactionParadigm)ClassResourceManager.createObject(tranKey));
        
        if (tran != null)
        {
            // DOM getAttribute returns "" for an absent attribute, so a missing id or name becomes
            // the empty string, not null.
            tran.setId(elem.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ID_ATT));
            tran.setName(elem.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_NAME_ATT));
            String desc = elem.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_DESCRIPTION_ATT);
            if(desc == null)
                desc = "";
            tran.setDescription(desc);
            
            // An empty or absent systemState leaves the paradigm's own default untouched. For
            // example, "3" sets 3.
            String systemStateStr = elem.getAttribute(TRANSACTION_SYSTEM_STATE_ATT);
            if(systemStateStr != null && systemStateStr.length()> 0)
            {
            	int systemState = Integer.parseInt(systemStateStr);
            	tran.setSystemState(systemState);
            }
            
            // A blank atomic id skips the pair, even when an index is given. An id without an
            // index stores -1 as the index.
            String atomicIdStr = elem.getAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT);
            String atomicId = null;
            if(atomicIdStr != null && atomicIdStr.length()> 0)
            {
            	atomicId = atomicIdStr;
            }
            
            String atomicIndexStr = elem.getAttribute(TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT);
            int atomicIndex = -1;
            if(atomicIndexStr != null && atomicIndexStr.length()> 0)
            {
            	atomicIndex = Integer.parseInt(atomicIndexStr);
            }
            
            if(atomicId != null)
            {
	            tran.setApplicationNameAtomicId(atomicIdStr);
	            tran.setApplicationNameAtomicDataIndex(atomicIndex);
            }
            
            // Unlike systemState, the transaction type is always set; an absent attribute gives 0.
            String transactionTypeStr = elem.getAttribute(TRANSACTION_TYPE_ATT);
            int transactionType = 0;
            if(transactionTypeStr != null && transactionTypeStr.length()> 0)
            {
            	transactionType = Integer.parseInt(transactionTypeStr);
            }
            tran.setTransactionType(transactionType);
            
            // StringTokenizer drops empty tokens but does not trim, so "A,,B" gives {A, B} and "A,
            // B" gives "A" and " B". The set removes duplicates, and the order is lost.
            String statsusTypes = elem.getAttribute( STATUS_TYPES_ATT);
            if(statsusTypes != null && statsusTypes.trim().length() > 0)
            {
            	Set types = new HashSet();
            	StringTokenizer tokens = new StringTokenizer(statsusTypes, ",");
            	while(tokens.hasMoreTokens())
            		types.add(tokens.nextToken());
            	
            	tran.setStatusTypes(types);
            }
            String statsusAdaptersTypes = elem.getAttribute( STATUS_ADAPTERS_TYPES_ATT);
            if(statsusAdaptersTypes != null && statsusAdaptersTypes.trim().length() > 0)
            {
            	// countTokens is called before any token is consumed, so the array is sized
            	// exactly. Order and duplicates are kept: "X,Y,X" gives [X, Y, X].
            	StringTokenizer tokens = new StringTokenizer(statsusAdaptersTypes, ",");
            	String[] adapters = new String[tokens.countTokens()];
            	for(int i = 0; i< adapters.length; i++)
            		adapters[i] = tokens.nextToken();
            	
            	tran.setStatusAdaptersTypes(adapters);
            } else
            	this.addStatusAdapters(tran);
            
            // Each helper finds its own container under elem. The id is already set at this point,
            // and addTransactionInfo needs it because it registers alert info under the paradigm
            // id.
            this.addRules(rep, elem, tran);
            this.addActions(rep, elem, tran);
            this.addPermissions(rep, elem, tran);
            this.addDataFilters(rep, elem, tran);
            this.addTransactionInfo(rep, elem, tran);
        }
        
        return tran;
    }

    /**
     * Any exception is logged, and the element built so far is returned: a partial element, or
     * null if the root element could not be created. Besides producing XML, this method changes
     * tran: it replaces the paradigm's info and resets its status adapter types.
     */
    public org.w3c.dom.Element getTransactionParadigmDescriptor(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm tran)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_ELE);
            
            //set builder and transaction class names
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_BUILDER_KEY, this.getClass().getName());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_CLASS_KEY, tran.getClass().getName());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ID_ATT, tran.getId());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_NAME_ATT, tran.getName());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_DESCRIPTION_ATT, tran.getDescription());
        
            // Mirrors the read rule: the index is written only together with a non-null atomic id.
            if(tran.getApplicationNameAtomicId() != null)
            {
		        elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_APPLICATION_NAME_ATOMIC_ID_ATT, tran.getApplicationNameAtomicId());
		        elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_APPLICATION_NAME_ATOMIC_INDEX_ATT, String.valueOf(tran.getApplicationNameAtomicDataIndex()));
            }
        	
            // The type and system state are always written, even at their defaults, so a read gets
            // explicit values.
            elem.setAttribute(TRANSACTION_TYPE_ATT, String.valueOf(tran.getTransactionType()));
        
            elem.setAttribute(TRANSACTION_SYSTEM_STATE_ATT, String.valueOf(tran.getSystemState()));
            
            //adding all rules
            org.w3c.dom.Element e = this.getTransactionParadigmRulesDescriptor(doc, tran);
            // A null section is skipped, which only happens when its container element could not
            // be created.
            if (e != null)
            	elem.appendChild(e);
            
            e = this.getTransactionParadigmActionsDescriptor(doc, tran);
            if(e != null)
                elem.appendChild(e);
                
            e = this.getTransactionParadigmPermissionsElement(doc, tran);
            if(e != null)
                elem.appendChild(e);
            
            e = this.getTransactionParadigmFiltersElement(doc, tran);
            if(e != null)
                elem.appendChild(e);
            
            e = this.getTransactionParadigmInfosElement(doc, tran);
            if(e != null)
                elem.appendChild(e);
            
            // These properties come from the UIPreferences singleton, not from the paradigm.
            // createTransactionParadigm does not read this section back.
            e = this.getTransactionParadigmPropertiesElement(doc, tran);
            if(e != null)
                elem.appendChild(e);
            
            // Rebuilds the paradigm's info from the TransactionInfos section just appended.
            // Afterwards the paradigm holds only the properties that were written, meaning those
            // whose value is a String.
            TransactionParadigmInfo info = this.createRoutineParadigmInfo(elem);
            if(info != null)
                tran.setTransactionInfo(info);
           
            
            // Resets the adapter types to the defaults. A read of this element produces the same
            // values, since statusAdaptersTypes is not written.
            this.addStatusAdapters(tran);
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create element from transaction " + tran.getName(), e);
        } 
        
        return elem;
    }
            
    /**
     * Writes one TransactionRule child per rule, in array order, and skips any rule whose element
     * comes back null. An empty rule array gives an empty container.
     */
    protected org.w3c.dom.Element getTransactionParadigmRulesDescriptor(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm)
    {
        TransactionRule[] rules =  paradigm.getRules().getRules();
        
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_RULES_ELE);
            for (int i = 0; i< rules.length; i++)
            {
                org.w3c.dom.Element e = this.getTransactionParadigmRuleElement(doc, paradigm, rules[i]);
                if (e != null)
                    elem.appendChild(e);
            }
            
        } catch(Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create permissions for transaction " + paradigm.getName(), e);
        }
        
        return elem;
    }
    
    /**
     * Returns null only if createElement throws. If a setAttribute call fails, the element comes
     * back with the attributes set so far. The other single-entry builders below follow the same
     * rule.
     */
    protected org.w3c.dom.Element getTransactionParadigmRuleElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm, TransactionRule rule)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_RULE_ELE);    
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_RULE_ID_ATT, rule.getId());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create element for rule " + rule.getId() + " in transaction " + paradigm.getName(), e);
        }
        
        return elem;
    }

    /**
     * Resolves each rule id through the repository and silently drops ids it does not know,
     * keeping the XML order of the rest. The paradigm always gets a new collection that replaces
     * any earlier rules; when nothing resolves, the collection holds a zero-length array.
     */
    protected void addRules(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem, TransactionParadigm paradigm)
    {
        if(rep == null)
            rep = zalmerio.logic.brain.BrainConfigurationRepository.getRepository();
            
        ArrayList list = new ArrayList();
        org.w3c.dom.Element rulesElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_RULES_ELE);
        
        // getElementsByTagName matches all descendants, not only direct children.
        org.w3c.dom.NodeList nl = rulesElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_RULE_ELE);
        for (int i = 0; i< nl.getLength(); i++)
        {
           org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);
           String ruleId = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_RULE_ID_ATT);
           TransactionRule rule = (TransactionRule)rep.getRule(ruleId);
           if (rule != null)
                list.add(rule);
        }
        
        TransactionRuleCollection col = new TransactionRuleCollection();
        TransactionRule[] rules = ((TransactionRule[])list.toArray(new TransactionRule[list.size()]));
        col.setRules(rules);
        
        paradigm.setRules(col);
    }
    
    /**
     * Writes one TransactionAction element for each non-null action under each transition key,
     * splitting the key back into its dimension, from and to parts.
     */
    protected org.w3c.dom.Element getTransactionParadigmActionsDescriptor(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm)
    {
        org.w3c.dom.Element elem = null;
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_ACTIONS_ELE);    
            
            Map map = paradigm.getActionsForEventsMap();
            
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext())
            {
               String key = (String)iter.next();
               
               // An empty key is skipped because it would split into a single part.
               if(key.length() > 0)
               {
                   // A limit of -1 keeps trailing empty parts. A key built with an empty to-value,
                   // such as "4_1_", still splits into "4", "1" and "", which matches how
                   // addActions joins the three attributes.
                   String[] parts = key.split("_", -1);
                   String statusId = parts[0];
                   String statusFrom = parts[1];
                   String statusTo = parts[2];
                   
                   // A key with two actions writes two elements carrying the same status triple,
                   // and addActions groups them back under one key.
                   AlertAction[] actions = paradigm.getActions(key);
                   for (int i = 0; i< actions.length; i++)
                   {
                       if(actions[i] != null)
                       {
	                       org.w3c.dom.Element e = this.getTransactionParadigmActionDescriptor(doc, paradigm.getId(),actions[i].getId(), statusId, statusFrom, statusTo);
	                       if(e != null)
	                           elem.appendChild(e);
                       }
                   }
               }
            }
            
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to created actions element for transaction " + paradigm.getName(), e);
        }
        
        return elem;
    }
    
    protected org.w3c.dom.Element getTransactionParadigmActionDescriptor(org.w3c.dom.Document doc, String paradigmId, String actionId, String statusId, String statusFrom, String statusTo)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_ELE);    
            
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_ID_ATT, actionId);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PARADIGM_ID_ATT, paradigmId);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_DIM_ID_ATT, statusId);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT, statusFrom);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_VALUE_TO_ATT, statusTo);
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create element for action " + actionId +  " in transaction " + paradigmId, e);
        }
        
        return elem;
    }
    
    /**
     * Groups the resolved actions by transition key, in XML order. Unknown action ids are dropped,
     * and a repeated id stays a repeated entry. Absent attributes read as "": dimension 5, no
     * from-value and to-value 2 give the key "5__2".
     */
    protected void addActions(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem, TransactionParadigm paradigm)
    {
        if(rep == null)
            rep = zalmerio.logic.brain.BrainConfigurationRepository.getRepository();
            
        HashMap map = new HashMap();
        org.w3c.dom.Element actionsElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_ACTIONS_ELE);
        
        org.w3c.dom.NodeList nl = actionsElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_ELE);
        for (int i = 0; i< nl.getLength(); i++)
        {
           org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);
           String actionId= el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_ID_ATT);
           AlertAction action = rep.getAlertAction(actionId);
           if (action != null)
           {
                String eventType = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_DIM_ID_ATT);
                String statusFrom = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_VALUE_FROM_ATT);
                String statusTo = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_ACTION_STATUS_VALUE_TO_ATT);
                
                String key = eventType + "_" + statusFrom + "_" + statusTo;
                ArrayList list = (ArrayList)map.get(key);
                if(list == null)
                {
                    list = new ArrayList();
                    map.put(key, list);
                }
               list.add(action);
           }
            
        }
        
        // A second pass turns each list into an AlertAction array, the value type this builder
        // stores in the paradigm's map.
        HashMap resultMap = new HashMap();
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext())
        {
           String key = (String)iter.next();
           ArrayList list = (ArrayList)map.get(key);
           AlertAction[] actions = (AlertAction[])list.toArray(new AlertAction[list.size()]);
           resultMap.put(key,actions);
        }
        
        // Always replaces the paradigm's map; the map is empty when no action resolves.
        paradigm.setActionsForEventsMap(resultMap);
    }

    /**
     * With no permissions set, the container is empty. Edit members are written before view
     * members, and a name in both sets is written twice, once per type.
     */
    protected org.w3c.dom.Element getTransactionParadigmPermissionsElement(org.w3c.dom.Document doc, TransactionParadigm paradigm)
    {
        ModuleMemberPermissions permissions = paradigm.getTransactionPermissions();
        
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSIONS_ELE);
            if(permissions != null)
            {
				if(permissions.getEditMembers() != null)
				{
				    Iterator iter = permissions.getEditMembers().iterator();
				    while (iter.hasNext())
				    {
				        String name = (String)iter.next();
				        org.w3c.dom.Element e= this.getTransactionParadigmPermissionElement(doc, paradigm, "edit", name);
				        if(e != null)
				            elem.appendChild(e);
				    }
				}
				
				if(permissions.getViewMembers() != null)
				{
				    Iterator iter = permissions.getViewMembers().iterator();
				    while (iter.hasNext())
				    {
				        String name = (String)iter.next();
				        org.w3c.dom.Element e= this.getTransactionParadigmPermissionElement(doc, paradigm, "view", name);
				        if(e != null)
				            elem.appendChild(e);
				    }
				}
            }
        } catch(Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create permissions for transaction " + paradigm.getName(), e);
        }

        return elem;
    }
    
    protected org.w3c.dom.Element getTransactionParadigmPermissionElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm, String type, String name)
    {
        org.w3c.dom.Element elem = null;

        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_ELE);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_TYPE_ATT, type);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_ENTITY_NAME_ATT, name);
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create transaction paradigm permission " + name + " for transaction " + paradigm.getName());
        }

        return elem;
    }
    
    /**
     * Names are collected in sets, so duplicates collapse. The paradigm's permissions are replaced
     * only when at least one edit or view member was found; otherwise they are left as they were.
     */
    protected void addPermissions(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem, TransactionParadigm paradigm)
    {
        if(rep == null)
            rep = zalmerio.logic.brain.BrainConfigurationRepository.getRepository();
            
        ModuleMemberPermissions permissions = new ModuleMemberPermissions();
        Set editMembers = new HashSet();
        Set viewMembers = new HashSet();
        
        
        org.w3c.dom.Element permissionsElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_PERMISSIONS_ELE);
        
        org.w3c.dom.NodeList nl = permissionsElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_ELE);
        for (int i = 0; i< nl.getLength(); i++)
        {
           org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);
           String type = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_TYPE_ATT);
           String name = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PERMISSION_ENTITY_NAME_ATT);
           if("edit".equals(type))
               editMembers.add(name);
           if("view".equals(type))
               viewMembers.add(name);
        }
        
        if(editMembers.size() > 0 || viewMembers.size() > 0)
        {
            permissions.setEditMembers(editMembers);
            permissions.setViewMembers(viewMembers);
            paradigm.setTransactionPermissions(permissions);
        }
    }
    
    /**
     * Writes one TransactionFilter element for each routine and filter-id pair, looking each
     * filter collection up by id in the DataFilterManager singleton.
     */
    public org.w3c.dom.Element getTransactionParadigmFiltersElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_FILTERS_ELE);    
            
            Map map = paradigm.getFiltersForRoutinesMap();
            
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext())
            {
               String routineId = (String)iter.next();
               
               // Null filter ids are skipped before the lookup.
               Set filters = paradigm.getRoutineFilters(routineId);
               Iterator it = filters.iterator();
               while(it.hasNext())
               {
                   String filterId = (String)it.next();
                   
                   if(filterId != null)
                   {
                       zalmerio.eye.data.filters.FilterCollection fc = zalmerio.logic.filters.DataFilterManager.getInstance().getFilterCollection(filterId);
                       // only persistent, non-empty filter collections are written
                       if(fc == null || fc.getFilters().size() == 0 || fc.isTransientFilter()) continue;
                       org.w3c.dom.Element e = this.getTransactionParadigmFilterElement(doc, paradigm, routineId, filterId);
                       if(e != null)
                           elem.appendChild(e);
                   }
               }
            }
            
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create filters element for transaction " + paradigm.getName(), e);
        }
        
        return elem;
    }
    
    /**
     * An absent or empty routine id is written as "-1".
     */
    protected org.w3c.dom.Element getTransactionParadigmFilterElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm, String routineId, String filterId)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ELE);    
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
            if(routineId != null && routineId.length() != 0)
            	elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT, routineId);
            else
            	elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT, "-1");
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ID_ATT, filterId);
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("Failed to create filter for transaction " + paradigm.getName() + " with filter " + filterId, e);
        }
        
        return elem;
    }
    
    /**
     * Builds a map from routine id to a set of filter ids, taken straight from the attributes,
     * with no lookup in the repository or the filter manager. A "-1" routine id stays "-1" as the
     * map key, duplicates collapse per routine, and an element without a routine id is grouped
     * under "". The result always replaces the paradigm's map.
     */
    protected void addDataFilters(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem, TransactionParadigm paradigm)
    {
        if(rep == null)
            rep = zalmerio.logic.brain.BrainConfigurationRepository.getRepository();
            
        HashMap map = new HashMap();
        
        // Holds the TransactionFilters container, despite the variable name.
        org.w3c.dom.Element permissionsElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_FILTERS_ELE);
        
        org.w3c.dom.NodeList nl = permissionsElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ELE);
        for (int i = 0; i< nl.getLength(); i++)
        {
           org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);
           String routineParadigmId = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ROUTINE_PARADIGM_ID_ATT);
           String dataFilterId = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_FILTER_ID_ATT);
           
           HashSet set = (HashSet)map.get(routineParadigmId);
           if(set == null)
           {
               set = new HashSet();
               map.put(routineParadigmId, set);
           }
           
           set.add(dataFilterId);
        }
            
        paradigm.setFiltersForRoutinesMap(map);
    }
    
    /**
     * Writes one TransactionInfo element per info property. Properties iterate in hash order, so
     * the element order can differ from the order the properties were added.
     */
    public org.w3c.dom.Element getTransactionParadigmInfosElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_INFOS_ELE);    
            
            Properties prop = paradigm.getTransactionInfo().getInfoProperties();
            
            Iterator iter = prop.keySet().iterator();
            while (iter.hasNext())
            {
               String key = (String)iter.next();
               // getProperty returns null for a value that is not a String, so such entries are
               // skipped below.
               String value = prop.getProperty(key);
                       
               if(value != null)
               {
	               org.w3c.dom.Element e = this.getTransactionParadigmInfoElement(doc, paradigm, key, value);
	               if(e != null)
	                   elem.appendChild(e);
               }
            }
            
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("failed to create filters element for transaction " + paradigm.getName(), e);
        }
        
        return elem;
    }
    
    protected org.w3c.dom.Element getTransactionParadigmInfoElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm, String key, String value)
    {
        org.w3c.dom.Element elem = null;
        
        try
        {
            elem = doc.createElement(XMLTransactionParadigmBuilder.TRANSACTION_INFO_ELE);    
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_PARADIGM_ID_ATT, paradigm.getId());
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_KEY_ATT, key);
            elem.setAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_VALUE_ATT, value);
        } catch (Exception e)
        {
            XMLTransactionParadigmBuilder.log.error("Failed to create info for transaction " + paradigm.getName() + "(key=" + key + ",value=" + value + ")", e);
        }
        
        return elem;
    }
    
    /**
     * Puts every key and value pair into a fresh info object that replaces the paradigm's own. The
     * alert policy taken from that info is then registered with the TransactionsAlertManager
     * singleton under the paradigm id, so reading a paradigm also changes alert runtime state.
     */
    protected void addTransactionInfo(zalmerio.logic.brain.BrainConfigurationRepository rep, org.w3c.dom.Element elem, TransactionParadigm paradigm)
    {
        TransactionParadigmInfo info = new TransactionParadigmInfo();
        
        if(rep == null)
            rep = zalmerio.logic.brain.BrainConfigurationRepository.getRepository();
            
        org.w3c.dom.Element transactionInfosElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_INFOS_ELE);
        
        org.w3c.dom.NodeList nl = transactionInfosElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_INFO_ELE);
        for (int i = 0; i< nl.getLength(); i++)
        {
           org.w3c.dom.Element el = (org.w3c.dom.Element)nl.item(i);
           String key = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_KEY_ATT);
           String value = el.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_VALUE_ATT);
           info.addProperty(key, value);
        }
            
        paradigm.setTransactionInfo(info);
        zalmerio.logic.alert.TransactionsAlertManager.getInstance().addAlertRunTimeInfo(paradigm.getId(), info.getAlertPolicyInfo());
    }
    
    /**
     * Hands the whole section to the UIPreferences singleton. A null result is skipped by the
     * caller.
     */
    protected org.w3c.dom.Element getTransactionParadigmPropertiesElement(org.w3c.dom.Document doc, zalmerio.logic.transaction.data.TransactionParadigm paradigm)
    {
    
        return zalmerio.logic.ui.conf.UIPreferences.getInstance().getPropertiesForTransactionXMLElement(doc, paradigm);
    }
    
    /**
     * Parses like addTransactionInfo, but registers nothing with the alert manager and accepts a
     * missing TransactionInfos container, returning an empty info in that case.
     */
    private zalmerio.logic.transaction.data.TransactionParadigmInfo createRoutineParadigmInfo(org.w3c.dom.Element elem)
    {
        TransactionParadigmInfo info = new TransactionParadigmInfo();
        
        org.w3c.dom.Element infosElem = zalmerio.eye.util.XMLUtil.getElementByTagName(elem, XMLTransactionParadigmBuilder.TRANSACTION_INFOS_ELE);
        if (infosElem != null)
        {
            org.w3c.dom.NodeList nl = infosElem.getElementsByTagName(XMLTransactionParadigmBuilder.TRANSACTION_INFO_ELE);
            for (int i = 0; i< nl.getLength(); i++)
            {
               org.w3c.dom.Element e = (org.w3c.dom.Element)nl.item(i);
               String key = e.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_KEY_ATT);
               String value = e.getAttribute(XMLTransactionParadigmBuilder.TRANSACTION_INFO_VALUE_ATT);
               info.addProperty(key, value);
            }
                
            return info;
        }
        
        return info;
    }
    
    /**
     * The default adapter set, used when the XML names none and after a descriptor is written. A
     * new array is created on each call, so paradigms never share one array.
     */
    protected void addStatusAdapters(TransactionParadigm paradigm)
    {
		String[] adapters = new String[]{"TOPOLOGY", "TIME", "DATA"};
    	
		paradigm.setStatusAdaptersTypes(adapters);
    }
}
