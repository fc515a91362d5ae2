/*
 * Holds the registry that maps lookup keys to SyntaxInventoryField groups of handlers. Exact
 * words, regex patterns, column names and column types each have their own map, and three
 * catch-all fields cover every word, every text and every query. Handlers fill it through the add
 * methods while the factory initializes, and SyntaxKnowledgeAdapter reads it through the getters
 * for each request. Each keyed add method creates the field for a new key on first use and appends
 * the handler on later calls, so several handlers can share one key.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SyntaxInventory
{
    /**
     * Keyed by word; the adapter looks these up with lower-cased tokens.
     */
    protected HashMap exactWordsMap = new HashMap();

    /**
     * Keyed by the pattern's source text, not the Pattern object, so two Pattern instances with
     * the same text share one field.
     */
    protected HashMap patternsMap = new HashMap();

    protected HashMap columnNamesMap = new HashMap();

    protected HashMap columnTypesMap = new HashMap();

    /**
     * Registered patterns in first-registration order, one entry per distinct source text; each
     * adapter recompiles its own patterns from this array when it is created.
     */
    protected Pattern[] patterns = new Pattern[0];

    protected SyntaxInventoryField allWordField = new SyntaxInventoryField();

    protected SyntaxInventoryField allTextField = new SyntaxInventoryField();

    protected SyntaxInventoryField allQueryField = new SyntaxInventoryField();

    public void addExactWord(String key, SyntaxHandler handler)
    {
        SyntaxInventoryField field = (SyntaxInventoryField) exactWordsMap.get(key);
        if (field == null)
        {
            field = new SyntaxInventoryField();
            exactWordsMap.put(key, field);
        }
        field.addSyntaxHandler(handler);
    }

    public SyntaxInventoryField getExactWordField(String key)
    {
        return (SyntaxInventoryField) exactWordsMap.get(key);
    }

    public SyntaxInventoryField getColumnNameField(String key)
    {
        return (SyntaxInventoryField) columnNamesMap.get(key);
    }

    public SyntaxInventoryField getColumnTypeField(String key)
    {
        return (SyntaxInventoryField) columnTypesMap.get(key);
    }

    public void addPattern(Pattern pattern, SyntaxHandler handler)
    {
        // Only a new source text grows the array, so a second handler for "[0-9]+" joins the
        // existing field without a duplicate pattern entry.
        SyntaxInventoryField field = (SyntaxInventoryField) patternsMap.get(pattern.pattern());
        if (field == null)
        {
            field = new SyntaxInventoryField();
            patternsMap.put(pattern.pattern(), field);
            addPattern(pattern);
        }
        field.addSyntaxHandler(handler);
    }

    protected void addPattern(Pattern pattern)
    {
        // Grows by copying into an array one longer, so 2 patterns become 3 with the new one last;
        // an array returned earlier by getPatterns is left unchanged.
        Pattern[] tmpPatterns = new Pattern[patterns.length + 1];
        if (patterns.length > 0) System.arraycopy(patterns, 0, tmpPatterns, 0, patterns.length);
        tmpPatterns[tmpPatterns.length - 1] = pattern;
        patterns = tmpPatterns;
    }

    public void addColumnName(String name, SyntaxHandler handler)
    {
        SyntaxInventoryField field = (SyntaxInventoryField) columnNamesMap.get(name);
        if (field == null)
        {
            field = new SyntaxInventoryField();
            columnNamesMap.put(name, field);
        }
        field.addSyntaxHandler(handler);
    }

    public void addColumnType(String type, SyntaxHandler handler)
    {
        SyntaxInventoryField field = (SyntaxInventoryField) columnTypesMap.get(type);
        if (field == null)
        {
            field = new SyntaxInventoryField();
            columnTypesMap.put(type, field);
        }
        field.addSyntaxHandler(handler);
    }

    public SyntaxInventoryField getPatternField(String key)
    {
        return (SyntaxInventoryField) patternsMap.get(key);
    }

    public Pattern[] getPatterns()
    {
        return patterns;
    }

    public SyntaxInventoryField getAllWordField()
    {
        return allWordField;
    }

    public void addAllWordField(SyntaxHandler handler)
    {
        // Recreates the field if it was cleared to null before adding.
        if (allWordField == null) allWordField = new SyntaxInventoryField();
        allWordField.addSyntaxHandler(handler);
    }

    public SyntaxInventoryField getAllTextField()
    {
        return allTextField;
    }

    public void addAllTextField(SyntaxHandler handler)
    {
        if (allTextField == null) allTextField = new SyntaxInventoryField();
        allTextField.addSyntaxHandler(handler);
    }

    public SyntaxInventoryField getAllQueryField()
    {
        return allQueryField;
    }

    public void addAllQueryField(SyntaxHandler handler)
    {
        if (allQueryField == null) allQueryField = new SyntaxInventoryField();
        allQueryField.addSyntaxHandler(handler);
    }

}
