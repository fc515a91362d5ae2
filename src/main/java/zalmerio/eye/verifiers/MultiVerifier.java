/*
 * Runs a group monitor. execute registers the run, loads the visible child monitors by id, runs
 * each in turn with the same flags, collects their results as children and derives the group
 * status by the rule. It then saves the result and its temp configuration, and fires its own event
 * when asked. setVerifiersIds drops duplicate ids, while setConfiguration keeps them in the order
 * they appear.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * A group of monitors, named by their ids. It runs its children (each fires its own events) and
 * its result holds theirs. By its rule it fails when any child failed (RULE_ANY, 0) or only when
 * all of them failed (RULE_ALL, 1).
 */
public class MultiVerifier extends Verifier
{
	private static final long serialVersionUID = -2484014440326932950L;

	public static final String MULTI_VERIFIER_TYPE = "MultiVerifier";

	public static final int RULE_ANY = 0;
	public static final int RULE_ALL = 1;

	public static final String VERIFIERS_IDS_TAG = "VerifiersIds";
	public static final String VERIFIER_ID_TAG = "VerifierId";
	public static final String ID_ATT = "id";
	public static final String ATT_RULE_TYPE = "ruleType";

	/**
	 * The order of the ids decides the order in which the children run and appear in the result.
	 */
	protected List verifiersIds = new ArrayList();
	protected int ruleType = RULE_ANY;

	public MultiVerifier()
	{
		super();
		// Sets the type so a new group counts as a group monitor before any configuration is read.
		setType(MULTI_VERIFIER_TYPE);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Applied again after super.setConfiguration, so the type stays MULTI_VERIFIER_TYPE
		// whatever the element held.
		setType(MULTI_VERIFIER_TYPE);
		setRuleType(XMLUtil.getAttribute(elem, ATT_RULE_TYPE, RULE_ANY));
		// The list is replaced, not cleared, so ids from an earlier configuration do not survive;
		// empty id attributes are skipped below.
		verifiersIds = new ArrayList();
		Element idsElem = XMLUtil.getFirstElementByTagName(elem, VERIFIERS_IDS_TAG);
		if (idsElem != null)
		{
			List list = XMLUtil.getChildsElementsByTagName(idsElem, VERIFIER_ID_TAG);
			for (int i = 0; list != null && i < list.size(); i++)
			{
				String id = ((Element)list.get(i)).getAttribute(ID_ATT);
				if (id != null && id.length() > 0)
					verifiersIds.add(id);
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ATT_RULE_TYPE, String.valueOf(ruleType));
		Element idsElem = doc.createElement(VERIFIERS_IDS_TAG);
		for (int i = 0; i < verifiersIds.size(); i++)
		{
			Element e = doc.createElement(VERIFIER_ID_TAG);
			e.setAttribute(ID_ATT, (String)verifiersIds.get(i));
			idsElem.appendChild(e);
		}
		// The ids element is written even when the list is empty, so setConfiguration reads back
		// an empty list.
		elem.appendChild(idsElem);
		return elem;
	}

	/**
	 * The child monitors the user may see, loaded by id (ids of deleted monitors are skipped)
	 */
	protected List getChildsVerifiers(UserContext userContext)
	{
		List list = new ArrayList();
		VerifierManager mgr = SiteManagment.getInstance().getVerifierManager();
		for (int i = 0; i < verifiersIds.size(); i++)
		{
			Verifier ver = mgr.getVerfierFromId((String)verifiersIds.get(i));
			// A null user context skips the visibility test, so every child that still exists is
			// included.
			if (ver != null && (userContext == null || userContext.isVerifierVisible(ver)))
				list.add(ver);
		}
		return list;
	}

	public VerifierResult execute(UserContext userContext) throws Exception
	{
		return execute(userContext, false, false);
	}

	public VerifierResult execute(UserContext userContext, boolean doFireEvents) throws Exception
	{
		return execute(userContext, false, doFireEvents);
	}

	public VerifierResult execute(UserContext userContext, boolean runInSeparateThread, boolean doFireEvents) throws Exception
	{
		// When register refuses the run, an empty result holding the children's empty results is
		// returned, and this method never polls for the running result.
		if (!register(isWaitForFinishExecting()))
			return createEmptyResult(userContext);

		VerifierResult result = null;
		try
		{
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing group monitor");
			result = new VerifierResult();
			result.setSource(this);

			List childs = getChildsVerifiers(userContext);
			int failures = 0;
			int executed = 0;
			for (int i = 0; i < childs.size(); i++)
			{
				Verifier ver = (Verifier)childs.get(i);
				status.addStatus("Executing monitor " + ver.getName());
				// Children run one after another in this thread, and an exception from a child
				// ends the group run, with cleanup left to finally.
				VerifierResult childResult = ver.execute(userContext, runInSeparateThread, doFireEvents);
				// A null child result is neither counted as executed nor added to the group
				// result.
				if (childResult == null)
					continue;
				executed++;
				if (childResult.isFailure())
					failures++;
				result.addChild(childResult);
			}

			// With no visible child, or only null child results, the status is NA rather than
			// success.
			if (executed == 0)
				result.setStatus(VerifierResult.NA, "No child monitor was executed");
			else
			{
				// With 3 executed and 1 failed, RULE_ANY fails and RULE_ALL succeeds; with all 3
				// failed, both rules fail. Any ruleType other than RULE_ALL behaves as RULE_ANY.
				boolean failure = (ruleType == RULE_ALL) ? failures == executed : failures > 0;
				result.setStatus(failure ? VerifierResult.FAILURE : VerifierResult.SUCCESS,
						failures + " of " + executed + " monitors failed");
			}
			result.setUpdateTime(System.currentTimeMillis());

			String resultFile = VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + VerifierManager.VERIFIER_RESULTS_DIR + "/" + getId() + ".xml";
			new File(resultFile).getParentFile().mkdirs();
			SiteManagment.getInstance().getVerifierManager().saveVerifierResult(result, getId(), resultFile);

			if (doFireEvents)
				fireEvent(new VerifierEvent(this, result));

			// Saved after every run even though a group writes only its configuration and no log
			// positions.
			saveVerifierTempConfiguration(userContext);
		}
		finally
		{
			removeProcessInfo();
			unRegister(result);
		}
		return result;
	}

	public VerifierResult createEmptyResult(UserContext userContext) throws Exception
	{
		VerifierResult result = new VerifierResult();
		result.setSource(this);
		// Each child adds its own empty result, so an empty group result has the same child layout
		// as a real run.
		List childs = getChildsVerifiers(userContext);
		for (int i = 0; i < childs.size(); i++)
			result.addChild(((Verifier)childs.get(i)).createEmptyResult(userContext));
		return result;
	}

	/**
	 * Saves the runtime state (the listener's failure mode) to the temp configuration read back
	 * by VerifierManager.updateVerifierExecutionProps.
	 */
	public void saveVerifierTempConfiguration(UserContext userContext) throws Exception
	{
		File file = new File(VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + VerifierManager.VERIFIER_CONF_DIR + "/" + getId() + ".xml");
		file.getParentFile().mkdirs();
		Document doc = XMLUtil.buildXml();
		Element root = XMLUtil.createZalmerioElement(doc);
		root.appendChild(getConfiguration(doc));
		doc.appendChild(root);
		XMLUtil.saveXml(doc, file);
	}

	/**
	 * A group keeps no runtime state of its own besides its listener's
	 */
	public void update(Verifier verifier)
	{
	}

	public String[] getVerifiersIds()
	{
		// Returns a new array, so changes to it leave the id list untouched.
		return (String[])verifiersIds.toArray(new String[verifiersIds.size()]);
	}

	public void setVerifiersIds(String[] ids)
	{
		verifiersIds = new ArrayList();
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			// Null, empty and repeated ids are dropped and first occurrences keep their order:
			// {"a", "", "a", "b"} gives a, b.
			if (ids[i] != null && ids[i].length() > 0 && !verifiersIds.contains(ids[i]))
				verifiersIds.add(ids[i]);
		}
	}

	public void removeId(String id)
	{
		// Removes only the first matching id, and an unknown id is ignored.
		verifiersIds.remove(id);
	}

	public int getRuleType()
	{
		return ruleType;
	}

	public void setRuleType(int ruleType)
	{
		this.ruleType = ruleType;
	}

	public Object clone()
	{
		MultiVerifier ver = (MultiVerifier)super.clone();
		if (ver != null)
			ver.verifiersIds = new ArrayList(verifiersIds);
		return ver;
	}
}
