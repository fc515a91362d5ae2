/*
 * Applies a nested filter to chosen columns. A column can be given by exact name, with * and ?
 * wildcards, or as a regular expression in square brackets, each optionally prefixed with
 * "column.". update matches those names against the mask to get column indexes and hands them to
 * the nested filter. getSourcesQueries matches them against the mask of each indexed log source to
 * pick the sources that have a matching column. An opType of 2 negates the nested filter's result
 * and search term, and opType also picks the operator text used in toString and in fallback source
 * queries.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;

public class ColumnQueryFilter extends AbstractQueryFilter  {

	private static final long serialVersionUID = -7376482147522451284L;
	protected String[] columnNames = null;
	protected AbstractQueryFilter filter = null;

	//Column names for which no source was found
	protected HashSet ignoreSources = new HashSet();

	/**
	 * setNot replaces any flag the nested term carried, so only opType 2 yields a negated term;
	 * the term's columns become this filter's resolved indexes.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();
			if (result != null) {
				boolean negate = getOpType() == 2;
				result.setNot(negate);
				result.setColumns(getFilterColumns());
			}
		}

		return result;
	}
	
	public List getMarkFilters() {
		if (filter != null) {
			return filter.getMarkFilters();
		} else {
			return null;
		}
	}

	/**
	 * request.getMembers() must be non-null, since size() is called on it. Sources found by column
	 * name are cut down to the requested members when any are requested, e.g. found {s1,s2} and
	 * requested {s2,s3} give {s2}. A cloned request carrying that set is passed to the nested
	 * filter.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {

		List sources = updateSources(request.getMembers());
		//merging names sources and requested sources
		HashSet set = new HashSet();
		if (sources != null) {
			set.addAll(sources);
		}

		if (request.getMembers().size() > 0) {
			set.retainAll(request.getMembers());
		}
		
		request = (QueryFilterSourcesRequest)request.clone();
		request.setMembers(set);
		if (filter != null) {
			QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
			if (res != null) {
				res.addIgnoreSources(ignoreSources);
				return res;
			} else {
				//no composites, all filters in single column
				QueryFilterSourcesResponse response = new QueryFilterSourcesResponse();
				response.addIgnoreSources(ignoreSources);
				if (sources != null) {
					// The fallback gives every source the same query, built from the column list,
					// the operator and the nested filter's text, e.g. names msg,text with opType 0
					// give "msg,text CONTAINS " followed by that text. With no sources, only the
					// ignore list is returned.
					String query = filter.toString();
					StringBuffer queryBuffer = new StringBuffer();
					for (int i = 0; i < columnNames.length; i++) {
						String name = columnNames[i];
						if (queryBuffer.length() > 0) {
							queryBuffer.append(",");
						}
						queryBuffer.append(name);
					}
					
					queryBuffer.append(getOperationSign());
					queryBuffer.append(query);
					query = queryBuffer.toString();
					for (int i = 0; i < sources.size(); i++) {
						String id = (String)sources.get(i);
						response.addSource(id, query);
					}
				}
		
				return response;
			}
		} else {
			//error, something not supported
			return null;
		}
		
	}

	/**
	 * Returns the ids of indexed sources whose mask has a column matching any name. An id is added
	 * once per matching column, so the list can hold duplicates. Failed lookups are logged or
	 * swallowed, and the affected sources are simply left out.
	 */
	protected List updateSources(Set filterMembers) {
		ArrayList sources = new ArrayList();
		if (columnNames != null) {
			//minimize set of names
			
			HashSet set = new HashSet();
			List patterns = new ArrayList();
			for (int i = 0; i < columnNames.length; i++) {
				String columnName = columnNames[i];
				if (columnName.startsWith("column.")) {
					columnName = columnName.substring(7);
				}
				
				// length() > 2 needs at least one character between the brackets, so "[]" stays a
				// literal name. Bracket patterns are matched against lower-cased column names.
				if (columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]")) {
					//regexp column name
					columnName = columnName.substring(1, columnName.length() - 1); //removing []
					try {
						Pattern pat = Pattern.compile(columnName);
						patterns.add(pat);
					} catch (Exception e) {
						log.error("Failed to compile pattern column name " + columnName, e);
					}
					
				} else {
					//non regexp
					columnName = columnName.toLowerCase();
					if (columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0) {
						// Removes the backslash before an escaped parenthesis, e.g. a\(b\) becomes
						// a(b).
						columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1"); 
						set.add(columnName);
					} else {
						columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
						// Turns each backslash-escaped * or ? in the helper's output into .* or
						// .?, so ? matches zero or one character.
						columnName = columnName.replaceAll("\\\\([\\*\\?])", ".$1");
						try {
							Pattern pat = Pattern.compile(columnName);
							patterns.add(pat);
							
						} catch (Exception e) {
							log.error("Failed to compile pattern column name " + columnName, e);
						}
					}
				}
			}

			//getting all managed ids
			ModuleMember[] members = null;
			SiteManagment mgt = SiteManagment.getInstance();

			try {
				// Explicit member ids are looked up one by one and unknown ids are dropped; when
				// none are given, all log browsers for userContext are used.
				if (filterMembers != null && !filterMembers.isEmpty()) {
					ArrayList list = new ArrayList();
					for (Iterator iterator = filterMembers.iterator(); iterator.hasNext();) {
						String memberId = (String)iterator.next();
						ModuleMember member = mgt.getModuleMember(memberId);
						if (member != null) {
							list.add(member);
						}
					}
					
					members = (ModuleMember[])list.toArray(new ModuleMember[list.size()]);
					
					
				} else {
					members = mgt.getAllLogBrowsersIds(userContext, false);
				}
			} catch (Exception e) {
				log.error("Failed to get all log ids", e);
			}

			if (members != null) {
				// Only members that use indexing and whose log type is not MergeLog are searched.
				for (int i = 0; i < members.length; i++) {
				   //TODO replace member.getLogType() comparison by something more appropriate
					if (members[i].isUseIndexing() && (members[i].getLogType() == null || !members[i].getLogType().equals("MergeLog") )) {
						ModuleMember member = members[i];
						String id = member.getId();
						if (filterMembers.size() <= 0 || filterMembers.contains(id)) {
							RecordMask mask = null;
							try {
								// The manager is opened only to read its mask and is disposed
								// right after. Any exception is swallowed, and a member whose mask
								// could not be read is skipped.
								LogBrowsingManager lbm = (SiteManagment.getInstance()).getLogBrowserManager(id, false, true, true);
								if (lbm != null) {
									mask = lbm.getRecordMask();
								}
								
								lbm.dispose();
							} catch (Exception e) {
							}
							
							if (mask != null) {
								MaskColumn[] columns = mask.getMaskColumns();
								for (int j = 0; j < columns.length; j++) {
									String colName = columns[j].getName().toLowerCase();
									// Exact names are checked before patterns, and the first
									// matching pattern ends the pattern scan for that column.
									if (!set.contains(colName)) {
										for (int t = 0; t < patterns.size(); t++) {
											Pattern pat = (Pattern)patterns.get(t);	
											if (pat.matcher(colName).matches()) {
												sources.add(id);
												break;
											}
										}
										
									} else {
										sources.add(id);
									}
								}
							} 
						}
					}
				}
			}
			
			
			
			// When no source matches, the column names are recorded in ignoreSources. Those
			// entries stay for later calls on this object and are shared with its clones.
			if (sources.isEmpty()) {
				for (int i = 0; i < columnNames.length; i++) {
					ignoreSources.add(columnNames[i]);
				}
				
				return sources;
			} else {
				return sources;
			}
		}
		
		return sources;
	}
	
	/**
	 * Columns are resolved first, so the nested filter gets this filter's indexes before its own
	 * update.
	 */
	public void update() {
		updateFilterColumns();
		if (filter != null) {
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	/**
	 * Does nothing unless both mask and columnNames are set. Names are parsed as in updateSources,
	 * and a "column." prefix that appears only after lower-casing is stripped as well. E.g. mask
	 * columns time, level, message and names level, MESSAGE give {1, 2}, in mask order and with
	 * each column at most once.
	 */
	protected void updateFilterColumns() {
		if (mask != null && columnNames != null) {
			HashSet set = new HashSet();
			List patterns = new ArrayList();
			for (int i = 0; i < columnNames.length; i++) {
				String columnName = columnNames[i];
				if (columnName.startsWith("column.")) {
					columnName = columnName.substring(7);
				}
				
				if (columnName.length() > 2 && columnName.startsWith("[") && columnName.endsWith("]")) {
					//regexp column name
					columnName = columnName.substring(1, columnName.length() - 1); //removing []
					try {
						Pattern pat = Pattern.compile(columnName);
						patterns.add(pat);
					} catch (Exception e) {
						log.error("Failed to compile pattern column name " + columnName, e);
					}
					
				} else {
					//non regexp
					columnName = columnName.toLowerCase();
					if (columnName.indexOf("*") < 0 && columnName.indexOf("?") < 0) {
						// Exact names also have the "column." prefix stripped after lower-casing.
						if (columnName.startsWith("column.")) {
							columnName = columnName.substring(7);
						}
						
						columnName = columnName.replaceAll("\\\\([\\(\\)])", "$1"); 
						set.add(columnName);
					} else {
						columnName = ZalmerioUtil.updateRegExpSpecialChars(columnName);
						columnName = columnName.replaceAll("\\\\([\\*\\?])", ".$1");
						try {
							Pattern pat = Pattern.compile(columnName);
							patterns.add(pat);
						} catch (Exception e) {
							log.error("Failed to compile pattern column name " + columnName, e);
						}
					}
				}
			}

			MaskColumn[] columns = mask.getMaskColumns();
			ArrayList list = new ArrayList();
			if (columns != null) {
				for (int i = 0; i < columns.length; i++) {
					MaskColumn maskColumn = columns[i];
					String colName = maskColumn.getName().toLowerCase();
					if (!set.contains(colName)) {
						for (int t = 0; t < patterns.size(); t++) {
							Pattern pat = (Pattern)patterns.get(t);
							if (pat.matcher(colName).matches()) {
								list.add(new Integer(i));
								break;
							}
						}
					} else {
						list.add(new Integer(i));
					}
				}
			}

			// A mask without columns, or with no matching column, yields an empty array, not null.
			filterColumns = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Integer integer = (Integer)list.get(i);
				filterColumns[i] = integer.intValue();
			}
			
		}
	}

	/**
	 * With null names and no nested filter at the default opType 0, this gives "( CONTAINS )".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				if (i > 0) {
					buffer.append(",");
				}
				buffer.append(columnNames[i]);
			}
		}

		buffer.append(getOperationSign());
		if (filter != null) {
			buffer.append(filter.toString());
		}
		buffer.append(")");
		return buffer.toString();
	}
	
	/**
	 * opType 3 and any unlisted value, including the default 0, fall through to CONTAINS.
	 */
	public String getOperationSign() {
		if (getOpType() == 1) {
			return "=";
		} else if (getOpType() == 2) {
			return "!=";
		} else if (getOpType() == 4) {
			return "<";
		} else if (getOpType() == 5) {
			return "<=";
		} else if (getOpType() == 6) {
			return ">";
		} else if (getOpType() == 7) {
			return ">=";
		} else if (getOpType() == 8) {
			return " BETWEEN ";
		} else {
			return " CONTAINS ";
		}
	}

	/**
	 * A missing nested filter rejects every record, even when opType is 2.
	 */
	public boolean isRecordAccepted(Record rec) {
		boolean negate = getOpType() == 2;

		return filter == null ? false : (negate ? !filter.isRecordAccepted(rec) :filter.isRecordAccepted(rec));
	}


	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Stores the caller's array and trims its elements in place; each element must be non-null.
	 */
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				columnNames[i] = columnNames[i].trim();
			}
		}
	}


	/**
	 * Object.clone shares columnNames and ignoreSources with the copy; only the nested filter is
	 * cloned.
	 */
	protected Object clone() throws CloneNotSupportedException {
		ColumnQueryFilter filter = (ColumnQueryFilter)super.clone();
		if (this.filter != null) {
			filter.filter = (AbstractQueryFilter)this.filter.clone();
		}
		return filter;
	}

}
