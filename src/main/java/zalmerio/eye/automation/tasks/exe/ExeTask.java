/*
 * Runs a command either as a local process or through a telnet account, and getType picks the path
 * by whether accountId is set. execute checks the disabled and license gates, registers the task,
 * hands off to executeExe or executeSshExe, and always unregisters in its finally block. Both
 * paths fill task-data placeholders into local copies of the path and arguments. They can keep
 * captured text in the output and error fields, or append it to a target file whose name may
 * contain host and account placeholders. setConfiguration and getConfiguration map the same fields
 * to and from XML attributes.
 */
package zalmerio.eye.automation.tasks.exe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ExeTask extends XpoTask {
    /**
     * Logs under the XpoTask category rather than this class's own.
     */
    Logger log = Logger.getLogger(XpoTask.class);

    /**
     * Receives one line for each executed command when writeToEvent is set.
     */
    static Logger evtlog = Logger.getLogger("events");

    /**
     * Names of the XML attributes that setConfiguration reads and getConfiguration writes.
     */
    public final String ATT_EXE_PTH = "exePath";

    public final String ATT_EXE_ARG = "exeArgs";

    public final String ATT_EXE_ENVP = "exeEnvp";

    public final String ATT_EXE_DIR = "exeDir";

    public final String ATT_ACCOUNT_ID = "accountId";

    public final String ATT_OUTPUT_TARGET_FILE = "exeOutputTargetFile";

    public final String ATT_ADD_OPTIONAL_PARAMS = "addOptionalParams";

    /**
     * Longest wait, in milliseconds, for the stream-consumer threads to finish after the process
     * exits; 0 or less skips the wait. It is read once when the class loads and defaults to 5000.
     */
    public static final int CONSUMER_THREADS_TIMEOUT = Configuration
            .getInstance().getPropertiesManager().getPropertyAsInt(
                    "exeTask.consumerThreadsTimeout", 5000);

    /**
     * Polling step, in milliseconds, used while waiting for the consumer threads; defaults to 10.
     */
    public static final int CONSUMER_THREADS_CHECK_INTERVAL = Configuration
            .getInstance().getPropertiesManager().getPropertyAsInt(
                    "exeTask.consumerThreadsCheckInterval", 10);

    public static final String TYPE_EXE = "exe";

    public static final String TYPE_SSH_EXE = "sshExe";

    protected String exePath = "";

    protected String exeArguments = "";

    protected String exeDir = "";

    protected String exeEnvp = "";

    /**
     * Null or empty selects the local exe path in getType; any other value selects the SSH path.
     */
    protected String accountId = null;

    protected String exeOutputTargetFile = null;

    /**
     * When true, each block written to the target file is prefixed with a bracketed timestamp and
     * host details.
     */
    protected boolean addOptionalParams;

    /**
     * Fills the [HOST_NAME] placeholder for local runs; when null, the argument string or
     * "localhost" is used instead.
     */
    protected String host = null;

    /**
     * Consulted only when a local process exits with a non-zero code.
     */
    protected boolean writeErrorToFile = false;

    /**
     * When true, captured text is kept in output and error for callers to read after execute.
     */
    protected boolean retriveOutput = false;

    protected String output;

    protected String error;

    /**
     * Passed on only when the SSH path captures output.
     */
    protected boolean useGlobalSshSession = false;

    protected String errorMessage;

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.automation.tasks.XpoTask#execute()
     */
    public void execute() {
        // Throwable from either path is reduced to a log line here; errorMessage is set only by
        // the paths themselves.
        try {
            if (this.isDisabled() || !shouldBeExecutedByLicense()) {
                return;
            }
            // A refused registration ends the run before any status line is written.
            boolean canRun = this.register();
            if (!canRun) {
                log.error("Cannot execute task " + this.getName() + "("
                        + this.getId() + ")");
                return;
            }
            status.addStatus("Start executing...");
            // Every type other than exe, meaning any non-empty account id, goes through the SSH
            // path.
            if (this.getType().equals(TYPE_EXE)) {
                executeExe();
            } else {
                executeSshExe();
            }

            status.addStatus("Finished executing...");
        } catch (Throwable e) {
            log.error("Failed to execute task " + this.getName());
        } finally {
            this.unRegister();
        }
    }

    public void executeSshExe() {
        // Without an account id nothing runs and no error is recorded.
        if (this.accountId == null) {
            return;
        }
        Account account = AddressBook.getInstance().getAccountById(accountId);
        // Only telnet accounts are handled; any other account kind, or an unknown id, ends the
        // method silently.
        if (account != null && account instanceof TelnetAccount) {

            TelShManager mgr = (TelShManager) MediaManager.newInstace()
                    .getMediaByAccount((TelnetAccount) account);
            mgr.setAccount((TelnetAccount) account);
            BufferedReader reader = null;
            // the task data's placeholders are replaced in copies, so the fields keep their templates
            String exePath = replaceStringfromTaskData(this.exePath);
            String exeArguments = replaceStringfromTaskData(this.exeArguments);
            try {
                // By default the remote command is the path and arguments joined by one space,
                // e.g. path "ls" and arguments "-l" give "ls -l".
                String cmd = exePath + " " + exeArguments;
                // A file: URI names a local script. Its lines are joined with spaces into one
                // remote command, and "$i" is replaced by the i-th whitespace-separated argument.
                // For example, arguments "a b" turn the line "echo $0 $1" into "echo a b".
                if (exePath.startsWith("file:")) {
                    try {
                        File f = new File(new URI(exePath));
                        String[] args = exeArguments == null ? new String[0]
                                : exeArguments.split("\\s");
                        if (f.exists()) {
                            StringBuffer buffer = new StringBuffer();
                            reader = new BufferedReader(new InputStreamReader(
                                    new FileInputStream(f)));
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                for (int i = 0; i < args.length; i++) {
                                    line = ZalmerioUtil.replaceAll(line,
                                            "$" + i, args[i]);
                                }
                                buffer.append(line);
                                buffer.append(" ");
                            }

                            // The script text replaces the whole command, so the arguments are
                            // used only for substitution and are not appended.
                            cmd = buffer.toString() + " ";
                        } else {
                            log
                                    .error("No file to execute " + f);
                            // A missing script file ends the method before anything is sent.
                            return;
                        }
                    } catch (Exception e) {
                        log
                                .error("Failed to execute ssh script for "
                                        + exePath, e);
                        return;
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }

                // An empty target file name counts as no file, the same as null.
                boolean useOutputTargetFile = getExeOutputTargetFile() != null
                        && !getExeOutputTargetFile().equals("");
                // With neither capture nor a target file, the command is sent without collecting
                // its output.
                if (!this.isRetriveOutput() && !useOutputTargetFile) {
                    mgr.executeCommand(cmd, false);// no retrive output
                } else {
                    String sshOutput = null;
                    sshOutput = mgr
                            .executeCommand(cmd, true, useGlobalSshSession);
                    if (useOutputTargetFile) {

                        // Environment variables and task-data placeholders are filled into the
                        // file name before the account placeholders below.
                        String outputTargetFile = useOutputTargetFile ? ZalmerioUtil
                                .replaceWithEnvVariables(replaceStringfromTaskData(getExeOutputTargetFile()))
                                : null;
                        // replace the account placeholders in the target file name
                        Properties prop = new Properties();
                        // Account placeholders in the file name are replaced from the account. For
                        // example, "out_[HOST_NAME].log" for host "h1" becomes "out_h1.log".
                        prop.put("[ACCOUNT_NAME]", account.getAccountName());
                        prop.put("[HOST_NAME]", account.getHost());
                        prop.put("[USERNAME]", ((TelnetAccount) account)
                                .getUserName());
                        outputTargetFile = replaceStringfromTaskData(
                                outputTargetFile, prop);

                        File outputFile = new File(outputTargetFile);
                        File dir = outputFile.getAbsoluteFile().getParentFile();
                        boolean dirExists = true;
                        // Missing parent directories are created. If that fails, nothing is
                        // written and no error is recorded.
                        if (!dir.exists()) { // create all file dir if necessary
                            dirExists = dir.mkdirs();
                        }
                        if (dirExists) {

                            // The file is opened in append mode, so repeated runs accumulate in
                            // the same file.
                            PrintWriter pw = new PrintWriter(
                                    new FileOutputStream(outputFile, true));
                            // The prefix is a local timestamp, then the account name, host and
                            // user name, each in brackets followed by a space.
                            if (this.addOptionalParams) {
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "MM/dd/yyyy HH:mm:ss,SSS");
                                pw
                                        .print("["
                                                + sdf
                                                        .format(new Date(
                                                                System
                                                                        .currentTimeMillis()))
                                                + "] ");
                                pw.print("[" + account.getAccountName() + "] ");
                                pw
                                        .print("["
                                                + (account)
                                                        .getHost() + "] ");
                                pw.print("["
                                        + ((TelnetAccount) account)
                                                .getUserName() + "] ");
                            }
                            // Empty output still writes a newline, so every run leaves a line in
                            // the file.
                            if (sshOutput == null || sshOutput.length() == 0) {
                                pw.print("\n");
                            } else {
                                pw.print(sshOutput);
                            }
                            pw.flush();
                            pw.close();
                        }
                    }
                    if (this.isRetriveOutput()) {
                        this.setOutput(sshOutput);
                    }
                }
                // Only a non-empty manager error replaces errorMessage, so an earlier message is
                // not cleared by a clean run.
                if (mgr.getLastErrorMessage() != null
                        && mgr.getLastErrorMessage().length() > 0) {
                    this.setErrorMessage(mgr.getLastErrorMessage());
                }
                // The event line records the substituted path and arguments, not the script text
                // built from a file.
                if (this.writeToEvent) {
                    evtlog.info("[exe] Executable executed: Path=" + exePath
                            + " Arguments=" + exeArguments);
                }
            } catch (Exception e) {
                log.error("failed to execute executable task!", e);
            }
        }
    }

    public void executeExe() {
        try {
            Runtime run = Runtime.getRuntime();
            // the task data's placeholders are replaced in copies, so the fields keep their templates
            String exePath = replaceStringfromTaskData(this.exePath);
            String exeArguments = replaceStringfromTaskData(this.exeArguments);
            // Environment entries are split on single spaces, e.g. "A=1 B=2" gives {"A=1","B=2"},
            // so no value can contain a space.
            StringTokenizer token = new StringTokenizer(replaceStringfromTaskData(getExeEnvp()), " ");
            String[] envp = new String[token.countTokens()];
            int i = 0;
            while (token.hasMoreTokens()) {
                envp[i] = token.nextToken();
                i++;
            }
            File f = null;
            // An empty exeDir means no working directory, so Runtime.exec runs the process in the
            // current directory.
            if (getExeDir().equals("")) {
                f = null;
            } else {
                f = new File(ZalmerioUtil.replaceWithEnvVariables(replaceStringfromTaskData(getExeDir())));

            }
            // An empty environment is passed as null, so the child inherits this process's
            // environment.
            if (envp.length == 0) {
                envp = null;
            }
            // Runtime.exec splits this string on whitespace, so quotes inside the path or
            // arguments do not group words.
            String cmd = exePath + " " + exeArguments;
            if (log.isDebugEnabled()) {
                log.debug("running task execute command -" + cmd);
            }

            // Output is captured when the caller wants it kept or when a target file is
            // configured; otherwise the process is started without waiting.
            if (isRetriveOutput()
                    || (getExeOutputTargetFile() != null && !getExeOutputTargetFile().equals(""))) {
                // The host name falls back from host, to the whole argument string when it is
                // non-empty, to "localhost". For example, with host null and arguments "srv1",
                // [HOST_NAME] becomes "srv1".
                String hostName = host != null ? host : "localhost";
                if (host == null && exeArguments != null
                        && !exeArguments.equals("")) {
                    hostName = exeArguments;
                }
                // Both streams are drained on their own threads so that the child cannot block on
                // a full pipe while waitFor is waiting.
                Process process = run.exec(cmd, envp, f);
                InputStreamConsumer outputConsumer = new InputStreamConsumer(
                        process.getInputStream(), "OUTPUT");

                outputConsumer.start();
                InputStreamConsumer errorConsumer = new InputStreamConsumer(
                        process.getErrorStream(), "ERROR");

                errorConsumer.start();
                final int exitVal = process.waitFor();
                boolean consumersRunning = true;
                long start = System.currentTimeMillis();

                // After the exit, the consumers get up to CONSUMER_THREADS_TIMEOUT ms to finish,
                // checked every CONSUMER_THREADS_CHECK_INTERVAL ms. When the time runs out,
                // whatever they have collected so far is used.
                while (CONSUMER_THREADS_TIMEOUT > 0 && consumersRunning
                        && System.currentTimeMillis() - start <= CONSUMER_THREADS_TIMEOUT) {
                    if (!outputConsumer.isAlive() && !errorConsumer.isAlive()) {
                        consumersRunning = false;
                    } else {
                        Thread.sleep(CONSUMER_THREADS_CHECK_INTERVAL);
                    }
                }

                StringBuffer output;
                StringBuffer error;
                List list;
                // Exit code 0 keeps both streams and writes standard output to the target file.
                if (exitVal == 0) { // if exit code of process is 0, write
                    // output
                    output = new StringBuffer();
                    error = new StringBuffer();

                    list = outputConsumer.getMessages();
                    for (i = 0; list != null && i < list.size(); i++) {
                        String line = (String) list.get(i);
                        // Each consumer message is taken to begin with its tag plus one separator
                        // character, and that prefix is cut off. For example, "OUTPUT hello"
                        // becomes "hello".
                        line = line.substring("OUTPUT".length() + 1);
                        output.append(line + "\n");
                    }

                    list = errorConsumer.getMessages();
                    for (i = 0; list != null && i < list.size(); i++) {
                        String line = (String) list.get(i);
                        line = line.substring("ERROR".length() + 1);
                        error.append(line + "\n");
                    }
                    if (this.isRetriveOutput()) {
                        this.setOutput(output.toString());
                        this.setError(error.toString());
                    }

                    if (getExeOutputTargetFile() != null
                            && !getExeOutputTargetFile().equals("")) {
                        // Only [HOST_NAME] is replaced here, after environment variables and task
                        // data.
                        String outputTargetFile = ZalmerioUtil
                                .replaceWithEnvVariables(replaceStringfromTaskData(getExeOutputTargetFile()));
                        Properties prop = new Properties();
                        prop.put("[HOST_NAME]", hostName);
                        outputTargetFile = replaceStringfromTaskData(
                                outputTargetFile, prop);
                        File outputFile = new File(outputTargetFile);
                        File dir = outputFile.getAbsoluteFile().getParentFile();
                        boolean dirExists = true;
                        // Missing parent directories are created, and a failure skips the write
                        // silently.
                        if (!dir.exists()) { // create all file dir if necessary
                            dirExists = dir.mkdirs();
                        }
                        if (dirExists) {
                            PrintWriter pw = new PrintWriter(
                                    new OutputStreamWriter(
                                            new FileOutputStream(outputFile,
                                                    true)));
                            // The prefix here is only the timestamp and the host name.
                            if (this.addOptionalParams) {
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "MM/dd/yyyy HH:mm:ss,SSS");
                                pw
                                        .print("["
                                                + sdf
                                                        .format(new Date(
                                                                System
                                                                        .currentTimeMillis()))
                                                + "] ");
                                pw.print("[" + hostName + "] ");
                            }
                            // An empty output writes a lone newline so the run still leaves a
                            // line.
                            if (output.length() == 0) {
                                pw.print("\n");
                            } else {
                                pw.print(output);
                            }
                            pw.flush();
                            pw.close();
                        }
                    }
                } else { // if exit code of process is not 0, write error if
                    // necessary
                    error = new StringBuffer();
                    list = errorConsumer.getMessages();
                    for (i = 0; list != null && i < list.size(); i++) {
                        String line = (String) list.get(i);
                        line = line.substring("ERROR".length() + 1);
                        error.append(line + "\n");
                    }
                    if (this.isRetriveOutput()) {
                        this.setError(error.toString());
                    }
                    // errorMessage is set on every non-zero exit, even when the error text is
                    // empty.
                    this.setErrorMessage(error.toString());
                    // Error text goes to the target file only when writeErrorToFile is set, the
                    // text is non-empty and a target file is configured.
                    if (this.writeErrorToFile && error.length() > 0
                            && getExeOutputTargetFile() != null
                            && !getExeOutputTargetFile().equals("")) {
                        String outputTargetFile = ZalmerioUtil
                                .replaceWithEnvVariables(replaceStringfromTaskData(getExeOutputTargetFile()));
                        Properties prop = new Properties();
                        prop.put("[HOST_NAME]", hostName);
                        outputTargetFile = replaceStringfromTaskData(
                                outputTargetFile, prop);
                        File outputFile = new File(outputTargetFile);
                        File dir = outputFile.getAbsoluteFile().getParentFile();
                        boolean dirExists = true;
                        if (!dir.exists()) { // create all file dir if necessary
                            dirExists = dir.mkdirs();
                        }
                        if (dirExists) {
                            PrintWriter pw = new PrintWriter(
                                    new OutputStreamWriter(
                                            new FileOutputStream(outputFile,
                                                    true)));
                            if (this.addOptionalParams) {
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "MM/dd/yyyy HH:mm:ss,SSS");
                                pw
                                        .print("["
                                                + sdf
                                                        .format(new Date(
                                                                System
                                                                        .currentTimeMillis()))
                                                + "] ");
                                pw.print("[" + hostName + "] ");
                            }
                            if (error.length() == 0) {
                                pw.print("\n");
                            } else {
                                pw.print(error);
                            }
                            pw.flush();
                            pw.close();
                        }
                    }
                }
            } else {
                // This is fire-and-forget: stdin is closed, both streams are drained in the
                // background, and the method returns without waiting, so the exit code is never
                // seen.
                Process process = run.exec(cmd, envp, f);
                process.getOutputStream().close();
                new InputStreamConsumer(process.getInputStream(), "OUTPUT")
                        .start();
                new InputStreamConsumer(process.getErrorStream(), "ERROR")
                        .start();

            }
            if (this.writeToEvent) {
                evtlog.info("[exe] Executable executed: Path=" + exePath
                        + " Arguments=" + exeArguments);
            }

        } catch (Throwable e) {
            // Any failure, including a start failure or an interrupted wait, is recorded as
            // errorMessage.
            log.error("failed to execute executable task!", e);
            this.setErrorMessage(e.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.automation.tasks.XpoTask#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(Element elem) {
        // DOM getAttribute returns "" for a missing attribute, so a missing accountId becomes ""
        // and the task is treated as a local exe. addOptionalParams defaults to true when its
        // attribute is absent.
        super.setConfiguration(elem);
        this.setExePath(elem.getAttribute(ATT_EXE_PTH));
        this.setExeArgs(elem.getAttribute(ATT_EXE_ARG));
        this.setExeDir(elem.getAttribute(ATT_EXE_DIR));
        this.setExeEnvp(elem.getAttribute(ATT_EXE_ENVP));

        this.setAccountId(elem.getAttribute(ATT_ACCOUNT_ID));
        this.setExeOutputTargetFile(elem.getAttribute(ATT_OUTPUT_TARGET_FILE));
        this.setAddOptionalParams(XMLUtil.getAttribute(elem,
                ATT_ADD_OPTIONAL_PARAMS, true));
    }

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.automation.tasks.XpoTask#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // The class key is fixed, so a subclass is saved under this class's name.
        elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.exe.ExeTask");
        elem.setAttribute(ATT_EXE_PTH, this.getExePath());
        elem.setAttribute(ATT_EXE_ARG, this.getExeArgs());
        if (this.getExeDir() != null) {
            elem.setAttribute(ATT_EXE_DIR, this.getExeDir());
        }
        elem.setAttribute(ATT_EXE_ENVP, this.getExeEnvp());
        if (this.getAccountId() != null) {
            elem.setAttribute(ATT_ACCOUNT_ID, this.getAccountId());
        }
        if (this.getExeOutputTargetFile() != null) {
            elem.setAttribute(ATT_OUTPUT_TARGET_FILE, this
                    .getExeOutputTargetFile());
        }
        elem.setAttribute(ATT_ADD_OPTIONAL_PARAMS, String
                .valueOf(this.isAddOptionalParams()));
        return elem;
    }

    public String getType() {
        // The type is derived from accountId on every call rather than stored, so changing the
        // account id switches the execution path.
        if (accountId == null || accountId.length() == 0) {
            return TYPE_EXE;
        }
        return TYPE_SSH_EXE;

    }

    /**
     * @return Returns the exeArguments.
     */
    public String getExeArgs() {
        return exeArguments;
    }

    /**
     * @param _exeArguments
     *            The exeArguments to set.
     */
    public void setExeArgs(String _exeArguments) {
        // Null is stored as "" so that the command concatenation never produces "null".
        if (_exeArguments == null) {
            _exeArguments = "";
        }
        this.exeArguments = _exeArguments;
    }

    /**
     * @return Returns the exePath.
     */
    public String getExePath() {
        return exePath;
    }

    /**
     * @param exePath
     *            The exePath to set.
     */
    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    /**
     * @return Returns the exeDir.
     */
    public String getExeDir() {
        return exeDir;
    }

    /**
     * @param _exeDir
     *            The exeDir to set.
     */
    public void setExeDir(String _exeDir) {
        // Null is stored as "", which executeExe reads as having no working directory.
        if (_exeDir == null) {
            _exeDir = "";
        }
        this.exeDir = _exeDir;
    }

    /**
     * @return Returns the exeEnvp.
     */
    public String getExeEnvp() {
        return exeEnvp;
    }

    /**
     * @param _exeEnvp
     *            The exeEnvp to set.
     */
    public void setExeEnvp(String _exeEnvp) {
        // Null is stored as "", which executeExe turns into an inherited environment.
        if (_exeEnvp == null) {
            _exeEnvp = "";
        }
        this.exeEnvp = _exeEnvp;
    }

    /**
     * @return Returns the accountId.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @param accountId
     *            The accountId to set.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return Returns the exeOutputTargetFile.
     */
    public String getExeOutputTargetFile() {
        return exeOutputTargetFile;
    }

    /**
     * @return Returns the addOptionalParams.
     */
    public boolean isAddOptionalParams() {
        return addOptionalParams;
    }

    /**
     * @param addOptionalParams
     *            The addOptionalParams to set.
     */
    public void setAddOptionalParams(boolean addOptionalParams) {
        this.addOptionalParams = addOptionalParams;
    }

    /**
     * @param exeOutputTargetFile
     *            The exeOutputTargetFile to set.
     */
    public void setExeOutputTargetFile(String exeOutputTargetFile) {
        // Null is stored as "", which both execution paths treat as having no target file.
        if (exeOutputTargetFile == null) {
            this.exeOutputTargetFile = "";
        } else {
            this.exeOutputTargetFile = exeOutputTargetFile;
        }
    }

    
    /* (non-Javadoc)
     * @see zalmerio.eye.automation.tasks.XpoTask#updateTasks(zalmerio.eye.pack.PackingUnitIdsMaps)
     */
    public void updateTasks(PackingUnitIdsMaps idsMap) {
        // The account id is remapped through the packing unit's mapping; an id missing from the
        // mapping is kept as it is.
        if(idsMap==null || this.accountId==null) return;
        if(idsMap.getAccountsIdsMapping().containsKey(this.accountId)){
            this.accountId=(String)idsMap.getAccountsIdsMapping().get(this.accountId);
        }
    }

    public String getLongSummary() {
        // The summary shows the unsubstituted path template.
        return this.getExePath();
    }

    public String getDisplayType() {
        // The label follows getType, so it changes with the account id.
        if (this.getType().equals(ExeTask.TYPE_EXE)) {
            return "Batch Execution";
        }
        return "SSH Execution";
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isWriteErrorToFile() {
        return writeErrorToFile;
    }

    public void setWriteErrorToFile(boolean writeErrorToFile) {
        this.writeErrorToFile = writeErrorToFile;
    }

    public boolean isRetriveOutput() {
        return retriveOutput;
    }

    public void setRetriveOutput(boolean retriveOutput) {
        this.retriveOutput = retriveOutput;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isUseGlobalSshSession() {
        return useGlobalSshSession;
    }

    public void setUseGlobalSshSession(boolean useGlobalSshSession) {
        this.useGlobalSshSession = useGlobalSshSession;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
