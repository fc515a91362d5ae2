/*
 * Recognizes rows shaped like a Windows event log entry and looks up a repository result for the
 * event's source and event value. It registers as an all-query handler, so the adapter calls it
 * once per request without a string or tokens, and it reads the parsed row directly. A row
 * qualifies only when the request metadata has exactly eight columns named Type, Date, Source,
 * Category, Event, User, Computer and Description in that order, compared case-insensitively.
 * Matching results get text filters and, when message patterns exist, the row's full text as a
 * message.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.repository.RepositoryResult;

public class WinEventSyntaxHandler extends SyntaxHandler
{
    public static final String WIN_EVENT_KEY = "WinEventKey";

    protected String getInstanceKey()
    {
        return WIN_EVENT_KEY;
    }

    public void updateInventory(SyntaxInventory inventory)
    {
        inventory.addAllQueryField(this);
    }

    public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request)
    {
        if (isViewIgnore(request)) return null;

        List list = null;

        KnowledgeRequestMetaData meta = request.getRequest() == null ? null : request.getRequest().getRequestMetData();
        // Parsed data is required because the source and event are read from it by column index.
        if (meta == null || meta.getColumnsCount() != 8 || request.getData().getParsedData() == null) return null;
        KnowledgeMetaDataColumn[] columns = meta.getMetaDataColumns();

        // Starts true and is cleared at the first column whose name is not the one expected for
        // its position.
        boolean found = true;
        for (int i = 0; i < columns.length; i++)
        {
            String name = columns[i].getName();
            if (i == 0 && !name.equalsIgnoreCase("Type"))
            {
                found = false;
                break;
            } else if (i == 1 && !name.equalsIgnoreCase("Date"))
            {
                found = false;
                break;
            } else if (i == 2 && !name.equalsIgnoreCase("Source"))
            {
                found = false;
                break;
            } else if (i == 3 && !name.equalsIgnoreCase("Category"))
            {
                found = false;
                break;
            } else if (i == 4 && !name.equalsIgnoreCase("Event"))
            {
                found = false;
                break;
            } else if (i == 5 && !name.equalsIgnoreCase("User"))
            {
                found = false;
                break;
            } else if (i == 6 && !name.equalsIgnoreCase("Computer"))
            {
                found = false;
                break;
            } else if (i == 7 && !name.equalsIgnoreCase("Description"))
            {
                found = false;
                break;
            }
        }

        if (!found) return null;

        Object[] data = request.getData().getParsedData();

        list = processInnerHandlers(list, sharedData, inventory, request);

        // Source is column index 2 and Event is index 4, so Source "Disk" and Event "7" look up
        // group "WinEvent_Disk" with key "7", the key lower-cased.
        String groupWord = "WinEvent_" + (data[2] == null ? "" : data[2].toString());
        String keyWord = data[4] == null ? "" : data[4].toString();
        RepositoryResult repResult = getRepositoryResult(groupWord, keyWord.toLowerCase());
        if (repResult != null)
        {
            KnowledgeResult result = repResult.createKnowledgeResult();
            if (result != null)
            {
                String fullText = null;
                if (messagePatterns != null)
                {
                    fullText = KnowledgeHelper.getFullText(request.getData(), false);
                    updateResultWithMessage(result, fullText, keyWord);
                }

                // Filters use the source and event values as they appear in the row, without
                // lower-casing.
                ArrayList filters = new ArrayList();
                TextResultFilter textFilter = new TextResultFilter();
                textFilter.setFilter(data[2].toString());
                filters.add(textFilter);
                textFilter = new TextResultFilter();
                textFilter.setFilter(keyWord);
                filters.add(textFilter);
                result.setFilters(filters);

                if (list == null) list = new ArrayList();

                // A result without its own type takes the request's type, which the adapter sets
                // to its factory type.
                if (result.getType() == null || result.getType().length() == 0) result.setType(request.getType());

                list.add(result);
            }
        }

        return list;
    }
}
