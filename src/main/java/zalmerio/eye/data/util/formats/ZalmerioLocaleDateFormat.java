/*
 * Parses and formats dates with a SimpleDateFormat built for a configured locale, with settings
 * read from and written to XML attributes. When the local-timezone parsing property is on and zone
 * clearing is off, a pattern ending in z or Z is split in two. The main formatter parses the date
 * without its zone, and subParseZoneString reads the zone text that follows, works out the
 * correction to the true instant and caches it per zone text. The cache fields persist across
 * parseObject calls, so later dates with a known zone skip the full reparse. With clearTimeZones
 * set, the formatter instead gets symbols with an empty zone-name table.
 */
package zalmerio.eye.data.util.formats;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioLocaleDateFormat extends ZalmerioDateFormat {

    private static final long serialVersionUID = -4965240898965602813L;
    
    /**
     * Read from configuration once per instance at construction; defaults to false.
     */
    protected boolean useLocalZoneParsing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("parsing.useLocalTimezoneParsing", false);

    public static final String PATTERN_ATT = "pattern";
    public static final String LOCALE_ATT = "locale";
    public static final String CLEAR_TZ_ATT = "clearTZ";
     
    /**
     * Shared by every instance that clears time zones; the static block empties its zone-name
     * table before any instance can use it.
     */
    protected static DateFormatSymbols emptysymbols=new DateFormatSymbols();
    static {
        emptysymbols.setZoneStrings(new String[0][]);}
    
    /**
     * Both are built only when a trailing zone letter is split off: zDateFormat holds that letter
     * alone, and zFullDateFormat holds the unsplit pattern.
     */
    protected SimpleDateFormat zDateFormat = null;
    protected SimpleDateFormat zFullDateFormat = null;
    
    protected String locale = "";
    
    protected boolean clearTimeZones = false;
 
    /**
     * Set once the zone letter has been split off; parseObject then routes each successful parse
     * through subParseZoneString.
     */
    protected boolean useLocalZ = false;
   
    /**
     * Maps each zone text seen to its cached correction in ms, stored minus the local offset;
     * lastZone and lastDiff repeat the most recent hit, so a run of same-zone dates matches on the
     * first check.
     */
    protected HashMap zonesMap = new HashMap();
    protected String lastZone = null;
    protected Long lastDiff = null;

    
    public ZalmerioLocaleDateFormat() {
       
    }
    
    public ZalmerioLocaleDateFormat(int index, String pattern, String localeStr) {
        super(index, pattern);
        setDateLocale(localeStr);
    }

    public ZalmerioLocaleDateFormat(int index, String pattern, String localeStr, boolean clearTimeZones) {
        this(index, pattern, localeStr);
        setClearTimeZones(clearTimeZones);
    }
    
    /**
     * Missing attributes fall back to an empty locale and no zone clearing.
     */
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setDateLocale(XMLUtil.getAttribute(elem, LOCALE_ATT, ""));
        setClearTimeZones(XMLUtil.getAttribute(elem, CLEAR_TZ_ATT, false));
    }

    @Override
    public Element getConfiguration(Document doc) {
         Element e = super.getConfiguration(doc);
        // locale can be null when it is passed through a constructor, and the attribute is then
        // omitted.
        if (locale != null) {
            e.setAttribute(LOCALE_ATT, locale);
        }
        e.setAttribute(CLEAR_TZ_ATT, String.valueOf(isClearTimeZones()));
        return e;
    }
    
    /**
     * The zone symbols are swapped only after super.init has created dateFormat.
     */
    @Override
    protected void init() {
       super.init();
       if (isClearTimeZones()) {
            dateFormat.setDateFormatSymbols(emptysymbols);}
    }
    
      
    /**
     * Clearing time zones takes precedence over the configuration property.
     */
    protected boolean isLocalTimeZoneParsing() {
        if (useLocalZoneParsing && !isClearTimeZones()) {
            
            return true;
        }
        return false;
                
    }
    @Override
    protected void createDateFormat() {
        
        // Example: "MM/dd/yyyy HH:mm:ss z" leaves "MM/dd/yyyy HH:mm:ss " (trailing space kept) for
        // dateFormat, which then reads the date in the formatter's own time zone, and "z" goes to
        // zDateFormat. A one-character pattern is never split.
        String pat = pattern;
        
        Locale loc = createDateLocale(locale);

        if (isLocalTimeZoneParsing()) {
           if (pat.length() > 1 && 
               (pat.endsWith("z") || pat.endsWith("Z")) ) {

               String zChar = pat.substring(pat.length()-1);
               zDateFormat = new SimpleDateFormat(zChar, loc );
               zFullDateFormat = new SimpleDateFormat(pat, loc);
               pat = pat.substring(0,pat.length()-1);
               useLocalZ = true;
               
           }
           
        }
        dateFormat = new SimpleDateFormat(pat, loc);
    }
    
   

   @Override
   public Object parseObject(String source,
                           ParsePosition pos) {
    if (dateFormat == null)
        init();
    // The start index is kept because the main parse advances pos, and subParseZoneString reparses
    // from this start.
    int startPos = pos.getIndex();
    ParsePosition orgPos = new ParsePosition(startPos);
    
    Date d = (Date) dateFormat.parseObject(source, pos);
    
    // Zone handling continues at the index where the date parse stopped, and it is skipped when
    // that parse failed.
    if (useLocalZ && d != null) {
        d = subParseZoneString(source, pos, d, startPos);
    }
    if (reparseMs) {
        int endPos = pos.getIndex();
        updateDate(d, source, startPos,endPos,orgPos );
    }
        
    return d;
    }
    
    
   
     
    /**
     * Formats with dateFormat alone; zDateFormat and zFullDateFormat are used only for parsing.
     */
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {
        if (dateFormat == null)
            init();
        
        
        return dateFormat.format(obj, toAppendTo, pos);
    }
            
    protected Locale createDateLocale(String localeStr) {        
        return ZalmerioUtil.createLocale(localeStr);
    }
    
    /**
     * Only stores the string; createDateFormat reads it when it builds the formatter, so calling
     * this after the formatter exists does not change that formatter.
     */
    public void setDateLocale(String locale) {
        this.locale = locale;
    }

    

    public boolean isClearTimeZones() {
        return clearTimeZones;
    }

    public void setClearTimeZones(boolean clearTimeZones) {
        this.clearTimeZones = clearTimeZones;
    }

    /**
     * True when zone matches text character by character from start, and false when fewer
     * characters remain than zone has. Example: zone "+0300" matches at index 20 of "08/13/2010
     * 01:00:00 +0300".
     */
    protected boolean verifyZone(String zone, String text, int start) {
        
        if ((text.length() - start) >= zone.length()) {
            boolean find = true;
            for (int i=0; i < zone.length() ; i++) {
                if (zone.charAt(i) != text.charAt(start + i)) {
                    find = false;
                    break;
                }
            }
            return find;
        }
        
        return false;
        
        
    }
    
    
    /**
     * Adds the cached difference for the zone text found at pos. Example in a +0200 local zone:
     * "08/13/2010 01:00:00 +0300" reads locally as 23:00Z, while the full pattern gives 22:00Z. So
     * "+0300" maps to -3600000 ms less the local offset, and each later date adds back its own
     * local offset.
     */
    private Date subParseZoneString(String text, ParsePosition pos, Date date, int dateStart) {
        // No zone formatter means nothing was split off, so the date is returned as parsed.
        if (zDateFormat == null) return date;

        // The zone text is expected exactly where the main parse stopped.
        int start = pos.getIndex();
        
        if (!zonesMap.isEmpty()) {
            
            Long longDiff = null;

            // The most recent zone is tried first; on a hit its cached diff is reused without
            // scanning the map.
            boolean validateZone = (lastZone != null) ? verifyZone(lastZone, text, start) : false;
            
            if (!validateZone) {
            
                Iterator iterator = zonesMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String key = (String)entry.getKey();
                    // Reference comparison skips the entry already tested above, since lastZone is
                    // assigned from the key objects stored in the map.
                    if (key == lastZone) continue;

                    validateZone = verifyZone(key, text, start);

                    if (validateZone) {
                        longDiff = (Long)entry.getValue();
                        lastZone = key;
                        lastDiff = longDiff;
                        break;

                    }
                }
                
            } else {
                longDiff = lastDiff;
            }
                
            
            if (longDiff != null) {
                                                            
                // A cache hit advances pos over the zone text without parsing it.
                pos.setIndex(start + lastZone.length());
                // The local offset at this particular date is added back, so dates in different
                // daylight-saving periods of the local zone each get their own offset; a sum of
                // zero returns the date unchanged.
                long l = longDiff.longValue() + dateFormat.getTimeZone().getOffset(date.getTime());
                if (l == 0) return date;
                
                return new Date(date.getTime() + l);
                
                
                
            }
        
            
            
        }
        
        
        // Unknown zone: the zone-only parse is used just to find where the zone text ends, and its
        // Date value is discarded.
        Date d =  (Date) zDateFormat.parseObject(text, pos);
        if (d != null && zFullDateFormat != null) {
            
            
            
            int end = pos.getIndex();
            String zone = text.substring(start, end);
            
            
            
            // The span from the date start through the end of the zone is reparsed with the full
            // pattern to get the true instant.
            String txt = text.substring(dateStart, end);
            
            d = (Date)zFullDateFormat.parseObject(txt, new ParsePosition(0));
            
            // If the full pattern fails, the uncorrected date is returned, even though pos has
            // already moved past the zone text.
            if (d == null) {
                return date;
            }
            long diff = d.getTime() - date.getTime();
            
            
            // The correction is stored without this date's local offset so that it can be reused
            // for dates at other local offsets.
            long zoneDiff = diff - dateFormat.getTimeZone().getOffset(date.getTime());
            zonesMap.put(zone, new Long(zoneDiff));
            lastZone = zone;
            lastDiff = new Long(zoneDiff);
            
            
            // This first result applies diff directly, which equals what the cached path computes
            // for the same date.
            return new Date(date.getTime() + diff);
            
            
        }
        return date;
        
    }
       
       
    
    /**
     * Parses sample strings whose zone suffixes repeat and alternate and prints each result; the
     * null locale string goes to ZalmerioUtil.createLocale.
     */
    public static void main(String[] args) throws Exception {

        ZalmerioLocaleDateFormat format = new ZalmerioLocaleDateFormat(0, "MM/dd/yyyy HH:mm:ss z", null);
        format.useLocalZ=false;
         

      
        Object d = format.parseObject("08/13/2010 00:00:00 +0300");
        System.out.println("result = " + d);
     
        d = format.parseObject("08/13/2010 01:00:00 +0300");
        System.out.println("result = " + d);

        d = format.parseObject("08/13/2010 01:00:00 +0200");
        System.out.println("result = " + d);
    

        d = format.parseObject("08/13/2010 01:00:00 +0200");
        System.out.println("result = " + d);
        
         d = format.parseObject("08/13/2010 01:00:00 +0300");
        System.out.println("result = " + d);
 
    
    }

   
}
