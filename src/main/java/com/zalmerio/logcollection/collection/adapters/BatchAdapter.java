/*
 * Runs an external command as a collection adapter. collect launches the configured executable
 * with its arguments, optional environment and working directory through Runtime.exec, hands the
 * process streams to a stream interactor, and then waits for the process to end. The command
 * settings and an optional interaction flow are read from the adapter XML element in
 * setConfiguration and written back by getConfiguration. init installs a fresh status; connect,
 * close and stop do nothing; the metadata, builder and collection-info hooks return null, and
 * commit returns false.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.AdapterCollectionInfo;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.util.streams.IOStreamInteractor;
import com.zalmerio.logcollection.util.streams.StreamInteractorFlow;

import java.io.File;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Batch adapter runs batch skripts.
 */
public class BatchAdapter extends CollectionAdapter {

	public final static String BATCH_TYPE = "batch";

    public static final String EXE_PTH_ATT = "exePath";

	public static final String EXE_ARG_ATT = "exeArgs";
	
	public static final String EXE_ENVP_ATT = "exeEnvp";
	
	public static final String EXE_DIR_ATT = "exeDir";

    public static final String ACCOUNT_ID_ATT = "accountId";

	public static final String OUTPUT_TARGET_FILE_ATT = "exeOutputTargetFile";
		
    public static final String ADD_OPTIONAL_PARAMS_ATT = "addOptionalParams";

    /**
     * Empty by default; setExePath keeps a null as given, and setConfiguration stores an empty
     * string when the attribute is absent, because that is what DOM getAttribute returns.
     */
    protected String exePath = "";

	protected String exeArguments = "";

	protected String exeDir = "";

    /**
     * Holds space-separated NAME=VALUE entries that become the process environment; an empty
     * string means the child inherits this process's environment.
     */
    protected String exeEnvp = "";
	
	protected String accountId = null;
	
	protected String exeOutputTargetFile = null;
	
	protected boolean addOptionalParams;
	
	/**
	 * An optional interaction script read from a StreamInteractorFlow child element; when it is
	 * null, executeExe builds a default flow for each run without storing it.
	 */
	protected StreamInteractorFlow flow;

	public BatchAdapter() {
	}

	/**
	 * Each call replaces the adapter status with a new CollectionAdapterStatus and returns that
	 * same object.
	 */
	public CollectionAdapterStatus init() {
		setStatus(new CollectionAdapterStatus());
		return getStatus();
	}

	public void connect() {		
	}

	/**
	 * Runs synchronously and returns only after the process ends or after a failure has been
	 * logged.
	 */
	public void collect() {
		executeExe();
	}

	public void executeExe() {
		try {
			Runtime run = Runtime.getRuntime();
			// The environment string is split on single spaces, so "A=1 B=2" yields {"A=1",
			// "B=2"}.
			StringTokenizer token = new StringTokenizer(getExeEnvp(), " ");
			String[] envp = new String [token.countTokens()];
			int i = 0;
			while (token.hasMoreTokens()) {
				envp[i] = token.nextToken();
				i++;
			}
			File f = null;
			// An empty directory gives a null File, which makes Runtime.exec use this process's
			// working directory; any other path is first passed through
			// ZalmerioUtil.replaceWithEnvVariables.
			if (getExeDir().equals("")) {
				f = null;
			} else {
				f = new File(ZalmerioUtil.replaceWithEnvVariables(getExeDir()));				
			}
			// An empty array would start the process with no environment variables at all, so it
			// is turned into null to inherit the current environment instead.
			if(envp.length == 0)
			    envp = null; 
			// Runtime.exec splits this single string on whitespace, so the trailing space left by
			// empty arguments is dropped, and a path or argument that contains spaces is split
			// into separate tokens.
			String cmd = exePath + " " + exeArguments;
			if(log.isDebugEnabled())
				log.debug("running task execute command -" + cmd);
			Process proc = run.exec(cmd,envp, f);
			if (proc != null) {
			    IOStreamInteractor streamInteractor = new IOStreamInteractor(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
			    // use the configured flow, otherwise answer "y" to any overwrite prompt of the executed process
			    StreamInteractorFlow flow = this.flow;
			    if (flow == null) {
			        flow = new StreamInteractorFlow();
			        flow.addInputFlow("overwrite.*\\?.*", "y");
			    }
			    streamInteractor.setFlow(flow);
			    // run is called directly on the current thread, and waitFor afterwards blocks
			    // until the process exits.
			    streamInteractor.run();			
				proc.waitFor();
			}
		} catch (Exception e) {
			log.error("failed to execute batch collection adapter", e);
		}
	}

	public void close() {
	}

	public void stop() {
	}

	public AdapterCollectionInfo getAdapterCollectionInfo() {
	    return null;
	}
	
    /**
     * Attributes missing from the element come back from DOM getAttribute as empty strings, so the
     * null guards in the setters matter only for direct calls. addOptionalParams gets true as its
     * fallback, and an existing flow is kept when there is no StreamInteractorFlow child.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        
        setExePath(elem.getAttribute(EXE_PTH_ATT));
        setExeArgs(elem.getAttribute(EXE_ARG_ATT));
        setExeDir(elem.getAttribute(EXE_DIR_ATT));
        setExeEnvp(elem.getAttribute(EXE_ENVP_ATT));
        setAccountId(elem.getAttribute(ACCOUNT_ID_ATT));
        setExeOutputTargetFile(elem.getAttribute(OUTPUT_TARGET_FILE_ATT));
        setAddOptionalParams(XMLUtil.getAttribute(elem, ADD_OPTIONAL_PARAMS_ATT, true));
        Element flowElem = XMLUtil.getFirstElementByTagName(elem, "StreamInteractorFlow");
        if (flowElem != null) {
            flow = new StreamInteractorFlow();
            flow.setConfiguration(flowElem);
        }
    }
	
    /**
     * Adds classKey set to this class name next to the superclass attributes; the flow is appended
     * only when one was configured, never the default built in executeExe.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey", "com.zalmerio.logcollection.collection.adapters.BatchAdapter");
        elem.setAttribute(EXE_PTH_ATT, getExePath());
        elem.setAttribute(EXE_ARG_ATT, getExeArgs());
        if (getExeDir() != null) {
            elem.setAttribute(EXE_DIR_ATT, getExeDir());
        }
        elem.setAttribute(EXE_ENVP_ATT,getExeEnvp());
        if (getAccountId() != null) {
            elem.setAttribute(ACCOUNT_ID_ATT, getAccountId());
        }
        if (getExeOutputTargetFile() != null) {
            elem.setAttribute(OUTPUT_TARGET_FILE_ATT, getExeOutputTargetFile());
        }
        elem.setAttribute(ADD_OPTIONAL_PARAMS_ATT, String.valueOf(isAddOptionalParams()));
        if (flow != null) {
            Element flowElem = flow.getConfiguration(doc);
            if (flowElem != null) {
                elem.appendChild(flowElem);                                
            }
        }
        return elem;
    }
	
    public String getType() {
        return BATCH_TYPE;
    }
    
    public String getExeArgs() {
        return exeArguments;
    }

    public void setExeArgs(String arguments) {
        if (arguments == null) {
            arguments = "";
        }
        this.exeArguments = arguments;
    }

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getExeDir() {
		return exeDir;
	}

	public void setExeDir(String exeDir) {
		if (exeDir == null) {
			exeDir = "";
		}
		this.exeDir = exeDir;
	}

    public String getExeEnvp() {
        return exeEnvp;
    }

    public void setExeEnvp(String exeEnvp) {
        if (exeEnvp == null) {
            exeEnvp = "";
        }
        this.exeEnvp = exeEnvp;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getExeOutputTargetFile() {
        return exeOutputTargetFile;
    }

    public boolean isAddOptionalParams() {
        return addOptionalParams;
    }

    public void setAddOptionalParams(boolean addOptionalParams) {
        this.addOptionalParams = addOptionalParams;
    }

    public void setExeOutputTargetFile(String exeOutputTargetFile) {
        this.exeOutputTargetFile = exeOutputTargetFile;
    }

    public AdapterMetaData createMetaData() {
        return null;
    }

    public CollectionAdapterBuilder getBuilder() {
        return null;
    }

    public boolean commit(WriterInfo info) {
        return false;
    }
}
