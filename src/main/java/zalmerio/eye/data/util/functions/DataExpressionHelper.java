/*
 * Static helpers for expression text. They extract variable references, map column types to the
 * one-letter prefixes those references use, convert between the "->" and "#" forms, and turn a
 * syntax error into the number of the first failing line.
 */
package zalmerio.eye.data.util.functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.masks.MaskColumn;

public class DataExpressionHelper {
    
    /**
     * Matches lowercase letters followed by digits, such as "n3"; the letters are the type prefix
     * and the digits a one-based column number.
     */
    public static final Pattern VARIABLES_EXP_PATTERN = Pattern.compile("([a-z]+)(\\d+)");
           
    public static VariableInfo[] getVariableInfoFromExp(String exp) {
        VariableInfo vi;
        Object obj;
        ArrayList var = new ArrayList();
        if (exp != null && exp.length() > 0) {
            Matcher m = VARIABLES_EXP_PATTERN.matcher(exp);
            int idx = 0;
            while (m.find()) {
                String type = m.group(1);
                String index = m.group(2);
                // Only single-letter prefixes count. In "xn3" the greedy match is the whole "xn3",
                // which is skipped, so no n3 variable is produced.
                if (type == null || type.length() != 1 || index == null || index.length() <= 0) {
                    continue;
                }
                try {
                    idx = Integer.parseInt(index);
                    obj = "";
                    if (type.equals("n") || type.equals("d")) {
                        obj = new Double(0.0d);
                    }
                    // The key is the whole match and the index is zero-based, so "d2" reads column
                    // 1 with default 0.0, while "s2" defaults to an empty string. "f" references
                    // become function variables that the caller must supply.
                    vi = new VariableInfo(m.group(0), idx - 1, obj);
                    if (type.equals("f")) {
                        vi.setType("function");
                    }
                    var.add(vi);
                } catch (Exception  e) { }
            }
        }
        return (VariableInfo[])var.toArray(new VariableInfo[var.size()]);        
    }
    
    
    public static String getTypeForColumn(MaskColumn mc) {
        return getTypeForColumn(mc.getType());
    }
    
    public static String getTypeForColumn(String type) {
        // Any type other than number or date maps to "s".
        if (type.equals("number")) {
            return "n";
        } else if (type.equals("date")) {
            return "d";
        } else {
            return "s";
        }
    }
    
    // "->" in expressions is written as "#" in functions
    public static String updateExpressionToFunction(String expression) {
        if (expression == null) {
            return null;
        }
        // Both arguments are regular expressions; the replacement "\\#" yields a plain "#".
        return expression.replaceAll("\\-\\>", "\\#");
    }
    
    public static String updateFunctionToExpression(String function) {
        if (function == null) {
            return null;
        }
        return function.replaceAll("\\#", "\\-\\>");
    }
    
    public static boolean testExpression(DataExpression de) throws Exception {
        String exp = null;
        HashMap vars = new HashMap();
        try {
            de.initExpression();
            de.test(vars);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                return true;
            }
            message = message.toLowerCase();
            if (message.indexOf("syntax error") < 0) {
                return true;
            }
            exp = de.getExpression();
            if (e instanceof DataExpressionException) {
                String s = ((DataExpressionException)e).getExpression();
                if (s != null && s.length() > 0) {
                    exp = s.trim();
                }                
            }
            // find the first line at which the expression stops compiling
            String strs[] = exp.split("\r?\n");
            StringBuffer buf = new StringBuffer();
            DataExpression de1 = null;
            for (int i = 0; i < strs.length; i++) {
                buf.append(strs[i]).append("\n");
                try {
                    de1 = new DataExpression();
                    de1.testExpression(buf.toString(), new HashMap());
                    de1.test(new HashMap());
                } catch (Exception ce) {
                    throw new IllegalArgumentException("syntax error in line " + (i + 1) + " - " + strs[i]);
                }
            }                
            throw e;
        }
        return true;
    }
}
