package zalmerio.eye.data.util.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.DataPatternTransformerQuery;

/**
 * Special RegExp data transofmrer that masks sensitive data.
 * It masks every match of the parameter group
 */
public class MaskerDataTransformer extends RegExpDataTransformer{

    /** mask string */
    public static final String MASKER = Configuration.getInstance().getPropertiesManager().getProperty("logview.dataMasker", "*******");
    
    public MaskerDataTransformer(){
        super(null, -1, -1);
    }

    public MaskerDataTransformer(String regexp, int colIndex, int refIndex){
        super(regexp, colIndex, refIndex);
    }

    /**
     * Transform given data pattern. Only strings in columns will be masked 
     * @param data to transform
     * @return transformed data - same as passed
     */
    public Object[] transformDataPattern(Object[] data){
        // The text is read from refIndex when it is set, otherwise from colIndex itself. The
        // result always goes to colIndex. Each match of group groupNumber is replaced by MASKER
        // and the surrounding text is kept, so "id=1234 ok" with 1234 in the group becomes
        // "id=******* ok" under the default mask. When groupNumber is not positive the text is
        // copied unchanged.
        if(p != null && data != null && colIndex >= 0){
            Object key = data[refIndex == -1 ? colIndex : refIndex];

            if(key != null){
                String str = key.toString();
                StringBuffer sb = new StringBuffer();
                int start = -1;
                int end = 0;
                Matcher matcher = p.matcher(key.toString());
                //replace parts
                while (groupNumber > 0 && matcher.find()) {
                    start = matcher.start(groupNumber);
                    if(start == -1) { continue; }
                    if(start > end){
                        sb.append(str.substring(Math.max(end, 0), start));
                    }
                    end = matcher.end(groupNumber);
                    sb.append(MASKER);
                }
                if(end < str.length()){
                    sb.append(str.substring(end));
                }
                
                data[colIndex] = sb.toString();
            }
        } else if(data != null && colIndex >= 0 && data.length > colIndex){
            data[colIndex] = "";
        }
        return data;
    }

    /**
     * Mask given string.
     * @param value to mask
     * @return masked string
     */
    public String maskString(String value) {
        StringBuffer sb = new StringBuffer();
        int start = -1;
        int end = 0;
        Matcher matcher = p.matcher(new String(value));
        //replace parts
        while (groupNumber > 0 && matcher.find()) {
            start = matcher.start(groupNumber);
            if(start == -1) { continue; }
            if(start > end){
                sb.append(value.substring(Math.max(end, 0), start));
            }
            end = matcher.end(groupNumber);
            sb.append(MASKER);
        }
        if(end < value.length()){
            sb.append(value.substring(end));
        }
        
        return sb.toString();
    }

    /**
     * Set regular expression to be used.
     * @param regexp to use
     */
    public void setRegexp(String regexp){
        // The field keeps the expression as given. Wrapping and escaping apply only to the
        // compiled pattern.
        this.regexp = regexp;
        if(regexp != null && regexp.length() > 0){
            //mark whole expression as group
            if(groupNumber > 0 && !regexp.matches(".*\\(.*\\).*"))
                regexp = "(" + regexp + ")";
            
            //escape RegExp special characters
            String re = regexp.replaceAll("(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))]", "\\\\$0");
            //compute the group number from the part before the parameter
            String startRegExp = "";
            int index = re.indexOf("[XPLG_PARAM"); 
            if(index != -1){
                startRegExp = re.substring(0, index);
                // The parameter's group number is one more than the groups counted before the
                // placeholder, so masking targets exactly the parameter's capture.
                groupNumber = getNumberOfGroups(startRegExp) + 1;
            }
            // Backslashes are doubled because replaceAll treats them as escapes in the replacement
            // string.
            String wildcardString = "(" + findWildcardString(re).replaceAll("\\\\", "\\\\$0") + ")";
            re = re.replaceAll("\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);
            
            // DOTALL lets '.' match line breaks, so multi-line values are masked too.
            p = Pattern.compile(re, Pattern.DOTALL);
        } else {
            // With no pattern, transformDataPattern clears the column instead of masking.
            p = null;
        }
    }


    /**
     * Applies only when the query asks for masked data.
     */
    public boolean isUseable(DataPatternTransformerQuery query) {
        return query.isMaskData();
    }
}
