/*
 * Builds the shared SyntaxInventory for syntax analysis and hands it to a new
 * SyntaxKnowledgeAdapter for each request. init runs in a fixed order: it creates a fresh
 * inventory, loads syntax configuration files from each knowledge package's "syntax" directory,
 * collects their handlers, and then lets each handler register itself into the inventory. The
 * maxChars setting is read from and written back to the XML configuration and passed to each
 * adapter as its truncation limit.
 */
package zalmerio.eye.knowledge.syntax;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.XMLUtil;

public class SyntaxKnowledgeAdapterFactory extends KnowledgeAdapterFactory
{
    public static final String MAX_CHARS_ATT = "maxChars";

    /**
     * Not passed to adapters; SyntaxKnowledgeAdapter compiles its own whitespace splitter.
     */
    protected Pattern defaultTokensSplitter = Pattern.compile("\\s+", Pattern.MULTILINE);

    protected SyntaxHandler[] handlers;
    protected SyntaxConfiguration[] configs;
    protected SyntaxInventory inventory;
    /**
     * -1, the default when the attribute is absent, means no truncation in the adapter.
     */
    protected int maxChars = -1;

    public void setConfiguration(Element elem)
    {    	        
    	super.setConfiguration(elem);
        setMaxChars(XMLUtil.getAttribute(elem, MAX_CHARS_ATT, -1));
    }

    public Element getConfiguration(Document doc)
    {
    	Element elem = super.getConfiguration(doc);
        elem.setAttribute(MAX_CHARS_ATT, String.valueOf(getMaxChars()));
        return elem;
    }

    /**
     * initHandlers needs both the inventory and the handlers collected by updateConfiuration;
     * calling init again replaces the inventory with an empty one before refilling it.
     */
    public synchronized void init()
    {
        createInventory();
        updateConfiuration();
        initHandlers();
    }

    public void createInventory()
    {
        setInventory(new SyntaxInventory());
    }

    public void updateConfiuration()
    {
        ArrayList configsList = new ArrayList();
        // Packages are scanned in their listed order, so the configs and their handlers keep that
        // order too.
        KnowledgePackage[] packages = knowledgeConfig.getPackages();
        for(int i=0; i<packages.length; i++)
        {
            updateSyntaxConfiuration(packages[i], configsList);
        }
        setConfigs((SyntaxConfiguration[]) configsList.toArray(new SyntaxConfiguration[configsList.size()]));
        // Handlers are rebuilt from the configs just loaded, in config order.
        updateHandlers();
    }
    
    public void updateHandlers()
    {
        ArrayList handlersList = new ArrayList();
        for (int i = 0; i < configs.length; i++)
        {
            handlersList.addAll(configs[i].getHandlersList());
        }

        setHandlers((SyntaxHandler[]) handlersList.toArray(new SyntaxHandler[handlersList.size()]));
    }
    
    public void updateConfiuration(KnowledgePackage knowledgePackage, ArrayList handlersList)
    {
        // Collects handlers straight into the list from the package's "syntax" subdirectory,
        // rather than configuration objects.
        File f = new File(knowledgePackage.getPackageDir(), "syntax");
        updateConfiuration(knowledgePackage, f, handlersList);
    }

    public void initHandlers()
    {
        SyntaxHandler[] handlers = getHandlers();
        if (handlers == null) return;
        
        SyntaxInventory inv = getInventory();
        for(int i=0; i<handlers.length; i++)
        {
            // Each handler decides which inventory keys it registers under; WinEventSyntaxHandler,
            // for example, registers as an all-query handler.
            handlers[i].updateInventory(inv);
        }

    }

    /**
     * Walks the directory tree depth first. Files the filter accepts are parsed and a null
     * configuration is skipped; a missing directory or a failed listing ends the walk for that
     * branch.
     */
    public void updateConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList handlersList)
    {
        if (dir == null) return;
        dir = dir.getAbsoluteFile();
        if (!dir.exists()) return;
        File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if (files == null) return;
        for(int i=0; i<files.length; i++)
        {
            if (files[i].isDirectory())
            {
                updateConfiuration(knowledgePackage, files[i], handlersList);
            }
            else
            {
                SyntaxConfiguration config = SyntaxConfiguration.getSyntaxConfiguration(files[i], knowledgePackage);
                if (config != null)
                {
                    handlersList.addAll(config.getHandlersList());
                }
            }
        }
    }

    public void updateSyntaxConfiuration(KnowledgePackage knowledgePackage, ArrayList configList)
    {
        File f = new File(knowledgePackage.getPackageDir(), "syntax");
        updateSyntaxConfiuration(knowledgePackage, f, configList);
    }

    /**
     * Same depth-first walk as above, but it keeps each parsed SyntaxConfiguration itself; order
     * within a directory follows listFiles, which does not guarantee any order.
     */
    public void updateSyntaxConfiuration(KnowledgePackage knowledgePackage, File dir, ArrayList configList)
    {
        if (dir == null) return;
        dir = dir.getAbsoluteFile();
        if (!dir.exists()) return;
        File[] files = dir.listFiles(KnowledgeFileFilter.DEFAULT_FILTER);
        if (files == null) return;
        for(int i=0; i<files.length; i++)
        {
            if (files[i].isDirectory())
            {
                updateSyntaxConfiuration(knowledgePackage, files[i], configList);
            }
            else
            {
                SyntaxConfiguration config = SyntaxConfiguration.getSyntaxConfiguration(files[i], knowledgePackage);
                if (config != null)
                {
                    configList.add(config);
                }
            }
        }
    }

    public SyntaxHandler[] getHandlers()
    {
        return handlers;
    }

    public void setHandlers(SyntaxHandler[] handlers)
    {
        this.handlers = handlers;
    }

    public SyntaxInventory getInventory()
    {
        return inventory;
    }

    public void setInventory(SyntaxInventory inventory)
    {
        this.inventory = inventory;
    }

    public synchronized KnowledgeAdapter createKnowledgeAdapter(KnowledgeRequest request)
    {
        // Each new adapter copies the inventory reference and the truncation limit from this
        // factory and compiles its own patterns.
        SyntaxKnowledgeAdapter result = new SyntaxKnowledgeAdapter();
        result.initWithFactory(this);
        return result;
    }

    public Pattern getDefaultTokensSplitter()
    {
        return defaultTokensSplitter;
    }

    public void setDefaultTokensSplitter(Pattern defaultTokensSplitter)
    {
        this.defaultTokensSplitter = defaultTokensSplitter;
    }

    public SyntaxConfiguration[] getConfigs()
    {
        return configs;
    }

    public void setConfigs(SyntaxConfiguration[] configs)
    {
        this.configs = configs;
    }

    public int getMaxChars()
    {
        return maxChars;
    }

    public void setMaxChars(int maxChars)
    {
        this.maxChars = maxChars;
    }

    
}
