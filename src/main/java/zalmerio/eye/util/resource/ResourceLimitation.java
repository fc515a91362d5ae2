/*
 * Describes a limit on a resource for one consumer type, optionally tied to a host and a runner
 * node, and converts it to and from an XML element. setConfiguration reads the consumer, host and
 * runnerNode attributes. getConfiguration writes those attributes plus the concrete class name.
 * The resource type and the limit value are not carried in the XML and are set only through
 * setters. getKey builds the same composite key as Resource.getKey, so a limitation and a resource
 * with the same types produce the same key.
 */
package zalmerio.eye.util.resource;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ResourceLimitation implements Cloneable {
    public static final String RESOURCE_LIMITATION_TAG = "ResourceLimitation";
    public static final String CONSUMER_ATT = "consumer";
    public static final String HOST_ATT = "host";
    public static final String RUNNER_NODE_ATT = "runnerNode";
    public static final String CLASS_KEY = "classKey";

	protected String resourceType;
	
    protected String consumerType;

    protected Object resourceLimit;

    protected String host;
    
    protected String runnerNode;
    
    protected static final Logger log = Logger.getLogger(ResourceLimitation.class);


    /**
     * A null element leaves all fields unchanged. The literal attribute names match the constants
     * above, and null is passed as each fallback value.
     */
    protected void setConfiguration(Element configNode) {
        if (configNode != null) {
            setConsumerType(XMLUtil.getAttribute(configNode, "consumer", null));
            setHost(XMLUtil.getAttribute(configNode, "host", null));
            setRunnerNode(XMLUtil.getAttribute(configNode, "runnerNode", null));
        }
    }


    public Element getConfiguration(Document document) {
        Element node = document.createElement(RESOURCE_LIMITATION_TAG);
        // Records the concrete subclass that produced the element.
        node.setAttribute(CLASS_KEY, getClass().getName());
        node.setAttribute(CONSUMER_ATT, consumerType);
        // A null host or runner node is written as an empty string.
        node.setAttribute(HOST_ATT, (host == null ? "" : host));
        node.setAttribute(RUNNER_NODE_ATT, (runnerNode == null ? "" : runnerNode));

        return node;
    }


    /**
     * With resourceType "conn" and consumerType "mail" the key is "conn*;*mail". With only
     * consumerType set it is "mail", and with both null it is "".
     */
    public String getKey() {
        StringBuffer buffer = new StringBuffer();

        if (getResourceType()!=null)
            buffer.append(getResourceType());

        if (getConsumerType()!=null) {
            if (buffer.length()>0)
                buffer.append("*;*");

            buffer.append(getConsumerType());
        }

        return buffer.toString();
    }

    

    /**
     * Whether the requested resource should actually be used or it should be created anew
     */
    public boolean useResource() {

        // This base version always answers true.
        return true;
    }

    public String getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(String consumerType) {
        this.consumerType = consumerType;
    }

    public Object getResourceLimit() {
    	return resourceLimit;
    }
    
    public void setResourceLimit(Object resourceLimit) {
    	this.resourceLimit = resourceLimit;
    }
    
    public String getResourceType() {
		return resourceType;
	}

    public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRunnerNode() {
        return runnerNode;
    }

    public void setRunnerNode(String runnerNode) {
        this.runnerNode = runnerNode;
    }

    /**
     * Clones just the attributes of the current resource limitation (shallow copy)
     * @see java.lang.Object#clone()
     */
    public Object clone() {

        ResourceLimitation resourceLim = null;

        try {
            // The copy is shallow, so the resourceLimit object is shared with the original. If
            // cloning fails, the error is logged and null is returned.
            resourceLim = (ResourceLimitation) super.clone();
        } catch (Exception e) {
            log.error("Failed to clone resource limitation "
                    + (getResourceLimit()!=null ? getResourceLimit().toString() : ""), e);
        }

        return resourceLim;
    }


    /**
     * This is an overload rather than an override of Object.equals, so it is chosen only when the
     * argument's static type is ResourceLimitation.
     */
    public boolean equals(ResourceLimitation res) {
        if (res==null)
            return false;

        // Objects.equals treats two nulls as equal, so a host that is null on both sides matches.
        // The key comparison adds the resource type to the fields compared.
        if (Objects.equals(res.getHost(), getHost()) && Objects.equals(res.getKey(), getKey()) &&
                Objects.equals(res.getResourceLimit(), getResourceLimit()) && Objects.equals(res.getConsumerType(), getConsumerType()) &&
                Objects.equals(res.getRunnerNode(), getRunnerNode())) {
            return true;
        }

        return false;
    }
}
