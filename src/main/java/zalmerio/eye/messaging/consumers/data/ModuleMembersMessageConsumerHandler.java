/*
 * Describes the module tree to a client, restricted to the members visible to the user when
 * getUser resolves one. With no result type or "serialize", the reply is a HashMap from id to
 * Module covering every module reachable from the roots. With "xml", it is a string whose
 * ZalmeRioModules root holds nested Module and Log elements. Any other result type leaves the
 * response without data. Exceptions are only printed.
 */
package zalmerio.eye.messaging.consumers.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.XMLUtil;

public class ModuleMembersMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		try {
                   // get user
                   UserSecurity sec = this.getUser(message);
                   // get all the modules
                   HashMap modules = new HashMap();
                   Module[] roots = SiteManagment.getInstance().getRoots();
                   List xmlRoots = new ArrayList();
                   for (int i=0; roots != null && i<roots.length; i++) {
                       Module mod = roots[i];
                       // With a user, each root is cloned and the clone's members are replaced by
                       // those visible to that user.
                       if (sec != null) {
                           mod = (Module)mod.clone();
                           mod.setMembers(mod.getModuleMembers(sec));
                       }
                       // The storage root is omitted when it has no children.
                       if (mod.getId().equals("rootModule_STORAGE") && Module.getChildrenCount("rootModule_STORAGE", false) == 0)
                           continue;
                       String resultType = message.getResultType();
                       if (resultType == null || resultType.equalsIgnoreCase("serialize")) {
                            // One map collects the modules of all roots, so each setData replaces
                            // the previous call's data with the same, growing map. After the loop
                            // it holds every root.
                            addMudles(mod, modules, sec);
                            responseMessage.setData(modules);
                       } else if (resultType.equalsIgnoreCase("xml")) {
                            xmlRoots.add(mod);
                       }
                   }
                   // XML is built once, after all roots are gathered, and only when at least one
                   // root was collected.
                   if (!xmlRoots.isEmpty())
                       responseMessage.setData(toXml(xmlRoots, sec));
        } catch(Exception e) {
            e.printStackTrace();
        }
   }

    /**
     * Single-module variant without user filtering; a null module yields an empty ZalmeRioModules
     * element.
     */
    protected String toXml(Module module) throws Exception{
        Document doc = XMLUtil.buildXml();
        Element e = doc.createElement("ZalmeRioModules");
        if (module != null) {
            e.appendChild(doc.createTextNode("\n"));
            e.appendChild(toXmlModule(module, doc, 0));
            e.appendChild(doc.createTextNode("\n"));
        }
        return XMLUtil.getXml(e,true);
    }

    /**
     * A newline precedes each root, and a trailing newline is added only when the list is
     * non-empty.
     */
    private String toXml(List mods, UserSecurity user) throws Exception {
        Document doc = XMLUtil.buildXml();
        Element e = doc.createElement("ZalmeRioModules");
        for (int i=0; i<mods.size(); i++) {
            e.appendChild(doc.createTextNode("\n"));
            e.appendChild(toXmlModule((Module)mods.get(i), doc, 0, user));
        }
        if (!mods.isEmpty())
            e.appendChild(doc.createTextNode("\n"));
        return XMLUtil.getXml(e,true);
    }

    protected Element toXmlModule(Module mod, Document doc, int deep) throws Exception{
        return toXmlModule(mod, doc, deep, null);
    }

    /**
     * Child lines are prefixed with the parent's indentation. A root at depth 0 puts its children
     * at column 0, and a submodule at depth 1 indents its children by two spaces.
     */
    private Element toXmlModule(Module mod, Document doc, int deep, UserSecurity user) throws Exception{
        String space = this.getIndentation(deep);
        Element e = doc.createElement("Module");
        e.setAttribute("id", mod.getId());
        e.setAttribute("name", mod.getName());
        e.setAttribute("description", mod.getDescription());
        e.appendChild(doc.createTextNode("\n"));
        // Members are filtered by the user; the protected overload passes null.
        List list = mod.getModuleMembers(user);
        for (int i=0; i<list.size(); i++) {
            ModuleMember member = (ModuleMember)list.get(i);
            Element elem = null;
            if (member.getType().equals("Module")) {
                // The submodule is looked up by id in SiteManagment, and its subtree is written
                // with the same user filter at depth + 1.
                elem = toXmlModule(SiteManagment.getInstance().getModuleFromId(member.getId()), doc, deep+1, user);
                e.appendChild(doc.createTextNode(space));
                e.appendChild(elem);
                e.appendChild(doc.createTextNode("\n"));
            } else {
                elem = toXmlLog(member, doc);
                e.appendChild(doc.createTextNode(space));
                e.appendChild(elem);
                e.appendChild(doc.createTextNode("\n"));
            }
        }        
        return e;
    }

    protected Element toXmlLog(ModuleMember mod, Document doc) throws Exception {
        Element e = doc.createElement("Log");
        e.setAttribute("id", mod.getId());
        e.setAttribute("name", mod.getName());
        e.setAttribute("description", mod.getDescription());
        return e;
    }

    /**
     * Two spaces per level, so depth 3 gives six spaces; zero or negative depth gives an empty
     * string.
     */
    protected String getIndentation(int deep) {
        StringBuffer result = new StringBuffer();
        for (int i=0; i<deep; i++) {
            result.append("  ");
        }
        return result.toString();
    }
    protected void addMudles(Module mod, HashMap map) throws Exception {

        addMudles(mod, map, null);
    }
    /**
     * Keys are module ids, so a module reached twice is stored once. Log members are skipped, and
     * a null module, for example a failed id lookup, simply returns.
     */
    protected void addMudles(Module mod, HashMap map, UserSecurity user) throws Exception {
        if (mod == null)
            return;
        map.put(mod.getId(), mod);
        List list = mod.getModuleMembers(user);
        for (int i=0; i<list.size(); i++) {
            ModuleMember member = (ModuleMember)list.get(i);
            if (member.getType().equals("Module")) {
                this.addMudles(SiteManagment.getInstance().getModuleFromId(member.getId()), map, user);
            }
        }
    }
}
