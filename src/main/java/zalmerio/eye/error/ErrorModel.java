/*
 * Keeps an ordered list of error messages and a separate set of error parameters, and drops null
 * or blank input. Callers read the entries back as String arrays or as counts.
 */
package zalmerio.eye.error;

import java.util.HashSet;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ErrorModel {

    static public Logger log = Logger.getLogger(ErrorModel.class);
    static String empty = "";

    LinkedList errlist = null;

    /**
     * A HashSet, so a repeated parameter is stored once and getErrorParams returns the parameters
     * in no set order.
     */
    HashSet errParams = null;


    public ErrorModel() {
        errlist = new LinkedList();
        errParams = new HashSet();
    }


    public void addError(String errstr) {
        if (errstr == null || errstr.trim().equals(empty)) {
            return;
        }
        errlist.add(errstr);
    }

    /**
     * pos must be from 0 to the current count. LinkedList.add throws IndexOutOfBoundsException for
     * any other value, so pos 2 on a one-element list fails.
     */
    public void addErrorAt(String errstr, int pos) {
        if (errstr == null || errstr.trim().equals(empty)) {
            return;
        }
        errlist.add(pos, errstr);
    }

    public String[] getErrors() {
        String[] str = new String[errlist.size()];
        errlist.toArray(str);
        return str;
    }

    public int getErrorCount() {
        return errlist.size();
    }


    public void addErrorParam(String errParam) {
        if (errParam == null || errParam.trim().equals(empty)) {
            return;
        }
        errParams.add(errParam);
    }

    public String[] getErrorParams() {
        return (String[]) errParams.toArray(new String[errParams.size()]);
    }

    public int getErrorParamsCount() {
        return errParams.size();
    }




}
