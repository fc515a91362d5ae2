/*
 * Serves an over-time chart widget. createWidgetDataHandlerRequest stores a graph type and
 * grouping (defaults "bar" and "none"), the time filter, and an optional base directory and window
 * size. createWidgetUIData appends sum, bucketing and optional grouping clauses to the stored
 * query and runs it forward. populateResultLinks gives each time slot a link through the inherited
 * createLinkWrapper over the slot's start and end times, and gives each grouped row in that slot
 * one narrowed to its group. The graph type picks the response type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/*
 * search result for over time widget
 */
public class SearchResultOverTimeWidgetDataHandler extends SearchWidgetDataHandler {
    public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
    public static final String PARAM_XPLG_VIEW_GROUP_TYPE = "xplg_viewGroupType";
    /**
     * This and the two window keys have no default and are copied only when the widget request
     * carries them.
     */
    public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
    public static final String PARAM_WINDOW_WIDTH = "windowWidth";
    public static final String PARAM_WINDOW_HEIGHT = "windowHeight";

    public static final String DEFAULT_GRAPH_TYPE = "bar"; //$NON-NLS-1$
    public static final String DEFAULT_VIEW_GROUP_TYPE = "none"; //$NON-NLS-1$

    public SearchResultOverTimeWidgetDataHandler() {
    }

    /**
     * When updateSearchQuery returns false, the request is returned before graph type, grouping,
     * time filter and window settings are added.
     */
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // search query
        if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
            return widgetDataHandlerRequest;
        }

        String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        // A null or empty graph type stores "bar", so the response type lookup always gets a value
        // once the query step succeeds.
        if ((xplgGraphType == null) || (xplgGraphType.length() <= 0)) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
        } else {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
        }

        String xplgViewGroupType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
        if ((xplgViewGroupType == null) || (xplgViewGroupType.length() <= 0)) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, DEFAULT_VIEW_GROUP_TYPE);
        } else {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, xplgViewGroupType);
        }

        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);

        String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
        // Only null is skipped; an empty string is still copied.
        if (baseDirectory != null) {
            widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
        }

        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if (windowWidth != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
        }

        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if (windowHeight != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
        }

        return widgetDataHandlerRequest;
    }

    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        GenerateSearchUIDataQuery query = new GenerateSearchUIDataQuery();

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
        // The query always gains a sum over the column from getSearchSummaryColumn("Total") and
        // automatic bucketing. For example, "error" becomes "error| sum <that column> | bucket
        // auto".
        searchQuery = searchQuery + "| sum " + SearchConstants.getSearchSummaryColumn("Total") + " | bucket " + "auto";

        String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
        // A null group, or "none" in any letter case, skips grouping; any other value groups the
        // sums.
        if ((groupType != null) && !groupType.equalsIgnoreCase("none"))
        {
            String groupTypeClause = groupType;
            String showClause = groupType;
            // Only an exact "Log" adds log id as a second grouping column; the show clause keeps
            // the bare name. That yields "| group by
            // searchSummary.column.Log,searchSummary.column.log id | order by sum desc  | show
            // Log,sum  | first 10", so each bucket keeps the ten largest groups.
            if(groupTypeClause.equals("Log"))
            {
                groupTypeClause += ",searchSummary.column.log id";
            }

            searchQuery = searchQuery + "| group by searchSummary.column." + groupTypeClause + " | order by sum desc " + " | show " + showClause
                    + ",sum " + " | first 10";
        }
        else
        {
            // Ungrouped, the single sum per bucket is shown as Count.
            searchQuery = searchQuery + " | show sum as Count";
        }

        query.searchQuery = searchQuery;
        query.forward = true;

        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }

    /**
     * Only a non-error UISearchDataResult is processed. Each element is cast to
     * SearchDataModelSlotEvent, and its start and end times bound every link made for it.
     */
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
        if (!(uiDataResult instanceof UISearchDataResult) || uiDataResult.isError()) {
            return;
        }

        UISearchDataResult uiSearchDataResult = (UISearchDataResult) uiDataResult;

        List searchResultEvents = uiSearchDataResult.getSearchResultEvents();
        if ((searchResultEvents != null) && (searchResultEvents.size() > 0)) {

            SearchDataModelSlotEvent event = null;
            GridValueWrapper linkWrapper = null;

            for (int i = 0; i < searchResultEvents.size(); i++) {
                event = (SearchDataModelSlotEvent) searchResultEvents.get(i);

                long startTime = event.getStartTime();
                long endTime = event.getEndTime();

                String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
                if ((groupType != null) && !groupType.equalsIgnoreCase("none"))
                {
                    // Rows exist only when the slot has a rows model; slots without rows get only
                    // the slot link.
                    List innerEvents = event.getRowsModel() == null ? null : event.getRowsModel().getRows();
                    if (innerEvents != null) {
                        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");

                        // "log" matches in any case, "apps" and "host" only exactly. Any other
                        // group leaves the query unwrapped, and the row value is then appended
                        // directly to the raw text.
                        if(groupType.equalsIgnoreCase("log"))
                        {
                            searchQuery = "(" + searchQuery + ") in log.";
                        }
                        else if(groupType.equals("apps"))
                        {
                            searchQuery = "(" + searchQuery + ") in app.";
                        }
                        else if(groupType.equals("host"))
                        {
                            searchQuery = "(" + searchQuery + ") in host.";
                        }

                        SearchResultTableDataRow innerEvent = null;
                        for (int j = 0; j < innerEvents.size(); j++) {
                            innerEvent = (SearchResultTableDataRow) innerEvents.get(j);

                            // Column 0 is taken as the group value, matching the show clause that
                            // lists the group first. Example: query "error", group "host", row
                            // value "web1" gives "(error) in host.web1".
                            String currentSearchQuery = searchQuery + innerEvent.getValueAt(0);

                            // This overload also takes the per-row query, unlike the slot link
                            // below, which uses only the time range.
                            linkWrapper = createLinkWrapper(widgetDataHandlerRequest, currentSearchQuery, startTime, endTime);
                            innerEvent.setLinkWrapper(linkWrapper);
                        }
                    }
                }

                // Every slot gets its own link, whether grouping is on or not.
                linkWrapper = createLinkWrapper(widgetDataHandlerRequest, startTime, endTime);
                event.setLinkWrapper(linkWrapper);
            }
        }

        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
        uiDataResult.setGeneralLinkWrapper(linkWrapper);
    }

    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        // The graph type stored at request creation, possibly the "bar" default, chooses the
        // response type.
        return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
    }

    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // A list is created only when the parent returned null and the query check has messages,
        // so null is returned when neither has any.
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
