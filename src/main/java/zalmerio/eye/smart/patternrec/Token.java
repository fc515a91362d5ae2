package zalmerio.eye.smart.patternrec;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class will handle a token (a relevant piece of the recognized document). Each token is defined by a REGULAR EXPRESSION and a TOKEN NUMBER.
 * The regular expression shows how all the possible strings that can be treated as this token look like.
 */
public class Token {

    private String token;
    private String type = "";
    private String regExp;
    private int tokenNumber;
    private Pattern p = Pattern.compile("(\\\\d)+");
    private static Logger log = Logger.getLogger(Token.class);

    /* a table with all regular expressions and their generalized form (the latter one is the form
       it is put into the token regexp)
     */

    //THE FIRST ONE OF EACH PAIR MUST MATCH THE STRING, NOT THE REGEXP
    //THE PATTERNS ARE TRIED IN ORDER, SO THE FIRST MATCHING ONE WINS

    public static final String[][] patterns = {
            {"(\\d)+", "\\d"},
            {"[\\w]+", "\\w+"},

            /* Regular expression for case: Event resource=HOST/world\.log:1-0. This regular expression represents all strings that contain at least one
             * upper or lower case letter, '_' or '\'', mixed with one of the following characters: '\\','.',':',',',digits,'@','!','=','$','/','-' or blanks.
             */
            {"[[a-zA-Z_'][\\\\.:,\\d@!=$/-]\\p{Blank}]*[a-zA-Z_'][[a-zA-Z_'][\\\\.:,\\d@!=$/-]\\p{Blank}]*", "\\w+"},

            /* cases that are valid as tokens but should be separated into different cathegories and not merged together */
            {"\\[", "\\["},
            {"\\]", "\\]"},
            {"\\*", "\\*"}
    };

    /**
     * creates a token for the given string with the given number tokenNumber.
     * @param token
     * @param tokenNumber
     */
    public Token(String token, int tokenNumber)
    {
        // If computeRegExp throws, for example on a null token, regExp keeps the \w+ default.
        // reformatRegExp runs either way. An empty token gives an empty regExp.
        this.token = token;
        this.regExp = "\\w+";
        try {
            this.regExp = computeRegExp(token);
        } catch (Exception ex) {
            log.error("Could not compute regular expression for string "+token,ex);
        }
        this.reformatRegExp();
        this.tokenNumber = tokenNumber;
    }

    /*
     * Merges two regExps into one. Always returns an empty string.
     */
     public static String mergeRegExp(String regExp1, String regExp2)
     {
         return new String();
    }

    /**
     * Computes the regular expression associated with a given instance of token.
     * @param testToken
     * @throws java.lang.Exception
     * @return String
     */
    String computeRegExp(String testToken)throws Exception
    {
        // partialTest holds the chars taken in so far by a pattern whose replacement has '+', and
        // auxRegExp holds that replacement. Both are written into myRegExp once an exact pattern
        // or a literal char follows. Examples: "abc" gives \w+, "123" gives \d\d\d (collapsed
        // later), "ab[" gives \w+\[ and "1a" gives \d\w+.
        String myRegExp = "", auxRegExp = "", partialTest = "";
        char temp[];
        boolean found = false;

        temp = testToken.toCharArray();

        /*
         * We have the vector with all chars from the string. The loop goes through all them trying to find pattern for
         * groups of chars, than if not found tries to find patterns with only one char. This helps in cases when we have
         * a letters followed by an exclamation mark, ot a reguler char is followed by a  '\' char and so on.
         */
        for (int i = 0; i < temp.length; i++)
        {
            found = false;

            //append the new element at the end of the string represented by this list.
            char aux =temp[i];

            //try to find matching for more than one char
            for(int j=0;j<patterns.length && !found; j++){
                // A digit is matched together with what is already held. So "a1" matches [\w]+ and
                // the digit joins the \w+ group, while a leading digit is written out as \d at
                // once.
                if(Pattern.matches(patterns[j][0], partialTest+aux)){
                    found = true;

                    //this is the case when we have within the group of token characters characters that are on + and others on exact match
                    //in order not to split by those characters we concatenate them in the smartRegExp and hope to find something more
                    //meningful latter
                    if(patterns[j][1].indexOf('+')>-1){
                        auxRegExp = patterns[j][1];
                        partialTest += aux;
                    }
                    else {
                        myRegExp = myRegExp.concat(auxRegExp.concat(patterns[j][1]));
                        partialTest = "";
                        auxRegExp = "";
                    }
                }
            }

            //we did not found a pattern for a group of chars so search for a pattern for just one char
            for(int j=0;j<patterns.length && !found && (partialTest.compareTo("")!=0); j++){
                if(Pattern.matches(patterns[j][0], String.valueOf(aux))){
                    myRegExp = myRegExp.concat(auxRegExp.concat(patterns[j][1]));
                    found = true;
                    partialTest = "";
                    auxRegExp = "";

                }
            }

            if(found==false){
                //this is the case when there is no match for the string or the character so in order to not forget them we put them into
                //the regexp as they are
                myRegExp = myRegExp.concat(auxRegExp.concat(""+aux));
                found = false;
                partialTest = "";
                auxRegExp = "";
            }


            //special case in whitch for example we have the ending star ex: fgbfdbs*
            if(found==true && i==temp.length-1){
                myRegExp = myRegExp.concat(auxRegExp);
                found = false;
                partialTest = "";
                auxRegExp = "";
            }


        }

        return myRegExp;
    }

    /**
     * It performs some formatings of the regexp (collapses repeated \d into a single \d, and turns a regexp with a \d followed later by a trailing \w+ into \w+)
     */
    void reformatRegExp()
    {

      //case of \d\d\d\d to be \d
      regExp=regExp.replaceAll("(\\\\d){2,}","\\\\d");

      // Any \d, or \d+, followed later by a trailing \w+ turns the whole regExp into \w+. For
      // example, \d\w+ from "1a" becomes \w+. A single-blank token matches no pattern and stays "
      // ", so it also becomes \w+.
      if(Pattern.matches(".*(\\\\d)(\\+)?.*(\\\\w)\\+",regExp) || regExp.equals(" ")) regExp="\\w+";

    }



    public String toString()
    {
        return "token: " + token + ", regExp: "+this.regExp;
    }

    /**
     * Gets the regular expression of the current token.
     * @return String
     */
    public String getRegExp()
    {
        return regExp;
    }

    /**
     * Gets the string token.
     * @return String
     */
    public String getToken()
    {
        return token;
    }

}
