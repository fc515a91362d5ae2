/*
 * Reads, writes and deletes Windows registry entries by running the reg command-line tool and
 * parsing its text output. Each public call builds a quoted reg query, add or delete command,
 * optionally prefixed with a remote machine name. It runs the command through ExeTask with output
 * capture. For queries, the output is parsed into a RegistryKeyData that holds sub-keys and
 * name-to-data values. The only state kept between calls is logRegistryCalls.
 */
package zalmerio.eye.tools;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.exe.ExeTask;

public class WinRegistryReader {
    static Logger log = Logger.getLogger(WinRegistryReader.class);

    static final String REG_QUERY_COMMAND = "reg query";
    static final String REG_ADD_COMMAND = "reg add";
    static final String REG_DELETE_COMMAND = "reg delete";
    static final String ROOT_KEYS_PREFIX = "HKEY_";
    /**
     * Passed to ExeTask as its write-to-event setting on every command.
     */
    protected boolean logRegistryCalls = true;

    /**
     * Returns null when the key is null, the command gave no output, or the value name is absent
     * from the parsed output.
     */
    public String readRegistryValue(String machine, String registryKey, String registryDataName) {
        String registryValue = null;
        RegistryKeyData registryKeyData = null;
        registryKeyData = readRegistryKeyData(machine, registryKey);
        if (registryKeyData != null) {
            registryValue = registryKeyData.getDataValue(registryDataName);
        }
        return registryValue;
    }

    /**
     * Holds RegistryKey objects, one per HKEY_ line other than the queried key; null when nothing
     * could be read.
     */
    public ArrayList getRegitrySubKeys(String machine, String registryKey) {
        ArrayList subKeys = null;
        RegistryKeyData registryKeyData = null;

        registryKeyData = readRegistryKeyData(machine, registryKey);
        if (registryKeyData != null) {
            subKeys = registryKeyData.getSubKeys();
        }
        return subKeys;
    }

    /**
     * Returns the live map of trimmed value names to data text, not a copy.
     */
    public HashMap readAllRegistryKeyDatas(String machine, String registryKey) {
        RegistryKeyData registryKeyData = null;
        registryKeyData = readRegistryKeyData(machine, registryKey);
        if (registryKeyData != null) {
            return registryKeyData.getAllDatas();
        }
        return null;
    }

    /**
     * A null key is rejected before any command is built, so every public read returns null for
     * it.
     */
    private RegistryKeyData readRegistryKeyData(String machine, String registryKey) {
        if (registryKey == null) {
            return null;
        }
        String processCommand = null;
        String processOutput = null;
        RegistryKeyData registryKeyData = null;

        processCommand = constructRegistryQueryCommand(machine, registryKey);

        processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());
        if (processOutput != null) {
            registryKeyData = parseProcessOutput(processOutput, registryKey);
        }

        return registryKeyData;
    }

    public void writeRegistryKeyData(String registryKey, String valueName, String data) {
        writeRegistryKeyData(null, registryKey, valueName, null, data);
    }

    public void writeRegistryKeyData(String machine, String registryKey, String valueName, String dataType, String data) {
        String processCommand = null;
        String processOutput = null;

        processCommand = constructRegistryAddCommand(machine, registryKey, valueName, dataType, data);

        processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());
        if (processOutput != null) {
            parseProcessOutput(processOutput, registryKey);
        }
    }

    public void removeRegistryKey(String registryKey, String valueName) {
        removeRegistryKey(null, registryKey, valueName);
    }

    /**
     * With a null or empty value name no /v switch is added, so the command names only the key.
     */
    public void removeRegistryKey(String machine, String registryKey, String valueName) {
        String processCommand = null;
        String processOutput = null;

        processCommand = constructRegistryDeleteCommand(machine, registryKey, valueName);

        processOutput = executeLocalProcess(processCommand, false, isLogRegistryCalls());
        if (processOutput != null) {
            parseProcessOutput(processOutput, registryKey);
        }
    }

    /**
     * Quotes the whole path so spaces stay in one argument. With machine "srv1" and key "HKLM\X"
     * the result is reg query "\\srv1\HKLM\X". Null, empty or "localhost" means the local
     * registry.
     */
    private String constructRegistryQueryCommand(String machine, String registryKey) {
        StringBuffer processCommand = new StringBuffer();
        processCommand.append(REG_QUERY_COMMAND);
        processCommand.append(" ");
        processCommand.append("\"");
        if (!(machine == null || machine.equals("") || machine.equals("localhost"))) {
            processCommand.append("\\\\");
            processCommand.append(machine);
            processCommand.append("\\");
        }
        processCommand.append(registryKey);
        processCommand.append("\"");

        return processCommand.toString();
    }

    /**
     * Each switch is added only for a non-empty argument.
     * writeRegistryKeyData("HKEY_CURRENT_USER\A", "v", "1") builds reg add "HKEY_CURRENT_USER\A"
     * /v v /d "1" /f, leaving the data type to reg.
     */
    private String constructRegistryAddCommand(String machine, String registryKey, String valueName, String dataType, String data) {
        StringBuffer processCommand = new StringBuffer();
        processCommand.append(REG_ADD_COMMAND);
        processCommand.append(" ");
        processCommand.append("\"");
        if (!(machine == null || machine.equals("") || machine.equals("localhost"))) {
            processCommand.append("\\\\");
            processCommand.append(machine);
            processCommand.append("\\");
        }
        processCommand.append(registryKey);
        processCommand.append("\"");
        if (valueName != null && valueName.length() > 0) {
            processCommand.append(" /v ");
            processCommand.append(valueName);
        }
        if (dataType != null && dataType.length() > 0) {
            processCommand.append(" /t ");
            processCommand.append(dataType);
        }
        if (data != null && data.length() > 0) {
            processCommand.append(" /d ");
            processCommand.append("\"" + data + "\"");
        }
        // /f makes reg act without asking for confirmation, which would otherwise wait for input.
        processCommand.append(" /f");

        return processCommand.toString();
    }

    private String constructRegistryDeleteCommand(String machine, String registryKey, String valueName) {
        StringBuffer processCommand = new StringBuffer();
        processCommand.append(REG_DELETE_COMMAND);
        processCommand.append(" ");
        processCommand.append("\"");
        if (!(machine == null || machine.equals("") || machine.equals("localhost"))) {
            processCommand.append("\\\\");
            processCommand.append(machine);
            processCommand.append("\\");
        }
        processCommand.append(registryKey);
        processCommand.append("\"");
        if (valueName != null && valueName.length() > 0) {
            processCommand.append(" /v ");
            processCommand.append(valueName);
        }
        processCommand.append(" /f");

        return processCommand.toString();
    }

    /**
     * Returns ExeTask's captured standard output, which parseProcessOutput works from; the error
     * text is read only for the optional log line.
     */
    private static String executeLocalProcess(String processCommand, boolean writeErrorToLog, boolean logExecution) {

        ExeTask exe = new ExeTask();
        exe.setRetriveOutput(true);
        exe.setExePath(processCommand);
        exe.setDoRegister(false);
        exe.setWriteToEvent(logExecution);
        exe.execute();
        String result = exe.getOutput();
        String error = exe.getError();

        if (writeErrorToLog) {
            log.error("Failed to execute process " + processCommand + ", error was " + error);
        }

        return result;
    }

    /**
     * Drains standard output and standard error on two threads so the child cannot block on a full
     * pipe; output is returned only for exit code 0.
     */
    private String _executeLocalProcess(String processCommand, boolean writeErrorToLog) {
        String processOutput = null;
        Process p = null;
        InputConsumer in = null;
        InputConsumer err = null;
        Thread inThread = null;
        Thread errThread = null;

        if (log.isDebugEnabled()) {
            log.debug("Executing process " + processCommand);
        }

        try {
            p = Runtime.getRuntime().exec(processCommand);

            in = new InputConsumer(p.getInputStream());
            inThread = new Thread(in);
            inThread.start();

            err = new InputConsumer(p.getErrorStream());
            errThread = new Thread(err);
            errThread.start();

            int exitVal = p.waitFor();
            if (exitVal == 0) {
                processOutput = in.getPrompt();
            } else {
                if (writeErrorToLog) {
                    log.error("Failed to execute process " + processCommand + ", exit value was " + exitVal);
                }
            }

        } catch (Exception e) {
            log.error("Failed to create process " + processCommand, e);
        } finally {
            // Consumers are stopped through their flag and their threads interrupted on every
            // path.
            if (in != null) {
                in.dispose();
                inThread.interrupt();
                inThread = null;
            }
            if (err != null) {
                err.dispose();
                errThread.interrupt();
                errThread = null;
            }
        }

        return processOutput;
    }

    /**
     * Relies on reg query's layout: key lines start in the first column, while value lines are
     * indented.
     */
    private RegistryKeyData parseProcessOutput(String processOutput, String registryKey) {
        RegistryKeyData registryKeyData = new RegistryKeyData();
        StringTokenizer lines = new StringTokenizer(processOutput, "\n");
        String currentLine = null;
        String currentSubKey = null;

        while (lines.hasMoreTokens()) {
            currentLine = lines.nextToken();

            // Lines are split on "\n" only, so each may still end in "\r"; trimming removes it,
            // and a line holding only "\r" becomes empty and is skipped.
            if (!currentLine.startsWith(" ")) { // sub key

                currentLine = currentLine.trim();

                if (currentLine.equals("")) {
                    continue;
                }

                // Skips the echo of the queried key; the match is exact after trimming, so a key
                // spelled differently from reg's echo is not skipped.
                if (currentLine.equals(registryKey)) {
                    continue;
                }

                currentSubKey = currentLine.trim();
                // Only lines beginning with HKEY_ become sub-keys, so other unindented lines are
                // dropped.
                if (currentSubKey.startsWith(ROOT_KEYS_PREFIX)) {
                    registryKeyData.addSubKey(new RegistryKey(currentSubKey));
                }
            } else {
                currentLine = currentLine.trim();
                // split data name, data type, data value
                Pattern p = Pattern.compile("(.+)\\s+(REG_\\w+)\\s+(.+)");
                Matcher m = p.matcher(currentLine);
                String name = null;
                String data = null;
                if (m.matches()) {
                    name = m.group(1);
                    data = m.group(3);

                    if (name != null && data != null) {
                        registryKeyData.addData(name, data);
                    }
                }
            }
        }

        return registryKeyData;
    }

    /**
     * Reads one value from a key on the local machine and prints it.
     */
    public static void main(String[] args) {

        WinRegistryReader reader = new WinRegistryReader();
        String value = reader.readRegistryValue(null, "HKEY_LOCAL_MACHINE\\SOFTWARE\\SolarWinds\\Syslogd", "instpath");
        System.out.println(value);
    }

    public class RegistryKey {
        String key;
        int index;

        /**
         * index is the last backslash, or -1 when there is none, so getName gives "Foo" for
         * "HKEY_LOCAL_MACHINE\SOFTWARE\Foo", or the whole key when it has no backslash.
         */
        RegistryKey(String key) {
            this.key = key;
            index = key.lastIndexOf("\\");
        }

        public String getPath() {
            return key;
        }

        public String getName() {
            return key.substring(index + 1);
        }
    }

    /**
     * Names are trimmed both when stored and when looked up, so surrounding spaces never affect a
     * match; a repeated name keeps the last data.
     */
    class RegistryKeyData {
        private ArrayList subKeys = new ArrayList();
        private HashMap datas = new HashMap();

        void addSubKey(RegistryKey subKey) {
            if (subKey != null) {
                subKeys.add(subKey);
            }
        }

        ArrayList getSubKeys() {
            return subKeys;
        }

        void addData(String name, String data) {
            if (name != null && data != null) {
                datas.put(name.trim(), data);
            }
        }

        String getDataValue(String registryDataName) {
            if (registryDataName == null) {
                return null;
            }
            return (String) datas.get(registryDataName.trim());
        }

        public HashMap getAllDatas() {
            return datas;
        }
    }

    /**
     * Collects a process stream one byte at a time, casting each byte to a char, so multi-byte
     * characters are not decoded.
     */
    class InputConsumer implements Runnable {

        InputStream is = null;
        StringBuffer prompt = null;
        boolean isStopped = false;

        public InputConsumer(InputStream is) {
            this.is = is;
        }

        public void run() {
            prompt = new StringBuffer();
            BufferedInputStream bis = new BufferedInputStream(is);
            int read = 0;
            // Stops at end of stream, or once dispose sets isStopped, which is checked between
            // reads.
            while (!isStopped && read > -1) {
                try {
                    read = bis.read();
                    if (read > -1) {
                        // Appends under the same lock as getPrompt and clearPrompt, so readers see
                        // a consistent buffer while the thread is still filling it.
                        synchronized (this) {
                            prompt.append((char) read);
                        }
                    }
                } catch (Exception e) {
                    if (!(e instanceof InterruptedException))
                        log.error("Failed to consume input", e);
                }
            }
        }

        /**
         * Returns null, not an empty string, when nothing has been read yet.
         */
        public synchronized String getPrompt() {
            if (hasPrompt()) {
                return prompt.toString();
            }
            return null;
        }

        public synchronized boolean hasPrompt() {
            if (prompt != null && prompt.length() > 0) {
                return true;
            }
            return false;
        }

        public synchronized void clearPrompt() {
            prompt = new StringBuffer();
        }

        public void dispose() {
            isStopped = true;
        }
    }

    public boolean isLogRegistryCalls() {
        return logRegistryCalls;
    }

    public void setLogRegistryCalls(boolean logRegistryCalls) {
        this.logRegistryCalls = logRegistryCalls;
    }

}
