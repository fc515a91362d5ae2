/*
 * Turns one log line into a tree of PatternNode objects: each node holds a segment of text and
 * either a pattern value or one or more options, each option being an ordered list of child nodes.
 * The public entry point trims the line. The recursive detectPattern then tries, in a fixed order,
 * whole-text regular expressions, delimited blocks, dates and times, tab separation and finally
 * whitespace words; the first step that produces options wins, and it then recurses into the
 * children. Word recognizers and date formats come from the PatternInventory in inv, which must be
 * set before detection, while blockPairs and blockNamePattern configure block splitting. A last
 * pass flattens single-option non-block children into their parents.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.knowledge.log.pattern.types.PatternStringValue;

public class SinglePatternDetection {

  /**
   * Matches runs of word characters; findDate walks the text one such run at a time. It has no
   * capture groups, so the group loop in findDate never narrows the span.
   */
  protected static final Pattern sepPattern = Pattern.compile("\\w+");
  /**
   * A word may start a month or weekday date only if it consists of letters alone.
   */
  protected static final Pattern wordPat = Pattern.compile("\\p{Alpha}+");
  protected static final Pattern numberPat = Pattern.compile("\\d+");
  /**
   * Accepts text holding a four-digit year from 1900 to 2199 anywhere; it is used with matches(),
   * so the surrounding .* must cover the rest of a single-line text.
   */
  protected static final Pattern yearPat = Pattern.compile(".*(19|20|21)\\d\\d.*");
  /**
   * Used with find(), so it succeeds on any text holding at least three digits, because each .*
   * may be empty and each \d+ may be one digit; both "a1b2c3" and "123" pass.
   */
  protected static final Pattern possibleDatePat = Pattern.compile(".*\\d+.*\\d+.*\\d+");
  /**
   * Lower bound of the year plausibility window, about fifteen years before the class was loaded.
   * Both bounds are computed once, so they do not move in a long-running process. The int product
   * 15*365*24*3600 fits in an int before the multiplication by 1000L widens it.
   */
  protected static final long lastYears = System.currentTimeMillis() - 15*365*24*3600*1000L;
  /**
   * Upper bound, about three years after class loading; isYearValid accepts only dates strictly
   * between the two bounds.
   */
  protected static final long forwardYears = System.currentTimeMillis() + 3*365*24*3600*1000L;

  /**
   * Supplies date formats, locale word maps, priorities and regular expressions. The date,
   * priority and regular-expression steps dereference it, so it must be set before detection.
   */
  protected PatternInventory inv = null;
  /**
   * Opening and closing delimiter pairs for convertBlockTokens; the empty default means no block
   * is ever found.
   */
  protected PatternPair[] blockPairs = new PatternPair[0];
  /**
   * Checked against the text just before a block: a full match names the block from group 2 and
   * splits off group 1 as a literal.
   */
  protected Pattern[] blockNamePattern = new Pattern[0];

  public Pattern[] getBlockNamePattern() {
    return blockNamePattern;
  }
  public void setBlockNamePattern(Pattern[] blockNamePattern) {
    this.blockNamePattern = blockNamePattern;
  }
  public PatternPair[] getBlockPairs() {
    return blockPairs;
  }
  public void setBlockPairs(PatternPair[] blockPairs) {
    this.blockPairs = blockPairs;
  }
  public PatternInventory getInv() {
    return inv;
  }
  public void setInv(PatternInventory inv) {
    this.inv = inv;
  }

  /**
   * Returns the root of the pattern tree for the first line of the input. Example: "GET /a
   * \r\nnext" is cut to "GET /a" before detection starts.
   */
  public PatternNode detectPattern(PatternDetectionQuery query, String line) {
    PatternNode node = new PatternNode();

    // Only the first line is analysed. Input made only of line breaks makes split return an empty
    // array, and the raw input is then kept.
    String[] lines = line.split("\r?\n");

    String l = lines.length == 0 ? line : lines[0];

    // Strips trailing spaces only, not tabs. If the line is all spaces, index ends at -1 and the
    // line is kept unchanged.
    int index = l.length();
    while (--index >= 0 && l.charAt(index) == ' ');
    if (index >= 0 && index+1 < l.length()) {
      l = l.substring(0, index+1);
    }

    node.setSegmentToken(l);

    // Detection fills the tree in place; flattening runs afterwards so that it sees the finished
    // tree.
    detectPattern(query, node);

    flatNonBlockNode(node);

    return node;
  }

  /**
   * Splices into the parent's option list the children of every non-block child that has exactly
   * one option, depth first. Returns true when this node and each direct child are not blocks.
   * Example: the option [A, B], where A has the single option [a1, a2], becomes [a1, a2, B]. Block
   * nodes keep their lists, and a list is replaced only when its size changed.
   */
  protected boolean flatNonBlockNode(PatternNode node) {
    boolean result = node.getPatternType() == null || !node.getPatternType().equals("block");

    for (int i=0; i<node.getOptionsCount(); i++) {
      ArrayList newList = new ArrayList();
      List list = node.getOptionAt(i);
      for (int j=0; j<list.size(); j++) {
        PatternNode n = (PatternNode)list.get(j);
        // Recursing first flattens the grandchildren before this child's own option is spliced
        // upward.
        boolean childResult = flatNonBlockNode(n);

        if (childResult && n.getOptionsCount() == 1) {
          newList.addAll(n.getOptionAt(0));
        } else newList.add(n);

        result = result && (n.getPatternType() == null || !n.getPatternType().equals("block"));
      }

      if ((node.getPatternType() == null || !node.getPatternType().equals("block")) && list.size() != newList.size()) {
        list.clear();
        list.addAll(newList);
      }
    }

    return result;
  }

  /**
   * Fills one node. Each conversion below runs only while the node still has no options, so the
   * first one that splits the segment wins and the later ones are skipped; the children are then
   * processed recursively. Nodes whose value is already complete, a date or a literal are left
   * alone, so running this again on a finished subtree changes nothing.
   */
  protected void detectPattern(PatternDetectionQuery query, PatternNode node) {
    if (node.getPatternValue() != null &&
        (node.isComplete() || node.getPatternValue().getType() == "date" || node.getPatternValue().getType() == "literal"))
      return;

    // Whole-text expressions run first and may set a value instead of options; in that case the
    // later steps still run.
    convertFullText(query, node);

    if (node.getOptionsCount() == 0) convertBlockTokens(query, node);

    if (node.getOptionsCount() == 0) convertDateTokens(query, node);
    // A date, literal or tab value found so far is final, so such nodes are never split at tabs or
    // whitespace.
    if (node.getPatternValue() != null &&
        (node.getPatternValue().getType() == "date" || node.getPatternValue().getType() == "literal" || node.getPatternValue().getType() == "tab"))
      return;

    if (node.getOptionsCount() == 0) convertTabTokens(query, node);

    if (node.getOptionsCount() == 0) convertSpaceTokens(query, node);

    // Recursion covers every option, so the children produced by any step above are detected in
    // turn.
    for (int i=0; i<node.getOptionsCount(); i++) {
      List list = node.getOptionAt(i);
      if (list != null) {

        for (int j=0; j<list.size(); j++) {
          PatternNode n = (PatternNode)list.get(j);
          detectPattern(query, n);
        }
      }
    }

    // A leaf that nothing recognised gets a plain string value, so each leaf leaves this method
    // with a value.
    if (node.getOptionsCount() == 0 && node.getPatternValue() == null) {
      node.setPatternValue(new PatternStringValue());
    }
  }

  /**
   * Returns true as soon as any node in the list has the block type; an empty list gives false.
   */
  protected boolean isListIncludeBlock(List list) {
    for (int i=0; i<list.size(); i++) {
      PatternNode node = (PatternNode)list.get(i);
      if (node.getPatternType() != null && node.getPatternType().equals("block")) return true;
    }

    return false;
  }

  /**
   * Looks for one date or time inside the segment. The locale comes from the first token, split on
   * whitespace, commas, slashes and hyphens, that the inventory knows as an AM/PM marker, month,
   * short month, weekday or short weekday name, checked in that order. Without such a token the
   * locale stays null, and findDate then tries only the formats that start from a number.
   */
  protected void convertDateTokens(PatternDetectionQuery query, PatternNode node) {
    String text = node.getSegmentToken();

    ArrayList findList = new ArrayList();

    Locale locale = null;

    // Cheap prefilter: text with fewer than three digits returns at once, and the node is left
    // untouched.
    if (!possibleDatePat.matcher(text).find()) return;

    String[] tokens = text.split("[\\s,/-]+");
    for (int i=0; i<tokens.length; i++) {
      if (inv.getAmpmLocalesMap().containsKey(tokens[i])) {
        locale = (Locale) inv.getAmpmLocalesMap().get(tokens[i]);
      }
      else if (inv.getMonthsLocalesMap().containsKey(tokens[i])) {
        locale = (Locale) inv.getMonthsLocalesMap().get(tokens[i]);
      }
      else if (inv.getShortMonthsLocalesMap().containsKey(tokens[i])) {
        locale = (Locale) inv.getShortMonthsLocalesMap().get(tokens[i]);
      }
      else if (inv.getWeeksLocalesMap().containsKey(tokens[i])) {
        locale = (Locale) inv.getWeeksLocalesMap().get(tokens[i]);
      }
      else if (inv.getShortWeeksLocalesMap().containsKey(tokens[i])) {
        locale = (Locale) inv.getShortWeeksLocalesMap().get(tokens[i]);
      }

      if (locale != null) break;
    }

    findDate(query, text, findList, locale);

    // Several pieces (prefix, date, remainder) become an option. A single piece means the date
    // covered the whole segment, so only its value is copied onto this node.
    if (findList.size() > 1) {
      node.addOption(findList);
    }
    else if (findList.size() == 1) {
      PatternNode n = (PatternNode)findList.get(0);
      node.setPatternValue(n.getPatternValue());
    }
  }

  /**
   * Scans word runs from left to right, keeping the text before the current word in buffer, and
   * tries to parse a date that begins at each candidate word; the first success ends the scan. On
   * success findList receives, in order, an optional prefix node, the date node named Date or
   * Time, and an optional string node for the text after the date. Nothing is added when no date
   * is found or when a yyyy pattern's text lacks a plausible year.
   */
  protected void findDate(PatternDetectionQuery query, String text, ArrayList findList, Locale locale) {
    Matcher matcher = sepPattern.matcher(text);
    
    int lastEnd = -1;
    Object[] result = null;
    // Day-level formats are the starting point; time parts are appended to the chosen pattern
    // later through findDateToHour.
    SimpleDateFormat[] dateFormats = inv.getDateFormatsByType("days");
    String pattern = null;
    
    StringBuffer buffer = new StringBuffer();


    while (matcher.find()) {
      int start = matcher.start();

      // Separators before each word are appended so that buffer always equals the text up to the
      // current word. The extraction below uses its length as an offset into text.
      if (lastEnd == -1) lastEnd = 0;
      if (start > lastEnd) {
        buffer.append(text.substring(lastEnd, start));
      }
      lastEnd = matcher.end();

      int groupStart = start;
      int groupEnd = lastEnd;

      for (int i=1; i<=matcher.groupCount(); i++) {
        if (matcher.start(i) >= 0) {
          groupStart = matcher.start(i);
          groupEnd = matcher.end(i);
          break;
        }
      }

      if (groupStart > start) {
        buffer.append(text.substring(start, groupStart));
      }

      String word = text.substring(groupStart, groupEnd);
      if (word.length() > 0) {
        boolean isNumber = numberPat.matcher(word).matches();
        
        if (isNumber) {
          try {
            // Example: 404 and 1800 stay plain text, while 7, 31 and 2024 go on to date parsing. A
            // digit run too long for a long makes parseLong throw, and that word is still tried as
            // a date.
            long number = Long.parseLong(word);
            
            // numbers that can be neither a day nor a year are kept as plain text
            if (number < 0 || (number > 31 && (number <= 1900 || number >= 2100))) {
              buffer.append(word);
              if (lastEnd > groupEnd) buffer.append(text.substring(groupEnd, lastEnd));
              // The word and its trailing span were already appended, so the append at the end of
              // the loop is skipped.
              continue;
            }
          }
          catch (Exception e) {
          }
        }
        
        // Alphabetic words are tried only when a locale was found, and only against patterns that
        // start with a weekday or month name; numeric words take the other branch with the
        // remaining patterns.
        if (locale != null && wordPat.matcher(word).matches()) {
          // Parsing starts at the word and runs over the rest of the text, so result[1], when
          // present, holds everything after the date.
          String txt = text.substring(groupStart);

          // The result == null condition stops the loop at the first pattern whose parse passes
          // isYearValid.
          for (int i=0; result == null && i<dateFormats.length; i++) {
            pattern = dateFormats[i].toPattern();
            if (pattern.startsWith("EEE") || pattern.startsWith("MMM")) {
              MessageFormat[] formats = getMessageFormatsForDate(pattern, locale);

              for (int j=0; j<formats.length; j++) {
                try {
                  result = formats[j].parse(txt);
                  
                  if (result != null) {
                    if (isYearValid(pattern, result)) break;
                    // A parse with an implausible year is discarded, and the next variant or
                    // pattern is tried.
                    result = null;
                  }
                }
                catch (Exception e) {
                }
              }
              
              // When text follows the day part it may start a time: the time pattern is appended
              // and the whole text is parsed again, so that result[1] shrinks to what remains
              // after the time. If findDateToHour finds no hour part, the day-only result stands.
              if (result != null && result.length > 1 && result[1] != null) {
                DateResult dateResult = findDateToHour(query, result[1].toString(), true, locale);
                if (dateResult != null) {
                  pattern += dateResult.pattern;
                  
                  formats = getMessageFormatsForDate(pattern, locale);
                  
                  for (int j=0; j<formats.length; j++) {
                    try {
                      result = formats[j].parse(txt);
                      
                      if (result != null) break;
                    }
                    catch (Exception e) {
                    }
                  }                  
                }
              }
            }
          }
        }
        else if (isNumber) {
          // Same procedure for numeric words, using only the patterns that start with neither a
          // weekday nor a month name.
          String txt = text.substring(groupStart);
          for (int i=0; result == null && i<dateFormats.length; i++) {
            pattern = dateFormats[i].toPattern();
            if (!pattern.startsWith("EEE") && !pattern.startsWith("MMM")) {
              MessageFormat[] formats = getMessageFormatsForDate(pattern, locale);

              for (int j=0; j<formats.length; j++) {
                try {
                  result = formats[j].parse(txt);

                  if (result != null) {
                    if (isYearValid(pattern, result)) break;
                    result = null;
                  }
                }
                catch (Exception e) {
                }
              }
              
              if (result != null && result.length > 1 && result[1] != null) {
                DateResult dateResult = findDateToHour(query, result[1].toString(), true, locale);
                if (dateResult != null) {
                  pattern += dateResult.pattern;
                  
                  formats = getMessageFormatsForDate(pattern, locale);
                  
                  for (int j=0; j<formats.length; j++) {
                    try {
                      result = formats[j].parse(txt);
                      
                      if (result != null) break;
                    }
                    catch (Exception e) {
                    }
                  }                  
                }
              }
            }
          }
          
          // A number that starts no day-level date may still start a bare time, so hour formats
          // are tried without a day/hour separator. The pattern then lacks y, M and d, and the
          // node is named Time.
          if (result == null) {
            DateResult dateResult = findDateToHour(query, txt, false, locale);
            if (dateResult != null) {
              pattern = dateResult.pattern;
              
              MessageFormat[] formats = getMessageFormatsForDate(pattern, locale);
              
              for (int j=0; j<formats.length; j++) {
                try {
                  result = formats[j].parse(txt);

                  if (result != null) break;
                }
                catch (Exception e) {
                }
              }
            }
          }
        }
      }

      // The first word that starts a date ends the scan; otherwise the word and its trailing span
      // join the prefix.
      if (result != null) {
        break;
      }
      else {
        buffer.append(word);
        if (lastEnd > groupEnd) buffer.append(text.substring(groupEnd, lastEnd));
      }
    }

    if (result != null) {
      String startStr = buffer.toString();
      if (startStr == null) startStr = "";
      
      String endStr = result.length > 1 ? (String)result[1] : null;
      if (endStr == null) endStr = "";
      
      // The date text is what lies between the prefix and the remainder. Example: for "at
      // 12/03/2024 done" with prefix "at " and remainder " done", dateStr is "12/03/2024".
      String dateStr = text.substring(startStr.length(), text.length() - endStr.length());
      
      String dPat = pattern;
      boolean valid = true;
      
      // A four-digit-year pattern must also find a year from 1900 to 2199 in the date text itself,
      // or no node is produced at all.
      if (dPat.indexOf("yyyy") >= 0) {
        Matcher mat = yearPat.matcher(dateStr);
        if (!mat.matches()) valid = false;
      }
      
      if (valid) {
        // The prefix is analysed recursively, then its rightmost leaf is reached by following the
        // last node of each first option. That leaf is split at single whitespace characters, with
        // literal separators, so the text just before the date stays separable.
        if (buffer.length() > 0) {
          PatternNode n = createPatternNode(buffer.toString(), "string");
          detectPattern(query, n);
          
          PatternNode tmpNode = n;
          while(tmpNode != null && tmpNode.getOptionsCount() > 0) {
            List l = tmpNode.getOptionAt(0);
            if (l.size() > 0) {
              tmpNode = (PatternNode)l.get(l.size()-1);
            }
            else break;
          }
          
          if (tmpNode != null) {
            String type = tmpNode.getPatternType();
            // Leaves that already have a fixed kind (literal, block, date, tab) are not split.
            if (type == null || (!type.equals("literal") && !type.equals("block") && !type.equals("date") && !type.equals("tab"))) {
              String token = tmpNode.getSegmentToken();

              ArrayList list = new ArrayList();
              Pattern pat = Pattern.compile("\\s");
              splitNodesByRegExp(pat, token, list, tmpNode, "literal");

              if (list.size() > 1) {
                tmpNode.clearOptions();
                tmpNode.addOption(list);
              }
              else if (findList.size() == 1) {
                PatternNode n1 = (PatternNode)findList.get(0);
                tmpNode.setPatternValue(n1.getPatternValue());
              }
            }
          }

          findList.add(n);
        }
        
        // Time when the pattern contains none of y, M or d; otherwise Date.
        String name = dPat.indexOf("y") < 0 && dPat.indexOf("M") < 0 && dPat.indexOf("d") < 0  ? "Time" : "Date";
        
        findList.add(createPatternDateNode(dateStr, dPat, locale, name));

        // The remainder is added as plain string text here; detectPattern analyses it later when
        // it recurses into the option.
        if (endStr.length() > 0) {
          findList.add(createPatternNode(endStr, "string"));
        }
      }
    }
  }
  
  /**
   * Patterns containing yy need result[0] to be a Date strictly inside the window from lastYears
   * to forwardYears; a missing or non-Date value fails. Patterns without a year always pass, so
   * time-only formats are never rejected here.
   */
  protected boolean isYearValid(String pattern, Object[] result) {
    if (pattern.indexOf("yy") >= 0) {
      if (result.length > 0 && result[0] instanceof Date) {
        long time = ((Date)result[0]).getTime();
        
        if (time > lastYears && time < forwardYears) return true;      
      }
      
      return false;
    }
    
    return true;
  }
  
  
  /**
   * Matches a time part at the start of text: an optional day/hour separator (only when
   * addDaysHoursSep is set), then a required hours format, then an optional extra format, each
   * consuming the text the previous one left. Returns the joined pattern and the unconsumed text,
   * or null when no hours format matches.
   */
  protected DateResult findDateToHour(PatternDetectionQuery query, String text, boolean addDaysHoursSep, Locale locale) {
    DateResult dateResult = null;

    StringBuffer patternBuffer = new StringBuffer();

    String txt = text;
    DateResult tmpResult = addDaysHoursSep ? findDateByType(query, txt, "daysHoursSep", locale) : null;

    if (tmpResult != null) {
      patternBuffer.append(tmpResult.pattern);
      txt = tmpResult.textEnd;
    }

    // Nothing left after the separator means there is no time, and null is returned.
    if (txt != null && txt.length() > 0) {
      tmpResult = findDateByType(query, txt, "hours", locale);
      if (tmpResult != null) {
        patternBuffer.append(tmpResult.pattern);
        txt = tmpResult.textEnd;


        if (txt != null && txt.length() > 0) {
          tmpResult = findDateByType(query, txt, "extra", locale);

          if (tmpResult != null) {
            patternBuffer.append(tmpResult.pattern);
            txt = tmpResult.textEnd;
          }
        }

        dateResult = new DateResult();
        dateResult.pattern = patternBuffer.toString();
        dateResult.textEnd = txt;
      }
    }

    return dateResult;
  }
  
  /**
   * Tries each format of the given inventory type against the start of text and returns the first
   * pattern that parses. textEnd is result[1], or "" when the result has only the date.
   */
  protected DateResult findDateByType(PatternDetectionQuery query, String text, String type, Locale locale) {
    SimpleDateFormat[] dateFormats = inv.getDateFormatsByType(type);

    DateResult dateResult = null;
    
    Object[] result = null;
    
    for (int i=0; result == null && i<dateFormats.length; i++) {
      String pattern = dateFormats[i].toPattern();
      MessageFormat[] formats = getMessageFormatsForDate(pattern, locale);

      for (int j=0; j<formats.length; j++) {
        try {
          result = formats[j].parse(text);
          
          if (result != null && result.length > 0) {
	        	// yyyy patterns also need a year from 1900 to 2199 in text; otherwise the next
	        	// variant is tried.
	        	if (pattern.indexOf("yyyy") >= 0) {
	            Matcher mat = yearPat.matcher(text);
	            if (!mat.matches()) continue;
	          }
	        	
            dateResult = new DateResult();
            dateResult.pattern = pattern;
            dateResult.textEnd = result.length > 1 ? result[1].toString() : "";
            
            break;
          }
        }
        catch (Exception e) {
        }
      }
    }

    return dateResult;
  }
  
  /**
   * Builds two parsers for one date pattern: in the first, argument 1 takes all text after the
   * date, because a trailing plain argument in MessageFormat consumes the rest of the source; the
   * second yields only the date. Callers try them in this order, so a remainder is captured
   * whenever possible. Blank patterns are quoted so that they act as literal text.
   */
  protected MessageFormat[] getMessageFormatsForDate(String pattern, Locale locale) {
    if (pattern.trim().length() == 0) {
      pattern = "'"+pattern+"'";
    }

    ZalmerioMessageFormat[] formats = new ZalmerioMessageFormat[] {
        new ZalmerioMessageFormat("{0,date," + pattern + "}{1}"),
        new ZalmerioMessageFormat("{0,date," + pattern + "}"), };

    // With a locale, the date subformat is replaced by a SimpleDateFormat for that locale, so
    // month and weekday names in that language can parse; without one the format built by the
    // constructor is kept.
    if (locale != null) {
      SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
      for (int i=0; i<formats.length; i++) {
        ZalmerioMessageFormat zalmerioMessageFormat = formats[i];
        zalmerioMessageFormat.setFormat(0, dateFormat);
      }
      return formats;
    }

    return formats;
  }

  /**
   * Splits the segment at whitespace and classifies each word as a timestamp, a priority or a word
   * expression, in that order. Consecutive unrecognised words, with the whitespace between them,
   * are merged into one string node; whitespace next to a recognised word or before any pending
   * word becomes a literal node. Example: if "ERROR" in "ERROR disk full" yields a priority node,
   * the result is [priority, literal " ", string "disk full"].
   */
  protected void convertSpaceTokens(PatternDetectionQuery query, PatternNode node) {    
    String text = node.getSegmentToken();
    
    // An empty segment already typed string has nothing left to split.
    if (text.length() == 0 && node.getPatternType() != null && node.getPatternType() == "string") return;
        
    ArrayList findList = new ArrayList();
        
    Pattern pat = Pattern.compile("\\s+");    
    String[] tokens = splitByRegExp(pat, text);
    
    if (tokens.length > 0) {
      StringBuffer buffer = new StringBuffer();
      String lastEmptyToken = null;
      
      for (int i=0; i<tokens.length; i++) {
        
        ArrayList list = new ArrayList();
    
        if (tokens[i].trim().length() > 0) {
          getTimestampNodeForWord(tokens[i], list);
          
          if (list.size() == 0) getPrioritiesNodeForWord(tokens[i], list, false);
          
          if (list.size() == 0) getRegExpNodesForWord(tokens[i], list, false);
        }
        else {
          // Whitespace with no pending word is emitted at once as a literal. Whitespace after a
          // pending word is held back, because it either joins the word run or becomes its own
          // literal if a recognised word follows.
          if (buffer.length() == 0) {
            list.add(createPatternNode(tokens[i], "literal"));
            lastEmptyToken = null;
          }
          else lastEmptyToken = tokens[i];
        }
        
        if (list.size() == 0) {
          if (tokens[i].trim().length() > 0) {
            if (lastEmptyToken != null) {
              buffer.append(lastEmptyToken);
              lastEmptyToken = null;
            }
            buffer.append(tokens[i]);
          }
        }
        else {
          if (buffer.length() > 0) {
            findList.add(createPatternNode(buffer.toString(), "string"));
            buffer = new StringBuffer();
          }
      
          if (lastEmptyToken != null) {  
            findList.add(createPatternNode(lastEmptyToken, "literal"));
            lastEmptyToken = null;
          }
          
          findList.addAll(list);
        }
      }
      
      if (findList.size() > 0 && buffer.length() > 0) {
        findList.add(createPatternNode(buffer.toString(), "string"));
      }
      
      // When no word was recognised, the whole segment is tried once more as a priority and then
      // against the expressions allowed for whole text. If neither matches, findList stays empty
      // and detectPattern later gives the node its default string value.
      if (findList.size() == 0 && tokens.length > 0) {
        getPrioritiesNodeForWord(text, findList, true);
        if (findList.size() == 0) getRegExpNodesForWord(text, findList, true);
      }
      else if (findList.size() > 1) {
        findList = checkForMergeList(findList);
      }
    }
    else if (text.length() == 0) {
      findList.add(createPatternNode("","string"));
    }
    
    // A single item means the whole segment is that item, so its value is copied rather than
    // adding a one-element option.
    if (findList.size() > 1) {
      node.addOption(findList);
    }
    else if (findList.size() == 1) {
      PatternNode n = (PatternNode)findList.get(0);
      if (n.getPatternValue() != null) {
        node.setPatternValue(n.getPatternValue());
      }
    }
  }
  
  /**
   * Folds literal separators back into the preceding non-literal node when their joined text
   * already occurs inside that node's text and the next non-literal node's value is not a limit
   * value. Example: [string "a b", literal " ", string "c"] becomes [string "a b ", string "c"].
   * The input list is returned unchanged until the first merge; a new list is then built from the
   * nodes before the merged one. A string or text node is extended in place, and other types are
   * replaced by a new string node.
   */
  protected ArrayList checkForMergeList(ArrayList findList) {
    ArrayList result = findList;
    
    PatternNode tmp = null;
    
    String lastLiteral = "";
          
    boolean foundLiteral = false;
          
    ArrayList tmpList = null;
          
    for (int i=0; i<result.size(); i++) {
      PatternNode node = (PatternNode)result.get(i);
      
      if (tmp != null) {
        if (node.getPatternType() != null && node.getPatternType() == "literal") {
          lastLiteral += node.getSegmentToken() == null ? "" : node.getSegmentToken();
          if (tmp.getSegmentToken() != null && tmp.getSegmentToken().indexOf(lastLiteral) >= 0) {
            foundLiteral = true;
          }
          else {
            foundLiteral = false;
          }
          
          if (foundLiteral) {
            if (tmpList == null) tmpList = new ArrayList();
            tmpList.add(node);
          }
          else {
            if (tmpList != null) {
              if (result != findList) result.addAll(tmpList);
              tmpList = null;
            }
          }
        }
        else {
          lastLiteral = "";
          // A limit value blocks merging across it, and the literals held so far stay separate
          // nodes.
          if (node.getPatternValue().isLimitValue()) {
            foundLiteral = false;
            if (tmpList != null) {
              if (result != findList) result.addAll(tmpList);
              tmpList = null;
            }
          }
          if (foundLiteral) {
            if (result == findList) {
              result = new ArrayList();
              
              int index = findList.indexOf(tmp);
              if (index > 0) result.addAll(findList.subList(0, index));
              
              if (tmp.getPatternType() != "string" && tmp.getPatternType() != "text") {
                tmp = createPatternNode(tmp.getSegmentToken(), "string" );
              }
              
              for (int j=0; j<tmpList.size(); j++) {
                PatternNode n = (PatternNode)tmpList.get(j);
                
                tmp.setSegmentToken(tmp.getSegmentToken()+n.getSegmentToken());
              }
              
              result.add(tmp);
              tmpList = null;
              foundLiteral = false;
            }
          }
          else {
            if (tmpList != null) {
              result.addAll(tmpList);
              tmpList = null;
            }
          }
          
          tmp = node;
        }

        // Once a new list exists, each node not held back for merging is copied into it.
        if (result != findList && !foundLiteral) {
          result.add(node);
        }
      }
      else tmp = node;
    }
    
    // Literals still held back at the end stay separate nodes.
    if (tmpList != null) {
      if (result != findList) result.addAll(tmpList);
      tmpList = null;
    }
    
    return result;
  }
  
  /**
   * Matches the whole segment, not single words, against the inventory's full-text expressions.
   * Several resulting nodes become an option, and a single node hands its value to this node.
   */
  protected void convertFullText(PatternDetectionQuery query, PatternNode node) {
    String text = node.getSegmentToken();
    
    if (text.length() == 0 && node.getPatternType() != null && node.getPatternType() == "string") return;    
    
    ArrayList findList = new ArrayList();
    
    getRegExpNodesForAllText(text, findList, true);
    
    if (findList.size() > 1) {
      node.addOption(findList);
    }
    else if (findList.size() == 1) {
      PatternNode n = (PatternNode)findList.get(0);
      if (n.getPatternValue() != null) {
        node.setPatternValue(n.getPatternValue());
      }
    }
  }
  
    
  /**
   * Does nothing for null or empty text; otherwise uses the inventory's full-text expression set.
   */
  protected void getRegExpNodesForAllText(String txt, List list, boolean allText) {
    if (txt == null || txt.length() == 0) return;
    
    PatternRegExp[] wordsRegExp = inv.getFullTextRegExp();

    getRegExpNodesForWord(txt, list, allText, wordsRegExp);
  }
  
  /**
   * Same as above with the inventory's word expression set.
   */
  protected void getRegExpNodesForWord(String word, List list, boolean allText) {

    if (word == null || word.length() == 0) return;

    PatternRegExp[] wordsRegExp = inv.getWordsPatternRegExp();

    getRegExpNodesForWord(word, list, allText, wordsRegExp);
  }


  /**
   * Lower-cases the word and requires the expression to match the entire word. The first matching
   * expression in array order decides, and the method returns after it, so later expressions are
   * never consulted. Expressions marked all-text are skipped unless allText is set. Offsets found
   * in the lower-cased copy are applied to the original word, so node text keeps its case.
   */
  protected void getRegExpNodesForWord(String word, List list, boolean allText, PatternRegExp[] wordsRegExp) {

    if (word == null || word.length() == 0) return;

    for (int i=0; i<wordsRegExp.length; i++) {
      if (wordsRegExp[i].isAllText() && !allText) continue;

      Pattern pat = wordsRegExp[i].getPattern();
      if (pat == null) continue;
      String w = word.toLowerCase();
      Matcher matcher = pat.matcher(w);
      if (matcher.matches()) {

        PatternRegExpGroup[] groups = wordsRegExp[i].getGroups();

        // Without group definitions, an expression with no capture groups yields one node for the
        // whole word. Otherwise the first group that took part in the match becomes the value, and
        // the text before and after it becomes separator nodes. Example: a hypothetical expression
        // id=(\d+) on "id=42" gives literal "id=" and a text node "42".
        if (groups == null || groups.length == 0) {
          int groupCount = matcher.groupCount();
          String type = wordsRegExp[i].getResultType();
          if (type == null) type = "text";

          if (groupCount == 0) {
            PatternNode node = createPatternNode(word, type, wordsRegExp[i].getResultName());
            list.add(node);

            return;
          } else {

            int start = 0;
            int lastEnd = matcher.end();

            int groupStart = start;
            int groupEnd = matcher.end();

            for (int j = 1; j <= matcher.groupCount(); j++) {
              if (matcher.start(j) >= 0) {
                groupStart = matcher.start(j);
                groupEnd = matcher.end(j);
                break;
              }
            }

            // Separators are literal, except when the value type itself is literal; they are then
            // typed string so that they are analysed further.
            if (groupStart > start)
              list.add(createPatternNode(word.substring(start, groupStart), type == "literal" ? "string" : "literal"));

            PatternNode n = createPatternNode(word.substring(groupStart, groupEnd), type, wordsRegExp[i].getResultName());
            n.setComplete(wordsRegExp[i].isComplete());
            list.add(n);

            if (lastEnd > groupEnd)
              list.add(createPatternNode(word.substring(groupEnd, lastEnd), type == "literal" ? "string" : "literal"));

            return;
          }
        } else {
          // With group definitions, each definition produces one node from the first of its listed
          // groups that took part in the match. If none did, the span stays from 0 to the end of
          // the match, that is the whole word. Text outside the groups produces no nodes.
          for (int j = 0; j < groups.length; j++) {
            int[] groupsNumbers = groups[j].getGroupNumbers();

            if (groupsNumbers == null || groupsNumbers.length == 0) continue;
            
            int[] groupsNamesNumbers = groups[j].getGroupNameNumbers();

            String type = groups[j].getResultType();
            if (type == null) type = "text";

            int start = 0;
            int groupStart = start;
            int groupEnd = matcher.end();
            int g = 0;

            for (g = 0; g < groupsNumbers.length; g++) {
              if (matcher.start(groupsNumbers[g]) >= 0) {
                groupStart = matcher.start(groupsNumbers[g]);
                groupEnd = matcher.end(groupsNumbers[g]);
                break;
              }
            }

            if (groups[j].isIgnoreEmpty() && groupStart == groupEnd)
              continue;

            String name = groups[j].getResultName();
            
            // The name group is read at the same list position as the value group that matched.
            // When no value group matched, g equals the list length and the configured name is
            // kept.
            if (groupsNamesNumbers != null && groupsNamesNumbers.length > 0 && g < groupsNamesNumbers.length) {
              String tmpName = matcher.group(groupsNamesNumbers[g]);
              
              if (tmpName != null && tmpName.trim().length() > 0) {
                name = tmpName;
              }
            }
            
            PatternNode n = createPatternNode(word.substring(groupStart, groupEnd), type, name);
            n.setComplete(wordsRegExp[i].isComplete() || groups[j].isComplete());
            list.add(n);
          }

          // Returns after the first matching expression even if every definition was skipped and
          // nothing was added.
          return;
        }
      }
    }
  }  
  
  /**
   * Only the first priority the inventory lists for the word is used, and no node is added when
   * the list is null or empty.
   */
  protected void getPrioritiesNodeForWord(String word, List list, boolean allWord) {
    String[] priorities = inv.getPrioritiesList(word);

    if (priorities != null && priorities.length > 0) {
      PatternNode n = createPatternPriorityNode(word, priorities[0]);
      if (n != null) list.add(n);
    }
  }
    
  /**
   * Recognises a Unix timestamp: digits with at most one dot and no sign or other characters. The
   * integer part is compared with a window from three years ago to thirty days ahead, first read
   * as milliseconds, then as seconds; the two ranges differ by a factor of 1000, so they do not
   * overlap. An empty integer part such as ".5" makes parseLong throw, and nothing is added.
   */
  protected void getTimestampNodeForWord(String word, List list) {
    StringBuffer startBuffer = new StringBuffer();
    StringBuffer endBuffer = new StringBuffer();
    boolean findDot = false;
    
    for (int i = 0; i < word.length(); i++) {
      char c = word.charAt(i);
      if (c == '.') {
        if (findDot) {
          return;
        } else findDot = true;
      } else if (!Character.isDigit(c)) {
        return;
      } else if (findDot) {
        endBuffer.append(c);
      } else {
        startBuffer.append(c);
      }
    }
    
    long startTime = -1, endTime = -1;
    
    try {
      startTime = Long.parseLong(startBuffer.toString());
    } catch (Exception e) {
      return;
    }
    
    if (endBuffer.length() > 0) {
      try {
        endTime = Long.parseLong(endBuffer.toString());
      } catch (Exception e) {
        return;
      }
    }
    
    // Zero is rejected here, and values outside both windows keep product at -1 and add nothing.
    if (startTime > 0) {
      long currTime = System.currentTimeMillis();
      long maxTimeMS = currTime + 30*86400*1000L; // + 30 days
      long minTimeMS = currTime - 3*365*86400*1000L; // - 3 years
      
      long maxTimeSec = maxTimeMS / 1000;
      long minTimeSec = minTimeMS / 1000;
      
      long product = -1;
      String format = "";
      if (startTime >= minTimeMS && startTime <= maxTimeMS) {
        product = 1;
        format = "MM/dd/yyyy HH:mm:ss";
      } 
      else if (startTime >= minTimeSec && startTime <= maxTimeSec) {
        // For a seconds value, a fraction from 0 to 999 gives product 1, while no fraction
        // (endTime -1) or a longer one gives 1000. The product and the format are passed to the
        // timestamp node.
        if (endTime >= 0 && endTime < 1000) {
          product = 1;
        } else {
          product = 1000;
        }
        
        format = "MM/dd/yyyy HH:mm:ss.SSS";
      }
      
      if (product > 0) {
        PatternNode n = createPatternTimestampNode(word, format, null, "timestamp", product);        
        if (n != null) list.add(n);
      }
    }
  }

  /**
   * Splits the segment at tab characters into parts of this node's type separated by nodes typed
   * tab. The option is added only when the split gives more than one node; a segment that is a
   * single tab adds none.
   */
  protected void convertTabTokens(PatternDetectionQuery query, PatternNode node) {
    String text = node.getSegmentToken();
    
    ArrayList findList = new ArrayList();
    
    // The Java string holds a backslash and a tab, which the regex reads as an escaped literal
    // tab.
    Pattern pat = Pattern.compile("\\\t");
    splitNodesByRegExp(pat, text, findList, node, "tab");

    if (findList.size() > 1) {
      node.addOption(findList);
    }
  }

  /**
   * Splits the segment around delimited blocks defined by blockPairs. For each opening found, the
   * closing is searched with a nesting count that rises on each further opening of the same pair,
   * so with a pair [ and ] the text "[a [b] c]" closes at its last bracket. Text between blocks
   * becomes string nodes, and spaces right before and after a block become literal nodes. A block
   * spanning the whole segment is broken into opening literal, inner string and closing literal;
   * other blocks become one block node. Nothing is added when no block closes.
   */
  protected void convertBlockTokens(PatternDetectionQuery query, PatternNode node) {
    String text = node.getSegmentToken();
    
    ArrayList findList = new ArrayList();
    
    int lastIndex = 0, pairIndex = -1, startIndex = -1;
    for (int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      
      // While pairIndex holds a pair index, no new opening is looked for; it returns to -1 only
      // after a closing match, which also moves i past the block.
      if (pairIndex == -1) {
        
        for (int j=0; j<blockPairs.length; j++) {
          // Openings are compared character by character at position i, and the length check keeps
          // the comparison inside text.
          if (c == blockPairs[j].first.charAt(0) && blockPairs[j].first.length() <= text.length()-i) {
            boolean equals = true;
            for (int k=1; k<blockPairs[j].first.length(); k++) {
              if (blockPairs[j].first.charAt(k) != text.charAt(i+k)) {
                equals = false;
                break;
              }
            }
            if (equals) {
              pairIndex = j;
              startIndex = i;
              
              int count = 1;
              
              String first = blockPairs[j].first;
              String second = blockPairs[j].second;
              
              // Closing is checked before opening at each position, so for a pair whose opening
              // and closing are equal the next occurrence closes the block.
              for (int k=i+first.length(); k<text.length(); k++) {
                char ch = text.charAt(k);
                                
                if (ch == second.charAt(0) && second.length() <= text.length()-k) {
                  equals = true;
                  for (int b=1; b<second.length(); b++) {
                    if (second.charAt(b) != text.charAt(k+b)) {
                      equals = false;
                      break;
                    }
                  }
                  
                  if (equals) {
                    if (--count == 0) {
                      String beforeText = null;
                      String name = null;
                      
                      StringBuffer startBuffer = new StringBuffer();
                      
                      if (lastIndex < startIndex) {
                        // Spaces right before the opening are moved from the preceding text into
                        // startBuffer, which is emitted later as a literal.
                        while (startIndex > lastIndex && text.charAt(startIndex-1) == ' ') {
                          startBuffer.append(' ');
                          startIndex--;
                        }                        
                      }                      
                      
                      if (lastIndex < startIndex) {
                        beforeText = text.substring(lastIndex, startIndex);
                        
                        String groupMatch = null;
                        
                        if (beforeText != null) {
                          // A name pattern must match the whole preceding text; group 1 is treated
                          // as its trailing part and cut from the end, and group 2 names the
                          // block. Only the first pattern that yields a name is used.
                          for (int index=0; index<blockNamePattern.length; index++) {                    
                            Matcher match = blockNamePattern[index].matcher(beforeText);
                            if (match.matches()) {
                              name = match.group(2);
                              if (name != null) {
                                groupMatch = match.group(1);
                                if (beforeText.length() > groupMatch.length()) {
                                  beforeText = beforeText.substring(0, (beforeText.length()-groupMatch.length()));
                                }
                                else beforeText = null;
                                break;
                              }
                            }
                          }          
                        }
                                                
                        if (beforeText != null) findList.add(createPatternNode(beforeText, "string"));
                        
                        if (groupMatch != null) findList.add(createPatternNode(groupMatch, "literal"));
                      }
                      
                      if (startBuffer.length() > 0) {
                        findList.add(createPatternNode(startBuffer.toString(), "literal"));
                      }
                      
                      StringBuffer endBuffer = new StringBuffer();
                      int index = k+second.length();
                      while (index < text.length()) {
                        char endCh = text.charAt(index);                        
                        if (endCh != ' ') break;
                        else {
                          endBuffer.append(endCh);
                        }
                        ++index;
                      }

                      // lastIndex moves past the closing and any spaces after it; setting i one
                      // less lets the loop increment land exactly on lastIndex. Example with pair
                      // [ and ]: in "id [a [b] c] end", the block covers indexes 3 to 11, one
                      // space follows, lastIndex becomes 13, and "end" is left as trailing text.
                      lastIndex = k+second.length() + endBuffer.length();
                      i = lastIndex-1;
                      
                      // Whole-segment case: the block starts at 0 and its closing ends the text,
                      // so the delimiters become literals and the inside is analysed as ordinary
                      // text.
                      if (startIndex == 0 && (k+second.length() == text.length()) && (startBuffer.length() == 0)) {
                        findList.add(createPatternNode(first, "literal"));

                        if (k >= (startIndex+first.length()+startBuffer.length())) {
                          String blockText = k == (startIndex+first.length()+startBuffer.length()) ? "" : text.substring(startIndex+first.length()+startBuffer.length(), k);
                        
                          PatternNode n = createPatternNode(blockText, "string");
                          // Blank or empty content is marked complete, so detectPattern leaves it
                          // as it is.
                          if (blockText.trim().length() == 0) {
                            n.setComplete(true);
                          }
                          
                          if (name != null) {
                            n.getPatternValue().setName(name);
                          }
                          else {
                            // Without a name from the preceding text, the inner node takes the
                            // name of this node's value, if any.
                            name = node.getPatternValue() == null ? null : node.getPatternValue().getName();
                            if (name != null && name.length() > 0) {
                              n.getPatternValue().setName(name);                              
                            }
                          }
                          
                          findList.add(n);
                        }

                        findList.add(createPatternNode(second, "literal"));
                      }
                      else {
                        // startIndex was moved back over the leading spaces, so adding
                        // startBuffer's length restores the opening position; nodeText runs from
                        // the opening through the closing.
                        String nodeText = text.substring(startIndex+startBuffer.length(), k+second.length());
                                                
                        PatternNode blockNode = createPatternBlockNode(nodeText, blockPairs[j]);
                        if (name != null && name.length() > 0 && blockNode.getPatternValue() != null) {
                          blockNode.getPatternValue().setName(name);
                        }
                        
                        findList.add(blockNode);
                      }
                      
                      if (endBuffer.length() > 0) {
                        findList.add(createPatternNode(endBuffer.toString(), "literal"));
                      }
                      
                      // Setting j past the end ends the pair loop, so no other pair is tried at
                      // this position.
                      pairIndex = -1;
                      j = blockPairs.length;
                      break;
                    }
                  }
                }
                else if (ch == first.charAt(0) && first.length() <= text.length()-k) {
                  equals = true;
                  for (int b=1; b<first.length(); b++) {
                    if (first.charAt(b) != text.charAt(k+b)) {
                      equals = false;
                      break;
                    }
                  }
                  
                  if (equals) {
                    ++count;
                    // the loop increment moves past the last character of the nested opening
                    k+=first.length()-1;
                  }
                }
              }
            }
          }
        }
      }
    }
    
    // Text after the last block is kept only when at least one block closed; lastIndex 0 means
    // none did.
    if (lastIndex > 0 && lastIndex < text.length()) {
      findList.add(createPatternNode(text.substring(lastIndex), "string"));
    }
    
    if (findList.size() > 1) {
      node.addOption(findList);
    }
  }
  
  /**
   * Appends to list the text between matches, typed like node (string when node has no type), and
   * a separator node of sepType for each match. When the pattern has groups, only the first group
   * that took part is the separator, and the rest of the match becomes literal nodes. Nothing is
   * added when the pattern never matches, so callers test for more than one node. Example: "a\tb"
   * split at tabs gives string "a", tab "\t", string "b".
   */
  protected void splitNodesByRegExp(Pattern pattern, String text, List list, PatternNode node, String sepType) {
    Matcher matcher = pattern.matcher(text);
 
    int lastEnd = -1;
    if (sepType == null) sepType = "string";
    
    String defType = node.getPatternType();    
    if (defType == null) defType = "string";
    else if (defType == "text") defType = "text";
    
    while (matcher.find()) {
      int start = matcher.start();
      
      if (lastEnd == -1) lastEnd = 0;
      if (start > lastEnd) {
        list.add(createPatternNode(text.substring(lastEnd, start), defType));
      }
      lastEnd = matcher.end();
      
      int groupStart = start;
      int groupEnd = lastEnd;
      
      for (int i=1; i<=matcher.groupCount(); i++) {
        if (matcher.start(i) >= 0) {
          groupStart = matcher.start(i);
          groupEnd = matcher.end(i);
          break;
        }
      }
      
      if (groupStart > start) {
        list.add(createPatternNode(text.substring(start, groupStart), "literal"));
      }
      
      list.add(createPatternNode(text.substring(groupStart, groupEnd), sepType));
      
      if (lastEnd > groupEnd) {
        list.add(createPatternNode(text.substring(groupEnd, lastEnd), "literal"));
      }
    }
    
    // lastEnd is above 0 only after a match, so text without any match gets no trailing piece
    // either.
    if (lastEnd > 0 && lastEnd < text.length()) {
      list.add(createPatternNode(text.substring(lastEnd), defType));
    }
  }
  
  /**
   * Same walk as splitNodesByRegExp, but it returns plain strings with the separators included, so
   * text pieces and matches alternate. Example: "a  b" with \s+ gives ["a", "  ", "b"].
   */
  protected String[] splitByRegExp(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text);
 
    int lastEnd = -1;
    ArrayList list = new ArrayList();
    
    while (matcher.find()) {
      int start = matcher.start();
      
      if (lastEnd == -1) lastEnd = 0;
      if (start > lastEnd) {
        list.add(text.substring(lastEnd, start));
      }
      lastEnd = matcher.end();
      
      int groupStart = start;
      int groupEnd = lastEnd;
      for (int i=1; i<=matcher.groupCount(); i++) {
        if (matcher.start(i) >= 0) {
          groupStart = matcher.start(i);
          groupEnd = matcher.end(i);
          break;
        }
      }
      
      if (groupStart > start) {
        list.add(text.substring(start, groupStart));
      }
      list.add(text.substring(groupStart, groupEnd));
      
      if (lastEnd > groupEnd) {
        list.add(text.substring(groupEnd, lastEnd));
      }
    }
    
    if (lastEnd > 0 && lastEnd < text.length()) {
      list.add(text.substring(lastEnd));
    }
    
    // When nothing matches, the whole text is the single element, so the result is never empty,
    // even for "".
    if (list.size() == 0) list.add(text);
    
    return (String[])list.toArray(new String[list.size()]);
  }
  
  protected PatternNode createPatternNode(String text, String type) {
    return createPatternNode(text, type, null);
  }
  
  protected PatternNode createPatternNode(String text, String type, String name) {
    return PatternDetectionHelper.createPatternNode(text, type, name);
  }

  /**
   * A locale equal to the JVM default is passed as null, so only a non-default locale reaches the
   * helper.
   */
  protected PatternNode createPatternDateNode(String text, String pattern, Locale locale, String name) {
    if (locale != null && locale.equals(Locale.getDefault())) {
      locale = null;
    }
    return PatternDetectionHelper.createPatternDateNode(text, pattern, locale, name);
  }

  protected PatternNode createPatternTimestampNode(String text, String pattern, Locale locale, String name, long product) {
    return PatternDetectionHelper.createPatternTimestampNode(text, pattern, locale, name, product);
  }

  protected PatternNode createPatternPriorityNode(String text, String priorities) {
    return PatternDetectionHelper.createPatternPriorityNode(text, priorities);
  }

  public static PatternNode createPatternBlockNode(String text, PatternPair pair) {
    return PatternDetectionHelper.createPatternBlockNode(text, pair);
  }
  
  /**
   * Result of matching one part of a date: the pattern matched so far and the text left after it.
   */
  static class DateResult {
    String pattern;
    String textEnd;
  }
}
