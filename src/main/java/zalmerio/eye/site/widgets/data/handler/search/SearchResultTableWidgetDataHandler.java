/*
 * Serves a table widget of match counts per group. createWidgetDataHandlerRequest stores a
 * group-by (default "log"), a record cap and the time filter. createWidgetUIData appends sum,
 * optional group-by, show and descending order clauses to the query and runs it forward.
 * populateResultLinks turns on the grid's link column and gives each row a link to the search
 * page, narrowed to that row's group value and the filter's time range. The response type is
 * fixed.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/*
 * search result for table widget
 */
public class SearchResultTableWidgetDataHandler extends SearchWidgetDataHandler {
    public static final String PARAM_XPLG_GROUP_BY = "xplg_groupBy";

    public static final String DEFAULT_GROUP_BY = "log"; //$NON-NLS-1$

    public SearchResultTableWidgetDataHandler() {
    }

    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // search query
        if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
            // On failure the request lacks group-by, record cap and time filter.
            return widgetDataHandlerRequest;
        }

        String groupBy = widgetDataRequest.getParam(PARAM_XPLG_GROUP_BY); //$NON-NLS-1$
        // Null or empty falls back to "log", so a fully built request always carries a group-by.
        if ((groupBy == null) || (groupBy.length() == 0)) { //$NON-NLS-1$
            groupBy = DEFAULT_GROUP_BY; //$NON-NLS-1$
        }

        widgetDataHandlerRequest.addParam(PARAM_XPLG_GROUP_BY, groupBy); //$NON-NLS-1$

        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);

        // startTime, endTime
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);

        return widgetDataHandlerRequest;
    }

    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        GenerateSearchUIDataQuery query = new GenerateSearchUIDataQuery();

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
        String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);

        // Only exact lowercase "none" gives one ungrouped total: "q| sum
        // searchSummary.column.total | show column.sum as Count | order by Count desc".
        if(groupBy.equals("none"))
        {
            searchQuery = searchQuery + "| sum searchSummary.column.total | show column.sum as Count" + " | order by Count desc";
        }
        else
        {
            String groupByClause = groupBy;
            // Only exact "Log" adds log id as a second group column. For "host" the query becomes
            // "q| sum searchSummary.column.total | group by searchSummary.column.host | show
            // column.host,column.sum as Count | order by Count desc".
            if(groupByClause.equals("Log"))
            {
                groupByClause += ",searchSummary.column.log id";
            }

            searchQuery = searchQuery + "| sum searchSummary.column.total | group by searchSummary.column." + groupByClause + " | show column." + groupBy
                    + ",column.sum as Count" + " | order by Count " + "desc";
        }

        query.searchQuery = searchQuery;
        query.forward = true;

        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }

    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
        if (!(uiDataResult instanceof UISearchDataResult) || uiDataResult.isError()) {
            return;
        }

        UISearchDataResult uiSearchDataResult = (UISearchDataResult) uiDataResult;

        SearchDataModelMeta searchDataModelMeta = uiSearchDataResult.getSearchDataModelMeta();
        // The link column is switched on before the event check, so the grid shows it even when
        // there are no rows.
        searchDataModelMeta.setIncludeLinkColumn(true);

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");

        // A missing bound stays -1, and that value is written into the link as it is.
        long startTime = -1;
        long endTime = -1;
        DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();

        if (dateFilter != null) {
            Date minDate = dateFilter.getMinDate();

            if (minDate != null) {
                startTime = minDate.getTime();
            }

            Date maxDate = dateFilter.getMaxDate();

            if (maxDate != null) {
                endTime = maxDate.getTime();
            }
        }

        List searchResultEvents = uiSearchDataResult.getSearchResultEvents();
        if ((searchResultEvents != null) && (searchResultEvents.size() > 0)) {

            SearchResultTableDataRow tableRow = null;
            String currentSearchQuery = null;

            String groupBy = widgetDataHandlerRequest.getParam(PARAM_XPLG_GROUP_BY);
            // Applies the same default as the request builder, so a request without the parameter
            // still gets per-log links.
            if ((groupBy == null) || (groupBy.length() == 0)) {
                groupBy = DEFAULT_GROUP_BY;
            }

            for (int i = 0; i < searchResultEvents.size(); i++) {
                tableRow = (SearchResultTableDataRow) searchResultEvents.get(i);

                currentSearchQuery = searchQuery;

                // "log" matches in any case, "apps" and "host" only exactly; any other group,
                // including "none", links to the unchanged query. Example: query "error", host row
                // "web1" gives "(error) in host.web1".
                if(groupBy.equalsIgnoreCase("log"))
                {
                    currentSearchQuery = "(" + currentSearchQuery + ") in log." + tableRow.getValueAt(0) + "";
                }
                else if(groupBy.equals("apps"))
                {
                    currentSearchQuery = "(" + currentSearchQuery + ") in app." + tableRow.getValueAt(0) + "";
                }
                else if(groupBy.equals("host"))
                {
                    currentSearchQuery = "(" + currentSearchQuery + ") in host." + tableRow.getValueAt(0) + "";
                }

                int numberOfLinks = 1;
                String links[] = new String[numberOfLinks];
                String tooltips[] = new String[numberOfLinks];
                String imagePaths[] = new String[numberOfLinks];
                // The link starts with the [BASE_DIRECTORY] placeholder and appends the query text
                // and both times in milliseconds. With only a min date of 1000 it ends
                // "&startTime=1000&endTime=-1".
                links[0] = "[BASE_DIRECTORY]search/view/loadSearchModel.jsp?searchQuery=" + currentSearchQuery + "&startTime=" + startTime + "&endTime="
                        + endTime;

                tooltips[0] = "View in XpoSearch"; //$NON-NLS-1$
                imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";

                GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);

                tableRow.setLinkWrapper(linkWrapper);
            }
        }

        // Set for every non-error search result, even one with no rows.
        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
        uiDataResult.setGeneralLinkWrapper(linkWrapper);
    }

    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // fixed response type of the table widget
        return 2;
    }

    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // A list is created only when the parent returned null and the query check has messages,
        // so the result can still be null.
        List instantMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);

        // search query
        List ls1 = validateSearchQuery(widgetDataHandlerRequest);
        if ((ls1 != null) && (ls1.size() > 0)) {
            if (instantMessages == null) {
                instantMessages = new ArrayList();
            }
            instantMessages.addAll(ls1);
        }

        return instantMessages;
    }
}
