/*
 * Keeps an in-memory, size-capped list of system messages and renders chosen messages as an RSS
 * 2.0 element. Messages are accepted only when user messages are turned on by configuration or by
 * a demo license. addSystemMessage appends under a lock on the list, getAllSystemMessages takes a
 * locked snapshot, and getSystemMessages filters that snapshot. toRSSXML accepts any message list,
 * such as a filtered one, groups it by channel into channel elements, and formats times with the
 * shared GMT date format.
 */
package zalmerio.eye.system;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioSystemMessages {
	
	
	/**
	 * Shared by all instances. SimpleDateFormat is not thread-safe, so each format call below
	 * holds a lock on it. The pattern gives the day, date, time and zone form that RSS pubDate
	 * uses.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",java.util.Locale.ENGLISH);
	static {
		// Pinned to GMT so pubDate values do not depend on the server's default time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	

	
	protected Logger log = Logger.getLogger(getClass());
protected ArrayList systemMessages = new ArrayList();

protected boolean isDemo =  ZalmerioLicenseManager.getInstance().isDemo();

/**
 * Read once, when the instance is built. A demo license turns messages on whatever the property
 * says, and later property changes do not reach an existing instance.
 */
protected boolean userMessageEnabled =  isDemo ||   Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("userMessage.enable", false);
    /**
     * Zero or a negative value turns off the size cap.
     */
    protected int maxMessages = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("userMessage.maxMessages", 1000);



public void addSystemMessage(SystemMessage message) {
	
	// A disabled instance silently discards every message.
	if(!userMessageEnabled)
		return;
	
	if(message!=null) {
	synchronized (systemMessages) {
		// when over the limit, drop the oldest 20% of the messages
		if(maxMessages>0 && systemMessages.size()>maxMessages) {
			// With the default of 1000 this is 200. Once the list holds 1001 entries, the next add
			// drops the first 200 and then appends, leaving 802. For a cap below 5 the product
			// truncates to 0, so nothing is dropped.
			int newStart = (int) (maxMessages*0.2);
			if(newStart>0) {
				  systemMessages.subList(0, newStart).clear();
			}
		}
		systemMessages.add(message);
	}
	}
}

public List getAllSystemMessages()
{
	List list;
	synchronized (systemMessages) {
		 // clone makes a shallow copy. Callers can iterate it without the lock, but they share the
		 // message objects themselves.
		 list = (List)systemMessages.clone();
	}
	return list;
}


/**
 * A null channel, user or group, or a time bound of zero or less, turns that filter off. A string
 * filter that is set also rejects messages whose field is null. Time bounds are inclusive, so
 * fromTime 100 and toTime 200 keep a message stamped 200.
 */
public List getSystemMessages(String channel,long fromTime,long toTime,String user,String groupId) {
ArrayList list = new ArrayList();
List messages = getAllSystemMessages();
for(int i=0;i<messages.size();i++) {
	SystemMessage message = (SystemMessage)messages.get(i);
		if(channel!=null && (message.getChannel()==null || !message.getChannel().equals(channel)))
			continue;
		
		if(user!=null && (message.getUser()==null || !message.getUser().equals(user)))
			continue;
		
		if(groupId!=null && (message.getGroupId()==null || !message.getGroupId().equals(groupId)))
			continue;
		
		if(fromTime>0 && message.getTime()<fromTime)
			continue;
		if(toTime>0 && message.getTime()>toTime)
			continue;
		list.add(message);
		
	
}

return list;
}
/**
 * Logs and returns null if building the document throws. A null baseUrl falls back to the
 * configured base URL with a slash appended, or to a local default. A supplied baseUrl is used
 * exactly as given, so it needs its own trailing separator for the relative paths below to join.
 */
public Element toRSSXML(List messages,String baseUrl)
{
	try {
	
Document doc = XMLUtil.buildXml(); 
Element rssElem = doc.createElement("rss");
rssElem.setAttribute("version", "2.0");
if(baseUrl==null) {
    baseUrl =  Configuration.getInstance().getBaseURL();
    if(baseUrl==null)
    	baseUrl = "http://localhost:30303/logeye/";
    else
    	baseUrl = baseUrl +"/";
}
HashMap map = new HashMap();
for(int i=0;i<messages.size();i++) {
	SystemMessage message = (SystemMessage)messages.get(i);
	// Messages without a channel are grouped under the empty string. HashMap iteration order is
	// unspecified, so channel elements come out in no fixed order, while each channel keeps the
	// input order of its messages.
	List channels = (List)map.get(message.getChannel()==null ? "" : message.getChannel());
	if(channels==null) {
		channels = new ArrayList();
		map.put(message.getChannel()==null ? "" : message.getChannel(), channels);
	}
	channels.add(message);
}


if(map.size() > 0) {
Iterator iterator = map.values().iterator();
while(iterator.hasNext()) {
	List l = (List)iterator.next();
	SystemMessage message = (SystemMessage)l.get(0);
	Element channelElem = doc.createElement("channel");
	// Every channel gets the same title and link; the channel name itself is never written.
	channelElem.appendChild(XMLUtil.createElementValue(doc,"title", "ZalmeRio Center feeds"));
	channelElem.appendChild(XMLUtil.createElementValue(doc,"link", baseUrl + "common/systemMessagesRSS.jsp"));
	for(int i=0;i<l.size();i++) {
		message = (SystemMessage)l.get(i);
		Element itemElem = doc.createElement("item");
		if(message.getTitle()!=null && message.getTitle().length()>0) {
			Element e = doc.createElement("title"); 
			XMLUtil.setElementValue(e,message.getTitle());
			itemElem.appendChild(e);
		}
		
		
		if(message.getLinkURL()!=null && message.getLinkURL().length()>0) {
			Element e = doc.createElement("link");  
			XMLUtil.setElementValue(e,baseUrl+ message.getLinkURL());
			itemElem.appendChild(e);
		}
		
		
		if(message.getMessage()!=null && message.getMessage().length()>0) {
			// Wrapped in CDATA so any markup in the message text is kept as text and not parsed.
			Element e = XMLUtil.createCDataElementValue(doc,"description", message.getMessage());
			itemElem.appendChild(e);
		}
		
		if(message.getGroupId()!=null && message.getGroupId().length()>0) {
			Element e = doc.createElement("guid");  
			String url = message.getGroupId();
			// The guid is the base URL plus the trimmed group id, so messages that share a group
			// id also share a guid.
			XMLUtil.setElementValue(e,baseUrl + url.trim());
			itemElem.appendChild(e);
		}
		
		if(message.getTime()>0) {
			Element e = doc.createElement("pubDate");  
			String pubDate;
			synchronized (dateFormat) {
				pubDate = dateFormat.format(new Date(message.getTime()));
			}
			XMLUtil.setElementValue(e,pubDate);
			itemElem.appendChild(e);
		}
		if(message.getType()!=null && message.getType().length()>0) {
			String type = message.getType();
			String image = "" ;
			// Only alert, info and tip map to an icon. Any other type leaves image empty, and no
			// image element is added.
			if(type.equals("alert")) {
				image = "images/ui/alert.gif" ;
			}else if(type.equals("info")) {
				image = "images/ui/info.gif" ;
			}else if(type.equals("tip")) {
				image = "images/ui/tip.gif" ;
			}
			if(image.length()>0) {
				Element imageElem = doc.createElement("image");  
				Element e = doc.createElement("url");  
				XMLUtil.setElementValue(e,baseUrl + image);
				imageElem.appendChild(e);
				if(message.getLinkURL()!=null && message.getLinkURL().length()>0) {
					e = doc.createElement("link");  
					XMLUtil.setElementValue(e,baseUrl + message.getLinkURL().trim() );
					imageElem.appendChild(e);
				}
				itemElem.appendChild(imageElem);
			}
		}
		
		channelElem.appendChild(itemElem);
		
	}
	
	rssElem.appendChild(channelElem);
}
return rssElem;
}else {
	// With no messages, a channel holding only the title and link is still returned, so the feed
	// always has a channel.
	Element channelElem = doc.createElement("channel");
	channelElem.appendChild(XMLUtil.createElementValue(doc,"title", "ZalmeRio Center feeds"));
	channelElem.appendChild(XMLUtil.createElementValue(doc,"link", baseUrl + "common/systemMessagesRSS.jsp"));
	rssElem.appendChild(channelElem);
	
	return rssElem;
	
}
	} catch (Exception e) {
		log.error("Failed to get RSS XML", e);
		return null;
	}
	
}


}
