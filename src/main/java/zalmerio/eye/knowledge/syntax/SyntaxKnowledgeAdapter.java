/*
 * Runs one request's data through the syntax handlers registered in the factory's SyntaxInventory
 * and gathers their results into a KnowledgeAdapterResponse. initWithFactory must run first to
 * take the inventory, truncation limit and patterns from the factory. processKnowledgeRequest then
 * sends each parsed String column, or the original text when nothing is parsed, through the
 * column, word, pattern and all-text handlers, and finally runs the all-query handlers once. Each
 * handler call gets a fresh SyntaxRequest describing the string, its tokens, the current key and
 * the token index.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeRequest;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeDataAdapter;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;

public class SyntaxKnowledgeAdapter extends KnowledgeDataAdapter
{
    protected SyntaxInventory inventory = null;
    protected Pattern defaultTokensSplitter = null;
    /**
     * Strings longer than this are cut before tokenizing; zero or negative, including the default
     * -1, disables cutting.
     */
    protected int maxColumnChars = -1;
    protected Pattern[] patterns = null;
    

    public void initWithFactory(KnowledgeAdapterFactory factory)
    {
        if (factory == null) return;
        super.initWithFactory(factory);
        
        SyntaxKnowledgeAdapterFactory syntaxFactory = (SyntaxKnowledgeAdapterFactory) factory;
        inventory = syntaxFactory.getInventory();
        defaultTokensSplitter = Pattern.compile("\\s+", Pattern.MULTILINE);
        setMaxColumnChars(syntaxFactory.getMaxChars());

        // Patterns are recompiled from their source text in the inventory's order, and that source
        // text is what later finds each pattern's field.
        Pattern[] tmpPatterns = inventory.getPatterns();
        if (tmpPatterns != null)
        {
            patterns = new Pattern[tmpPatterns.length];
            for (int i = 0; i < tmpPatterns.length; i++)
            {
                patterns[i] = Pattern.compile(tmpPatterns[i].pattern());
            }
        }
    }

    public void init(KnowledgeSharedData sharedData, KnowledgeRequest request)
    {
        super.init(sharedData, request);
    }

    public void dispose()
    {

    }


    protected KnowledgeDataRequest getKnowledgeDataRequest()
    {
        return (KnowledgeDataRequest) request;
    }

    public KnowledgeAdapterResponse processKnowledgeRequest(KnowledgeRequestData data)
    {
        KnowledgeAdapterResponse result = new KnowledgeAdapterResponse(getFactoryType());
        if (request == null || data == null) return result;

        KnowledgeDataRequest req = getKnowledgeDataRequest();
        // When the shared cache holds an "OnlyHandlers" entry, column and text processing is
        // skipped and only the inventory's all-query handlers run; the cached value is only tested
        // for null.
        SyntaxInventoryField allTextfield = (SyntaxInventoryField)sharedData.getCacheData().get("OnlyHandlers");
        if (allTextfield != null) {
            allTextfield = inventory.getAllQueryField();
            processAllKnowledgeRequestString(allTextfield, sharedData, req, result, data);
        }
        else {
            Object[] parsedData = data.getParsedData();

            // process columns
            if (parsedData != null)
            {
                KnowledgeRequestMetaData meta = req.getRequestMetData();
                // Column i of the metadata describes parsedData[i], so both are walked by the same
                // index.
                for (int i = 0; i < parsedData.length; i++)
                {
                    processKnowledgeRequest(sharedData, req, parsedData[i], meta.getColumnAt(i), result, data);
                }
            } else // process full text
            {
                processKnowledgeRequest(sharedData, req, data.getOrigData(), null, result, data);
            }

            if (inventory != null) {
                allTextfield = inventory.getAllQueryField();
                processAllKnowledgeRequestString(allTextfield, sharedData, req, result, data);
            }
        }
        // A placeholder "unknown" result carrying the full text is added only when the request
        // asks for it and no handler produced anything.
        if (req.isAddUnknownInfo() && result.getResults().size() == 0)
        {
            KnowledgeResult r = new KnowledgeResult();
            r.setType("unknown");
            r.setName("Syntax Unknown");
            r.setKey("Syntax Unknown");
            r.setDescription("");
            r.addMessage(KnowledgeHelper.getFullText(data, false), true);
            result.addDataResult(r);
        }

        return result;
    }

    protected void processKnowledgeRequest(KnowledgeSharedData sharedData, KnowledgeDataRequest request, Object obj, KnowledgeMetaDataColumn column, KnowledgeAdapterResponse response, KnowledgeRequestData data)
    {
        // Dates are skipped and any other non-String value is ignored, so only text columns reach
        // the handlers.
        if (obj instanceof Date) return;
        if (obj instanceof String)
        {
            String str = (String) obj;
            // For example, with maxColumnChars 10, a 25-character value keeps only its first 10
            // characters.
            if (maxColumnChars > 0 && str.length() > maxColumnChars) str = new String(str.substring(0, maxColumnChars));
            processKnowledgeRequestString(sharedData, request, str, column, response, data);
        }
    }

    protected void processKnowledgeRequestString(KnowledgeSharedData sharedData, KnowledgeDataRequest request, String str, KnowledgeMetaDataColumn column, KnowledgeAdapterResponse response, KnowledgeRequestData data)
    {
        if (inventory == null || str == null || str.length() == 0 || defaultTokensSplitter == null) return;

        Pattern pat = defaultTokensSplitter;
        // Splitting on runs of whitespace turns "Disk Full  Error" into the three tokens "Disk",
        // "Full" and "Error".
        String[] tokens = pat.split(str);
        if (tokens == null) return;
        // Column-name and column-type handlers see the whole string as a single token at index 0,
        // with the key not lower-cased.
        String[] columnTokens = new String[]{str};

        SyntaxInventoryField field;

        if (column != null && column.getName() != null) {
            field = inventory.getColumnNameField(column.getName());
            processKnowledgeRequestString(field, columnTokens, str, 0, sharedData, request, str, response, data, false);
        }

        if (column != null && column.getType() != null) {
            field = inventory.getColumnTypeField(column.getType());
            processKnowledgeRequestString(field, columnTokens, str, 0, sharedData, request, str, response, data, false);
        }

        SyntaxInventoryField allfield = inventory.getAllWordField();
        for (int i = 0; i < tokens.length; i++)
        {
            // Each token is lower-cased once and used as the key for the exact-word lookup, every
            // pattern test and the all-word handlers, in that order.
            String key = tokens[i].toLowerCase();
            field = inventory.getExactWordField(key);
            processKnowledgeRequestString(field, tokens, key, i, sharedData, request, str, response, data, true);

            for(int j=0; j<patterns.length; j++)
            {
                // matches() requires the whole lower-cased token to fit the pattern, not just a
                // part of it; each matching pattern runs its own handlers.
                Matcher matcher = patterns[j].matcher(key);
                if (matcher.matches())
                {
                    // Pattern handlers are stored under the pattern's source text.
                    field = inventory.getPatternField(patterns[j].pattern());
                    processKnowledgeRequestString(field, tokens, key, i, sharedData, request, str, response, data, true);
                }
            }

            processKnowledgeRequestString(allfield, tokens, key, i, sharedData, request, str, response, data, true);
        }

        SyntaxInventoryField allTextfield = inventory.getAllTextField();
        // All-text handlers run once per string after the token loop, with a null key and index -1
        // to mark that no single token is current.
        processKnowledgeRequestString(allTextfield, tokens, null, -1, sharedData, request, str, response, data, false);
    }

    /**
     * Calls every handler of the field with the same inputs and appends any non-null result list
     * to the response; a null field or handler array does nothing.
     */
    protected void processKnowledgeRequestString(SyntaxInventoryField field, String[] tokens, String key, int i, KnowledgeSharedData sharedData, KnowledgeDataRequest request, String str, KnowledgeAdapterResponse response, KnowledgeRequestData data, boolean isKeyLoweCase)
    {
        String type = getFactoryType();
        if (field == null) return;
        SyntaxHandler[] handlers = field.getHandlers();
        if (handlers == null) return;
        for (int j = 0; j < handlers.length; j++)
        {
            // Built anew for each handler call, carrying the factory type as its type.
            SyntaxRequest req = new SyntaxRequest(request, str, tokens, key, i, data);                
            req.setType(type);
            req.setKeyLoweCase(isKeyLoweCase);
            List resultArr = handlers[j].processSyntax(sharedData, inventory, req);
            if (resultArr != null)
                response.addDataResults(resultArr);
        }
    }

    protected void processAllKnowledgeRequestString(SyntaxInventoryField field, KnowledgeSharedData sharedData, KnowledgeDataRequest request, KnowledgeAdapterResponse response, KnowledgeRequestData data)
    {
        String type = getFactoryType();
        if (field == null) return;
        SyntaxHandler[] handlers = field.getHandlers();
        if (handlers == null) return;
        for (int j = 0; j < handlers.length; j++)
        {
            // Query-level handlers get no string, tokens or key, and index 0, so they must work
            // from the request and data themselves.
            SyntaxRequest req = new SyntaxRequest(request, null, null, null, 0, data);
            req.setType(type);
            List resultArr = handlers[j].processSyntax(sharedData, inventory, req);
            if (resultArr != null)
                response.addDataResults(resultArr);
        }
    }


    public int getMaxColumnChars()
    {
        return maxColumnChars;
    }

    public void setMaxColumnChars(int maxColumnChars)
    {
        this.maxColumnChars = maxColumnChars;
    }

    
}
