/*
 * Loads user-facing system messages and tips from two XML files, the defaults file first and then
 * the user file. Messages are keyed, so a user entry replaces a default with the same key, while
 * tips from both files are appended. Callers use checkForChanged to decide whether to call load(),
 * which resets and rereads everything. getSystemMessage returns a timestamped copy of a message
 * with its [key] placeholders filled in, and getTipsList returns copies of all tips.
 */
package zalmerio.eye.system;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class SystemMessageConfiguration {
	protected static Logger log = Logger.getLogger(SystemMessageConfiguration.class);
	
	protected static final String DEF_CONFIG_FILE=Configuration.ZALMERIO_ROOT_PATH+
		"conf/general/userMessagesDefaults.xml";
	
	protected static final String CONFIG_FILE=Configuration.ZALMERIO_ROOT_PATH+
		"conf/general/userMessages.xml";
	
	protected static final String SYSTEM_ELE="System";
	protected static final String TIPS_ELE="Tips";
	protected static final String MESSAGE_ELE="Message";
	protected static final String DESCRIPTION_ELE="Description";
	protected static final String TITLE_ELE="Title";
	protected static final String GROUP_ELE="Group";
	protected static final String LINK_ELE="Link";
	protected static final String EXLUDE_PATTERN_ELE="ExcludePattern";
	
	protected static final String KEY_ATT="key";
	protected static final String TYPE_ATT="type";
	protected static final String TIME_TIP_DIFF_ATT="timeTipDiff";
	
	
	protected boolean isInit=false;
	
	protected HashMap messagesMap = new HashMap();
	
	protected ArrayList tipsList = new ArrayList();
	
	protected long lastMessageTipDiff=-1;
	
	protected FileWatcher defConfigWatcher =new FileWatcher(DEF_CONFIG_FILE);
	protected FileWatcher configWatcher = new FileWatcher(CONFIG_FILE);
	
	/**
	 * Checks for the configuration file/s to be changed since last reload.
	 * 
	 */
	public boolean checkForChanged() {
		// Before the first load this returns true without querying the watchers, because of
		// short-circuit evaluation.
		if (!isInit || defConfigWatcher.isFileChanged(true) || configWatcher.isFileChanged(true)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the messages configuration file
	 *
	 */
	public void load() {
		isInit=true;
		// The watchers record their baseline before the files are read, so the next
		// checkForChanged compares against this load.
		defConfigWatcher.updateLastChanged();
		configWatcher.updateLastChanged();
		
		// Fresh collections replace the old ones, so nothing from a previous load survives a
		// reload.
		messagesMap = new HashMap();
		tipsList = new ArrayList();
		// Order matters: the user file is read second, so its messages override defaults with the
		// same key.
		load(new File(DEF_CONFIG_FILE).getAbsoluteFile());
		load(new File(CONFIG_FILE).getAbsoluteFile());
	}
	
	/**
	 * Loads the configuration file
	 * 
	 * @param f configuration file
	 */
	public void load(File f) {
		// A missing file, or one that XMLUtil.parseXML returns null for, is skipped without error.
		if (!f.exists()) {
			return;
		}
		
		Document doc = XMLUtil.parseXML(f.getAbsolutePath());
		if (doc != null) {
			load(doc.getDocumentElement());
		}
		
		
	}
	
	/**
	 * Loads the configuration element
	 * 
	 * @param elem configuration element
	 */
	protected void load(Element elem) {
		loadSystemMessages(elem);
		loadTips(elem);
	}
	
	/**
	 * Loads system messages
	 * 
	 * @param elem system messages element
	 */
	protected void loadSystemMessages(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, SYSTEM_ELE);
		if (e == null) {
			return;
		}
		List list=XMLUtil.getChildsElementsByTagName(e, MESSAGE_ELE);
		
		SystemMessage msg=null;
		for(int i=0;i<list.size();i++) {
			Element messageElem=(Element)list.get(i);
			msg=loadSystemMessage(messageElem);
			// A message without a key attribute gets the key "" and is dropped; with a duplicate
			// key the last one read wins.
			if (msg!=null && msg.getKey().length()>0) {
				messagesMap.put(msg.getKey(), msg);
			}
		}
		
	}

	/**
	 * Loads tips
	 * 
	 * @param elem tips element
	 */
	protected void loadTips(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, TIPS_ELE);
		if (e == null) {
			return;
		}
		// Each file that has a Tips element overwrites this value, so the user file wins; a
		// missing attribute sets it to -1.
		setLastMessageTipDiff(XMLUtil.getAttribute(e, TIME_TIP_DIFF_ATT, -1));
		List list=XMLUtil.getChildsElementsByTagName(e, MESSAGE_ELE);
		MessageTip msg=null;
		for(int i=0;i<list.size();i++) {
			Element messageElem=(Element)list.get(i);
			msg=loadTipMessage(messageElem);
			if (msg!=null) {
				// Tips are not keyed, so equal tips from both files are both kept.
				tipsList.add(msg);
			}
		}
		
	}
	
	/**
	 * Loads a single message
	 * 
	 * @param elem single message element
	 * @return
	 */
	protected SystemMessage loadSystemMessage(Element elem) {
		SystemMessage result=new SystemMessage();
		updateMessage(elem, result);
		return result;
		
	}
	
	/**
	 * Loads a single tip
	 * @param elem single message element
	 * @return
	 */
	protected MessageTip loadTipMessage(Element elem) {
		MessageTip result=new MessageTip();
		updateMessage(elem, result);
		//loads exclude pages pattern
		Element e = XMLUtil.getFirstElementByTagName(elem, EXLUDE_PATTERN_ELE);
		if (e != null) {
			result.setExcludePagePatternStr(XMLUtil.getElementData(e));
		}
		return result;
		
	}
	
	/**
	 * Updates message params
	 * 
	 * @param elem element to read params from
	 * @param result message to update with params
	 */
	protected void updateMessage(Element elem, SystemMessage result) {
		// Missing key or type attributes become empty strings; child elements that are absent
		// leave the message's fields unset.
		result.setKey(XMLUtil.getAttribute(elem, KEY_ATT, ""));
		result.setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		
		Element e = XMLUtil.getFirstElementByTagName(elem, DESCRIPTION_ELE);
		if (e != null) {
			result.setMessage(XMLUtil.getElementData(e));
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, TITLE_ELE);
		if (e != null) {
			result.setTitle(XMLUtil.getElementData(e));
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, GROUP_ELE);
		if (e != null) {
			result.setGroupId(XMLUtil.getElementData(e));
		}
		
		e = XMLUtil.getFirstElementByTagName(elem, LINK_ELE);
		if (e != null) {
			result.setLinkURL(XMLUtil.getElementData(e));
		}
		
	}
	
	public SystemMessage getSystemMessage(String key, String[] keys, String[] values, UserContext userContext) {
		// An unknown key returns null; a known one is cloned so the stored template never receives
		// per-call values.
		SystemMessage message = (SystemMessage) messagesMap.get(key);
		if (message!=null) {
			message=(SystemMessage)message.clone();
			if (message!=null) {
				
				message.setTime(System.currentTimeMillis());
				if (userContext!=null && userContext.getUser()!= null && userContext.getUser().getUser() != null) {
					message.setUser(userContext.getUser().getUser().getName());
				}
				
				// Placeholders are replaced only when both arrays are given and have equal length;
				// otherwise the copy keeps its [key] text.
				if (keys!=null && values !=null && keys.length==values.length) {
					try {
						message.setMessage(replaceKeysAndValues(message.getMessage(), keys, values));
						message.setTitle(replaceKeysAndValues(message.getTitle(), keys, values));
						message.setLinkURL(replaceKeysAndValues(message.getLinkURL(), keys, values));
						message.setGroupId(replaceKeysAndValues(message.getGroupId(), keys, values));
					} catch (Exception e) {
						log.error("Failed to change keys and values", e);
					}
				}
				
			}
		}
		return message;
		
	}
	
	private String replaceKeysAndValues(String msg, String[] keys, String[] values) {
		String result=msg;
		if (result==null || result.length()<=0) {
			return result;
		}
		for(int i=0;i<keys.length;i++) {
			try {
				// Each [key] occurrence is replaced by a regex; quoteReplacement keeps $ and \ in
				// values literal, e.g. "cost [p]" with p="5$" becomes "cost 5$". A failing key is
				// logged and the remaining keys are still applied.
				result=result.replaceAll("\\["+keys[i]+"\\]", Matcher.quoteReplacement(values[i]));
			} catch (Exception e) {
				log.error("Failed to replace key and value for "+msg+" with key "+keys[i]+" and value "+values[i], e);
			}
		}
		return result;
	}
	
	/**
	 * Returns a list of all tips
	 * @return
	 */
	public List getTipsList() {
		// Returns clones in a new list, so callers cannot change the stored tips.
		ArrayList list=new ArrayList();
		
		SystemMessage message;
		for (int i=0;i<tipsList.size();i++) {
			message=(SystemMessage)tipsList.get(i);
			message=(SystemMessage)message.clone();
			if (message!=null) {
				list.add(message);
			}
			
		}
		return list;
	}

	public long getLastMessageTipDiff() {
		return lastMessageTipDiff;
	}

	public void setLastMessageTipDiff(long lastMessageTipDiff) {
		this.lastMessageTipDiff = lastMessageTipDiff;
	}
	
	

}
