package zalmerio.eye.smart.patternrec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.smart.patternmap.PatternMapManager;
import zalmerio.eye.util.DateConstructor;

/**
 * Detects line patterns in two passes. multiLine groups lines by shared leading text, then
 * processWithoutPreparing tokenizes each line and merges lines whose token lists are compatible.
 * The instance keeps state from the last call (delimiter, line groups, bestPattern), and
 * prepareResult and PatternOutput read that state.
 */
public class PatternDetector implements PatternDetectorModel
{
   /**
    * Groups of input lines sharing a common prefix, used to detect multi-line records.
    */
   private ArrayList multiLinePattern = new ArrayList();
   private boolean isMultiLine = false;
   private int maxTokens = 10; //initial capacity of a line's token list
   private String bestPattern = "";
   private int multiLineLength = 0;

   private String delimiter = "";
   private int numberOfLines;
   /**
    * A full match needs exactly one run of digits, so "v12a" matches and "1a2" does not.
    */
   public static Pattern numberPattern = Pattern.compile("(\\D)*(\\d)+(\\D)*");
   public static Pattern sChar = Pattern.compile("[\\(\\)\\[\\]\\\\.\\|\\t:,<>@!=/-]+");
   /**
    * Matches four dot-separated runs of one to three digits anywhere in the token; such tokens are
    * never tried as dates.
    */
   public static Pattern ipPattern = Pattern.compile(".*(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}.*");
   public static Pattern wordPattern = Pattern.compile(".*[a-zA-Z]+.*");
   /**
    * Matches two digit runs separated by non-digits, as in "12:30".
    */
   public static Pattern datePattern = Pattern.compile(".*(\\d){1,4}(\\D)+(\\d){1,4}.*");
   public static Pattern fullDatePattern = Pattern.compile("(\\d){1,4}[/\\.-](\\d){1,4}[/\\.-](\\d){1,4}");

   static String[] priorities;
   /**
    * LOGS_CONF_DIR must contain "logsconf"; otherwise substring(0, -1) throws and the class fails
    * to initialize.
    */
   static String file = SiteManagment.LOGS_CONF_DIR.substring(0, SiteManagment.LOGS_CONF_DIR.lastIndexOf("logsconf"))+"general/priorities";
   static
   {
      try
      {
         // Only the first line is read, and it is split on single spaces. Any failure, including
         // an empty file, is swallowed and leaves priorities null.
         BufferedReader br = new BufferedReader(new FileReader(file));
         String line = br.readLine();
         priorities = line.split(" ");
      }
      catch(Exception e)
      {}
   }

   public PatternDetector()
   {
   }

   public PatternOutput process(PatternInput input)
   {
      PatternOutput output = processWithoutPreparing(input);
      if (output != null)
      {
         // rescan works on LogPattern objects. The setResult call after it replaces them with the
         // Strings from prepareResult, so the returned output holds Strings and cannot be
         // rescanned.
         output.rescan(this);
         //prepare the output
         output.setResult(prepareResult(output));
      }
      return output;
   } //end of method process


   public PatternOutput[] processAndGetBothFormats(PatternInput input)
   {
      PatternOutput[] array = new PatternOutput[2];
      //array[0] will contain different levels of profound patterns
      //array[1] will contain the full patterns
      array[1] = processWithoutPreparing(input);
      // ArrayList.clone is shallow, so both outputs share the same LogPattern objects. Any change
      // the rescan of array[0] makes to a pattern is also visible through array[1].
      array[0] = array[1] == null ? null : (PatternOutput) array[1].clone();
      if (array[0] != null)
      {
         array[0].rescan(this);
         array[0].setResult(prepareResult(array[0]));
      }
      return array;
   } //end of method processAndGetBothFormats


   /**
    * Calls multiLine before tokenizing because it sets isMultiLine, the groups read by
    * getPatternString, bestPattern and multiLineLength. None of these are reset, so a second call
    * on the same instance adds to the earlier groups.
    */
   public PatternOutput processWithoutPreparing(PatternInput input)
   {
      //find log delimiter:
      DelimiterFinder df = new DelimiterFinder();
      delimiter = df.findDelimiter(input);
      // \p{Print} matches exactly one printable ASCII character, space included. A tab or such a
      // character escaped with a backslash is accepted too. Anything else returns null here, and
      // the callers then return null as well.
      if (!Pattern.matches("\\\\?\\p{Print}|\\t", delimiter))
      {
         return null;
      }

      //this part detects whether the input has multi line patterns:
      multiLine(input, 3);

      String[] tokens;

      boolean inDateString;
      ArrayList outputTokens = new ArrayList(maxTokens);
      LogPattern lp0;
      PatternOutput output = new PatternOutput();
      OutputToken ot;

      int j;
      int m;
      int m1;
      int m2;
      int r;
      boolean emptyLine = true;
      int i;
      int l;
      int k = 1;
      boolean fullDatePatternFound;
      int ts;
      int indexFirstDateToken;
      String pp;
      Token t;
      String s;
      String[] sArray;
      String token;
      String line;
      DateConstructor dc;
      String dateString;
      String dSymbols;
      int tabs;
      numberOfLines = input.getRecordsCount();

      for (i = 0; i < input.getRecordsCount(); i++)
      {
         outputTokens = new ArrayList(maxTokens);
         line = (String) input.getRecordAt(i);
         // delimiter is used as a regex. Each extra delimiter in a run yields an empty field, and
         // trailing empty fields are dropped, which is why trailing delimiters are measured
         // separately below.
         tokens = line.split(delimiter);
         pp = "";
         if (isMultiLine)
         {
            pp = getPatternString(i);
         }
         // Empty lines are still tokenized but never added as patterns.
         emptyLine = (line.compareTo("") == 0);

         //In case the line contains a full date pattern like: 08/10/2007
         //ending field of this date (2007 in the example above) should not be treated
         //as time pattern.
         fullDatePatternFound = fullDatePattern.matcher(line).find();
         int delimiterOccurences = 0;

         l = 0; //token counter
         s = "";
         dateString = "";
         inDateString = false;
         dc = new DateConstructor();
         indexFirstDateToken = 0;
         for (j = 0; j < tokens.length; j++) //This loop constructs the output token list of the current line
         {
            s = tokens[j];
            tabs = 0;

            if (s.compareTo(delimiter) != 0 && s.compareTo("") != 0)
            {
               // Tabs inside a field split it further; blank pieces are skipped.
               sArray = s.split("\t");

               tabs = sArray.length;
               for (ts = 0; ts < tabs; ts++)
               {
                  if (sArray[ts].trim().equals(""))
                  {
                     continue;
                  }
                  //ak je ts > 0 - sme v poli za tabom - prida sa tab na zaciatok pola:
                  if (ts > 0)
                  {
                     // Each non-blank piece after a tab gets its own tab token before it. That
                     // token records a delimiter count of 0 and resets the running count.
                     t = new Token("\t", l);
                     ot = new OutputToken(t.getToken(), t.getRegExp(), l, delimiter);
                     ot.setDelOccurences(0);
                     delimiterOccurences = 0;
                     outputTokens.add(l, ot);
                     l++;
                  }
                  token = sArray[ts];
                  t = new Token(token, l);
                  ot = new OutputToken(t.getToken(), t.getRegExp(), l, delimiter);
                  // s is the whole field, not the tab piece. pp is empty in single-line mode, so
                  // no token is marked as prefix there.
                  if (pp.indexOf(s) != -1)
                  {
                     ot.setPrefixToken(true);
                  }
                  // The count is 0 before the first token and 1 after each token, and it grows
                  // with every empty field. Only counts other than 1 are recorded. With a space
                  // delimiter, "a  b" splits to ["a", "", "b"], so "b" gets 2.
                  if (delimiterOccurences != 1)
                  {
                     ot.setDelOccurences(delimiterOccurences);
                  }
                  // && binds tighter than ||, so the tab-delimiter and full-date exclusions only
                  // stop plain numbers like "2007" from being tried as dates. A token counts as a
                  // date when DateConstructor returns a non-empty format for it with a leading
                  // space.
                  if (!ipPattern.matcher(token).matches() && (wordPattern.matcher(token).matches() || datePattern.matcher(token).matches() || numberPattern.matcher(token).matches() &&
                        !delimiter.equals("\t") && !fullDatePatternFound) &&
                        !dc.getDateFormat(" " + token).equals(""))
                  {
                     dSymbols = dc.getLastMatchedSymbols().trim();
                     ot.setDateString(dSymbols);
                     if (!inDateString)
                     {
                        indexFirstDateToken = l;
                     }
                     inDateString = true;
                     // Symbols of consecutive date tokens are concatenated so that
                     // checkDatePattern judges the whole run together.
                     dateString += dSymbols;
                  }
                  else
                  {
                     inDateString = false;
                     if (l > 0 && !dateString.equals(""))
                     {
                        checkDatePattern(outputTokens, indexFirstDateToken, dateString);
                     }
                     dateString = "";
                  }
                  outputTokens.add(l, ot);
                  l++;
                  delimiterOccurences = 1;
               }
            }
            else
            {
               delimiterOccurences++;
            }
         } //ends for()

         // A date run that reaches the end of the line is checked here, since no non-date token
         // closed it.
         if (l > 0 && !dateString.equals(""))
         {
            checkDatePattern(outputTokens, indexFirstDateToken, dateString);
         }
         // m is the number of characters after the last occurrence of the last field. For "a b  "
         // with a space delimiter, m1 = 5 and m2 = 3, so one token of two spaces is added. An
         // empty or all-delimiter line leaves s empty and m = 0.
         m1 = line.length();
         m2 = line.lastIndexOf(s) + s.length();
         m = m1 - m2;

         if (m > 0)
         {
            StringBuffer sb = new StringBuffer();
            for (r = 0; r < m; r++)
            {
               sb.append(delimiter);
            }
            t = new Token(sb.toString(), l);
            ot = new OutputToken(t.getToken(), t.getRegExp(), l, delimiter);
            ot.setDelimiterToken(true);
            outputTokens.add(l, ot);
            l++;
         }

         if (!emptyLine)
         {
            // Pattern numbers are 1-based line numbers, the same numbering used for group ids and
            // matchingLines.
            lp0 = new LogPattern(outputTokens, delimiter, i + 1, l);
            output.addLogPattern(lp0);

            if (i > 0)
            {
               // The new pattern is always the last entry; updateResultList merges it into the
               // first earlier pattern that accepts it.
               output.updateResultList(output.getResult().size() - 1, false, this, isMultiLine); //here the output object remains unsorted
            }
         }
      }
      return output;
   } //end of method processWithoutPreparing

   /**
    * Clears the date strings of the tokens from 'begin' on, unless the collected
    * date symbols contain a full date (d, M, y) or a full time (H, m, s).
    * @param list: token list
    * @param begin: the index of the first token to reset
    * @param dateString: collected date symbols
    */
   void checkDatePattern(ArrayList list, int begin, String dateString)
   {
      // The checks are case-sensitive: "ddMMyy" passes, while "HHmm" fails because it has no 's'.
      boolean dateFormulaValid = ((dateString.indexOf('d') != -1 && dateString.indexOf('M') != -1 && dateString.indexOf('y') != -1) ||
            (dateString.indexOf('H') != -1 && dateString.indexOf('m') != -1 && dateString.indexOf('s') != -1));
      //if formula is not valid, all tokens assigned to it will be reset
      if (!dateFormulaValid)
      {
         // Clears every token from begin to the current end of the list.
         for (int i = begin; i < list.size(); i++)
         {
            OutputToken ot = (OutputToken) list.get(i);
            ot.setDateString("");
         }
      }
   } //end of method checkDatePattern


   String[] tabSplit(String text)
   {
      return text.split("\\t");
   }

   /**
    * Starts at 1 because it is created on the first occurrence of a character or line order.
    */
   public static class Counter
   {
      public Counter()
      {
         n = 1;
      }

      int n;
   }

   /**
    * Picks the most frequent character that is not a letter, a digit or in noDel, and returns
    * space when none qualifies. The result is meant as a regex for String.split.
    */
   String findDelimiter(PatternInput input)
   {
      if (isTabDelimited(input))
      {
         return String.valueOf('\t');
      }
      //otherwise search for the best delimiter:
      char del = ' ';
      char d;
      int k;
      int maxOccurences = 0;
      HashMap chars = new HashMap();
      Pattern noDel = Pattern.compile("[\\[\\]\\(\\)\\.\\*=_:\"/]"); //pattern of forbidden delimiters
      String line;
      String sDate;
      for (int i = 0; i < input.getRecordsCount(); i++)
      {
         line = (String) input.getRecordAt(i);
         sDate = "";
         for (int j = 0; j < line.length(); j++)
         {

            d = line.charAt(j);
            Matcher m = noDel.matcher(String.valueOf(d));
            Character c = new Character(d);

            if (!Character.isLetter(d) && !Character.isDigit(d) && !m.matches())
            {
               k = 1;

               if (chars.containsKey(c))
               {
                  // n++ yields the old value, so a character's first and second occurrences both
                  // give k = 1.
                  k = ((Counter) chars.get(c)).n++;
               }
               else
               {
                  chars.put(c, new Counter());
               }

               // Strict >, so on equal counts the character that reached the count first is kept.
               if (k > maxOccurences)
               {
                  maxOccurences = k;
                  del = d;
               }
            }
         }
      }

      //escape characters that have a special meaning in regular expressions
      if ("[]|.()*".indexOf(del) != -1)
      {
         // '|' becomes "\\|", usable with String.split.
         return new String("\\").concat(String.valueOf(del));
      }
      else
      {
         return String.valueOf(del);
      }
   } //end of findDelimiter()

   boolean isTabDelimited(PatternInput input)
   {
      int tabCounter = 0;
      String line;
      for (int i = 0; i < input.getRecordsCount(); i++)
      {
         line = (String) input.getRecordAt(i);
         for (int j = 0; j < line.length(); j++)
         {
            if (line.charAt(j) == '\t')
            {
               tabCounter++;
            }
         }
      }
      // Tabs are counted over all lines together. Ten records need at least 9 tabs, which may all
      // sit on one line. With no records the result is false.
      if (tabCounter > input.getRecordsCount() * 0.8)
      {
         return true;
      }
      else
      {
         return false;
      }
   } //end of isTabDelimited

   String getTokenValues(LinkedList tokens)
   {
      return new String();
   }

   void printOutput(ArrayList list)
   {
      Iterator it = list.iterator();
      while (it.hasNext())
      {
         System.out.println(LogPattern.toHtmlString(String.valueOf(it.next())));
      }
   } //end of method printOutput

   /**
    * Converts this output to a list of pattern strings.
    *
    */
   public ArrayList prepareResult(PatternOutput po)
   {
      // For a tab delimiter, translated patterns are split on the literal text "{tab}".
      String del = delimiter.equals("\t") ? "\\{tab\\}" : delimiter;

      Iterator it;
      int i;
      int n;
      boolean onlyOneTokenPatterns = true;
      ArrayList result = new ArrayList();
      String s = "";
      LogPattern lpi;

      it = po.getResult().iterator(); //the result should be already sorted before
      LogPattern lp;
      String tp;
      if (isMultiLine)
      {

         while (it.hasNext())
         {
            lpi = (LogPattern) it.next();

            tp = lpi.getTranslatedPattern();

            // bestPattern is a dot-joined list of group ids such as "1.4.7". Wrapping both sides
            // in dots matches whole ids, so 4 does not match inside 14.
            if (new StringBuilder(".").append(bestPattern).append(".").toString().indexOf(new StringBuilder(".").append(String.valueOf(lpi.getPatternNr())).append(".").toString()) != -1)
            {
               // A part shared by fewer than 75% of the largest group's lines becomes {string};
               // with multiLineLength 20 that means fewer than 15. An id with no group gives -1
               // and always becomes {string}.
               if (getMultiLineMatchingLines(lpi.getPatternNr()) < multiLineLength * 0.75)
               {
                  s = s.concat("{string}");
               }
               else
               {
                  s = s.concat(lpi.toString());
               }

               // "N." is found for every id except the last in the order, so {eol} separates the
               // lines of one record.
               if (bestPattern.indexOf(new StringBuilder(String.valueOf(String.valueOf(lpi.getPatternNr()))).append(".").toString()) != -1)
               {
                  s = s.concat("{eol}");
               }
            }
         }
         result.add(s.trim());
      }
      else
      {
         i = 0;
         while (it.hasNext())
         {

            lp = (LogPattern) it.next();
            tp = lp.getTranslatedPattern().trim();
            // A pattern must match more than 10% of the lines; with 50 lines that is at least 6.
            if (!result.contains(tp) && (lp.getMatchingLines().size() > numberOfLines * 0.1))
            {
               String selectedPattern = "";
               // i counts the patterns accepted so far and is used as a position in
               // po.getResult(). A user mapping for that entry is placed before the detected
               // pattern, for at most the first three.
               if (i < 3 && ((selectedPattern = getUserSelectedPattern(po, i)) != null) && !result.contains(selectedPattern))
               {
                  result.add(selectedPattern);
               }
               if (!result.contains(tp))
               {
                  result.add(tp);
               }
               if (tp.split(del).length > 1)
               {
                  onlyOneTokenPatterns = false;
               }
               i++;
            }
         }
      }

      // Only the single-line branch can clear this flag, so multi-line results are never filtered
      // here.
      if (!onlyOneTokenPatterns)
      {
         i = 0;
         n = result.size();
         while (i < n)
         {
            s = (String) result.get(i);
            // Drops single-token patterns unless they contain "eol", plus any pattern over 700
            // characters. i advances only when nothing was removed, so no entry is skipped.
            if ((s.split(del).length == 1 && s.indexOf("eol") == -1) || (s.length() > 700))
            {
               result.remove(i);
               n--;
            }
            else
            {
               i++;
            }
         }
         return result;
      }
      else
      {
         return result;
      }
   } //end of method prepareResult

   public String getUserSelectedPattern(PatternOutput po, int index)
   {
      PatternMapManager pmman = PatternMapManager.getInstance();

      String pat = ((LogPattern) po.getResult().get(index)).getTranslatedPattern();
      // The map is keyed by translated pattern; the result is null when the user chose no
      // replacement.
      if (pmman.getMap().get(pat) != null)
      {
         return (String) pmman.getMap().get(pat);
      }
      else
      {
         return null;
      }
   } //end of getUserSelectedPattern

   int getMultiLineMatchingLines(int lineNumber)
   {
      Iterator it = multiLinePattern.iterator();
      MultiLinePattern mlp;
      while (it.hasNext())
      {
         mlp = (MultiLinePattern) it.next();
         if (mlp.lineId == lineNumber)
         {
            return mlp.matchingLines.size();
         }
      }
      // Returns -1 when no group has this id.
      return -1;
   } //end of method getMultiLineMatchingLines

   /**
    * A group of lines with a common start. lineId is the 1-based number of the first line and
    * pattern is that line's full text. patternLength is the shortest prefix shared with any member
    * and starts at the full length. matchingLines holds the 1-based numbers of all members.
    */
   class MultiLinePattern
   {
      int lineId;
      String pattern;
      int patternLength = -1;
      boolean ignore = false;
      TreeSet matchingLines;

      MultiLinePattern()
      {
         matchingLines = new TreeSet();
      }

      MultiLinePattern(int lid, String p, TreeSet lines)
      {
         lineId = lid;
         pattern = p;
         matchingLines = lines;
         patternLength = p.length();
      }

      public int hashCode()
      {
         return new Integer(lineId).hashCode();
      }
   }

   //Get string pattern of this line that represents this line pattern
   //i.e. String till the end of line that was recognized as a pattern.
   String getPatternString(int i)
   {
      String s;
      Iterator it = multiLinePattern.iterator();
      MultiLinePattern mlp;
      s = "";
      while (it.hasNext())
      {
         mlp = (MultiLinePattern) it.next();
         // i is 0-based while group members are 1-based. The first group holding the line wins;
         // the result is empty when none does.
         if (mlp.patternLength > -1 && mlp.matchingLines.contains(new Integer(i + 1)))
         {
            s = mlp.pattern.substring(0, mlp.patternLength);
            break;
         }
      }
      return s;
   } //end of getPatternString


   //this method after execution modifies: isMultiLine, multiLinePattern, bestPattern, multiLineLength
   void multiLine(PatternInput input, int minMatchLength)
   {
      int i, j;
      String line;
      TreeSet ml; //matching lines
      MultiLinePattern mlp;
      Iterator it;

      for (i = 0; i < input.getRecordsCount(); i++)
      {
         line = (String) input.getRecordAt(i);
         String p;
         // A line joins a group only when it shares more than minMatchLength leading characters
         // with the group's first line. A line of minMatchLength characters or fewer therefore
         // always starts its own group.
         int maxMatchLength = minMatchLength;

         if (line.compareTo("") != 0) //it's not an empty line
         {
            if (!multiLinePattern.isEmpty())
            {
               //check if new string has any matching line
               MultiLinePattern id = null;

               it = multiLinePattern.iterator();
               while (it.hasNext())
               {
                  mlp = (MultiLinePattern) it.next();
                  p = mlp.pattern;

                  boolean lineMatches = true;
                  j = minMatchLength;
                  // Ends with j one past the longest shared prefix found, bounded by the shorter
                  // string.
                  while (j < Math.min(p.length() + 1, line.length() + 1) && lineMatches)
                  {
                     //check if the first j characters match
                     lineMatches = p.startsWith(line.substring(0, j));
                     line.substring(0, j);
                     if (lineMatches)
                     {
                        j++;
                     }
                  }

                  // j - 1 is the shared prefix length, and strict > keeps the earlier group on
                  // ties. With minMatchLength 3, "ERROR a" against "ERROR b" ends at j = 7, giving
                  // a prefix of 6.
                  if (j > maxMatchLength + 1)
                  {
                     maxMatchLength = j - 1;
                     id = mlp;
                  }

               } //ends while

               //if no pattern found, create new
               if (id == null)
               {
                  ml = new TreeSet();
                  ml.add(new Integer(i + 1));
                  multiLinePattern.add(new MultiLinePattern(i + 1, line, ml));
               }
               else
               {
                  id.matchingLines.add(new Integer(i + 1));
                  //change pattern length if the new one is smaller:
                  //(the smaller pattern is the better one)
                  if (maxMatchLength < id.patternLength || id.patternLength == -1)
                  {
                     // Keeps the shortest prefix among the members, so the group prefix is what
                     // all of them share.
                     id.patternLength = maxMatchLength;
                  }
               }
            }
            else
            {
               ml = new TreeSet();
               ml.add(new Integer(i + 1));
               multiLinePattern.add(new MultiLinePattern(i + 1, line, ml));
            }
         } //ends if (theres a line)
      } //ends outer for

      int n = -1;
      int numberOflineOrders = 0;
      HashMap orderCounts = new HashMap();
      String lineOrder = "";
      bestPattern = "";
      int bestPatternMatches = 0;
      boolean found;
      Iterator it2;
      MultiLinePattern mlp2;
      for (i = 1; i < input.getRecordsCount(); i++)
      {
         it2 = multiLinePattern.iterator();
         found = false;
         //for every line, here is searched, whether this line belongs to some pattern
         //if it belongs, and this has lower line number than the last line
         //then the last line belongs to last counted multiline pattern
         while (it2.hasNext() && !found)
         {
            mlp2 = (MultiLinePattern) it2.next();
            found = mlp2.matchingLines.contains(new Integer(i));
            //create lineOrder string

            if (found)
            {
               if (mlp2.lineId <= n)
               {
                  //the order has been finished
                  numberOflineOrders++;
                  if (orderCounts.containsKey(lineOrder))
                  {
                     ((Counter) orderCounts.get(lineOrder)).n++;
                  }
                  else
                  {
                     orderCounts.put(lineOrder, new Counter());
                  }

                  //is this order more frequent than other?
                  if (((Counter) orderCounts.get(lineOrder)).n > bestPatternMatches)
                  {
                     //n of matches
                     bestPatternMatches = ((Counter) orderCounts.get(lineOrder)).n;
                     bestPattern = lineOrder;
                  }
                  lineOrder = "";
               }
               n = mlp2.lineId;
               lineOrder = lineOrder.concat(new StringBuilder(String.valueOf((lineOrder.compareTo("") == 0 ? "" : "."))).append(String.valueOf(n)).toString());
            }
         }
      }

      int n2 = 0;
      for (int j2 = 0; j2 < bestPattern.length(); j2++)
      {
         if (bestPattern.charAt(j2) == '.')
         {
            n2++;
         }
      }
      // n2 is the number of ids in bestPattern. Multi-line mode needs at least two ids and an
      // order that ended more often than half the number of groups; with 3 groups that means at
      // least twice.
      n2++;

      //Here is the decision point (multiline input/ oneline input)
      if (bestPatternMatches > multiLinePattern.size() * 0.5 && n2 >= 2)
      {
         isMultiLine = true;
      }

      it = multiLinePattern.iterator();
      while (it.hasNext())
      {
         mlp = (MultiLinePattern) it.next();

         ml = new TreeSet(mlp.matchingLines);

         // Groups outside bestPattern are flagged ignore. multiLineLength becomes the largest
         // member count among the groups in the order.
         if ((bestPattern + ".").indexOf((mlp.lineId + ".")) == -1)
         {
            mlp.ignore = true;
         }
         else
         {
            if (mlp.matchingLines.size() > multiLineLength)
            {
               multiLineLength = mlp.matchingLines.size();
            }
         }
      } //end while(it.hasNext())
   } //end method multiLine

   public boolean isMultiLine()
   {
      return isMultiLine;
   }

   ArrayList getMultiLinePattern()
   {
      return multiLinePattern;
   }

   public int getNumberOfLines()
   {
      return numberOfLines;
   }
} //end of class PatternDetector
