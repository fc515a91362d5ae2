/*
 * Loads the rows of an SQL query into an in-memory window of DataResult entries and moves through
 * them with a pointer. Each row is paired with an OnlineDBDataReference that holds its sort-column
 * values as strings and a repeat count for rows sharing those values. executeQuery resets state,
 * may count the rows, and fills the first window through initData and fillData. When maxRows is
 * -1, next and prev call updateData, which fetches further rows with a keyset condition built by
 * updateQuery from the current reference, can keep part of the old window, and rebuilds
 * dataRefsIndexes. goToStart, goToEnd and goToByRef place a marker in currDataResult and may set
 * unfitData, which makes the next fetching move discard the window and query again; in data view
 * mode 7 the fetch statement and result set stay open in globalStat and globalRs for later fetches
 * until close.
 */
package zalmerio.eye.data.log.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.media.db.ZalmerioResultSetMetaData;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Uses forward-only, read-only statements; the zero-based positions in columnIndexes become
 * one-based ORDER BY positions, so index 2 sorts by "3".
 */
public class OnlineDBInputSource extends AbstractDbInputSource {
	
	/**
	 * Used only by createOutQuery to print date parameters into the logged query text.
	 */
	protected static final SimpleDateFormat debugDateFormat=new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
	
	/**
	 * Gates the System.out tracing.
	 */
	protected boolean doPrint=false;
	
	/**
	 * The loaded window of DataResult entries in display order; pointer indexes into it, and
	 * fillData replaces the list on each fill.
	 */
	protected ArrayList data = new ArrayList();
	
	protected Object executeLock=new Object();
	
	protected boolean isUnique = false;
	
	/**
	 * When true, the row id column named by the SQL properties is added as a last sort key after
	 * the sort columns.
	 */
	protected boolean addDataBaseOID = false;
	
	/**
	 * Row count from the count query, or the loaded size after an initial query with a positive
	 * maxRows; size() falls back to data.size() when this is not positive.
	 */
	protected long length=-1;
	
	/**
	 * Index of the row next() returns next; prev() returns the row just before it, and pointer ==
	 * data.size() means past the loaded rows.
	 */
	protected long pointer=0;
	
	/**
	 * The row last returned, or a marker with null data set by goToStart (type 2), goToEnd (type
	 * 3) or goToByRef; its ref is the key that updateData continues from.
	 */
	protected DataResult currDataResult=null;
	
	/**
	 * Statement row cap when maxRows is not positive; executeQuery replaces it and extraRows with
	 * the collection values in mode 7.
	 */
	protected int unlimitMaxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.unlimitMaxRows",1050);
	
	protected int extraRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.extraRows",100);
	
	protected int unlimitCollectionMaxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.collection.unlimitMaxRows",10000);
	
	protected int extraCollectionRows = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("onlineDbInputSource.collection.extraRows",1000);
	
	/**
	 * Only a positive value turns on throttling, and only in mode 7; see fillData.
	 */
	protected double collectionCpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("onlineDbInputSource.collection.cpuLimit", -1);
	
	protected long collectionMinCalls = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("onlineDbInputSource.collection.minCalls",10);
	
	protected long collectionMinTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("onlineDbInputSource.collection.minTime",0);
	
	/**
	 * These previous fields describe old rows carried into the new window by fillData: the
	 * execution time of their old window, their old start and end indexes and their new start
	 * index; -1 when nothing was carried.
	 */
	protected long previousExecuation=-1;
	
	protected int previousStartIndex=-1;
	
	protected int previousEndIndex=-1;
	
	protected int previousNewIndex=-1;
	
	/**
	 * Maps each ref's columns key to an Integer index in data; fillData replaces it wholesale and
	 * updateData moves keys whose repeat values change.
	 */
	protected HashMap dataRefsIndexes = new HashMap();
	
	/**
	 * Set when the current position is not in the loaded rows; the next fetch in next or prev then
	 * starts from an emptied window.
	 */
	protected boolean unfitData = false;
	
	/**
	 * Rows stepped forward by next() since the last execute or mode change; pointer() reports it
	 * in mode 6.
	 */
	protected long counter = 0;
	
	/**
	 * Set by fillData in modes 3 and 7 when a fetch read few rows; next() then stops fetching
	 * forward.
	 */
	protected boolean tableEndReached = false;
	
	/**
	 * Held open in mode 7 so each updateData keeps reading the same cursor instead of re-running
	 * the query.
	 */
	protected PreparedStatement globalStat=null;
	
	protected ResultSet globalRs = null;
	
	/**
	 * The default cap of 1000 rows makes executeQuery load one bounded window; -1 turns on paging
	 * through updateData.
	 */
	public OnlineDBInputSource() {
		maxRows=1000;
	}

	@Override
	public boolean executeQuery() {
		// Nothing runs without a query text and a connected db; the caller sees false.
		if(sql==null||sql.length()==0||db==null||!db.isConnected()){
			return false;
		}
		boolean result=false;
		synchronized (executeLock) {
			if(data!=null){
				// Drops the old window and closes any cursor still held from mode 7 before the new
				// query runs.
				close();
			}
			Connection con=db.getConnection();
			 
			if(con!=null){
				try {
					if(doPrint){
						System.out.println("use = "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
						System.out.println("maxRows = "+maxRows);
					}
					// The collection limits overwrite the fields, so they stay in force for later
					// executions of this object.
					if(dataViewMode==7){
						unlimitMaxRows=unlimitCollectionMaxRows;
						extraRows=extraCollectionRows;
					}
					
					// The count query is skipped in modes 1 and 7 and whenever a row limit is set,
					// so length is not refreshed by this call in those cases.
					if(maxRows==-1&&dataViewMode!=1&&dataViewMode!=7){
						updateMaxResults(con);
					}
					initData(con);
					
					// With a row limit every row the query yields up to that limit is in the
					// window, so the loaded count serves as the length.
					if(maxRows>0){
						length=data.size();
						if(log.isDebugEnabled()){
							log.debug("Online db rows length = "+length);
						}
					}
					counter=0;
					if(doPrint){
						System.out.println("after init = "+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
					}
					result=true;
				}catch (Throwable e){
					// Any failure, including errors, marks the query as not verified and leaves
					// result false.
					db.setQueryVerification(false);
					log.error("Failed to execute query",e);
				}
			}
		}
		return result;
	}
	
	protected void updateMaxResults(Connection con){
		Statement currStat=null;
		ResultSet currRs=null;
		try{
			// Turns the select list into count(*) on the lowercased text. Example: "SELECT a, b
			// FROM t ORDER BY a" becomes "select count(*) from t order by a". The [^(]+ part
			// cannot cross a parenthesis in the select list.
			Pattern pat = Pattern.compile("\\s*(select)[^(]+(from .*)", Pattern.UNICODE_CASE);
			String query=pat.matcher(sql.toLowerCase()).replaceFirst("$1 count(*) $2");
			if(doPrint){
				System.out.println("updateMaxResults query = "+query);
			}
			// without conditions on a single table use the table rows count query
			if(query.indexOf("where")==-1){
				int index = query.indexOf("order");
				int index1 = query.indexOf(",");
				// A comma before "order" means more than one table in the from clause, so the
				// table count template is used only with no comma or with the first comma after
				// "order".
				if((index==-1&&index1==-1)||(index>0&&index1>index)){
					try{
						// 13 is the length of "count(*) from"; the table name runs from there to
						// "order" or the end. Example: "select count(*) from t order by a" gives
						// "t".
						String tableName=query.substring(query.indexOf("count(*) from")+13,index==-1?query.length():index).trim();
						String sql=db.getTableRowsCount();
						if(tableName!=null&&tableName.length()>0&&sql!=null&&sql.length()>0){
							if(log.isDebugEnabled()){
								log.debug("updateMaxResults orig query "+query);
							}
							query=ZalmerioUtil.replaceAll(sql, "[TABLE_NAME]", tableName);
						}
					}catch (Exception e){
						log.error("Failed to update max results with able name",e);
					}
				}
				
			}
			if(log.isDebugEnabled()){
				log.debug("updateMaxResults with query "+query);
			}
			if(doPrint){
				System.out.println("updateMaxResults with query "+query);
			}
			currStat=con.createStatement();
			
			long start=System.currentTimeMillis();
			currRs=currStat.executeQuery(query);
			// length takes the first column of the last row returned; if the query returns no row
			// length keeps its old value.
			while(currRs.next()){
				length=currRs.getLong(1);
			}
			if(log.isDebugEnabled()){
				log.debug("updateMaxResults with query "+query+" end in "+(System.currentTimeMillis()-start)+" with length "+length);
			}
			if(doPrint){
				System.out.println("end get length = "+(System.currentTimeMillis()-start)+" with length "+length);
			}
		}catch (Exception e){
			log.error("Failed to update max results "+sql,e);
		}finally{
			if(currRs!=null){
				try{currRs.close();}catch(Exception ee){}
			}
			if(currStat!=null){
				try{currStat.close();}catch(Exception ee){}
			}
		}
	}
	
	protected void initData(Connection con){
		Statement currStat=null;
		ResultSet currRs=null;
		try {
			// The statement cap is maxRows, or unlimitMaxRows when maxRows is not positive, and
			// the fetch size is that cap bounded by 1000.
			currStat=con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if(maxRows>0){
				currStat.setMaxRows(maxRows);
				currStat.setFetchSize((maxRows<1000?maxRows:1000));
			}else{
				currStat.setMaxRows(unlimitMaxRows);
				currStat.setFetchSize((unlimitMaxRows<1000? unlimitMaxRows:1000));
			}
			String query=sql;
			if(columnIndexes!=null&&columnIndexes.length>0){
				query+=" order by ";
				for(int i=0;i<columnIndexes.length;i++){
					if(i>0){
						query+=",";
					}
					// Example: columnIndexes {2,0} appends " order by 3 asc ,1 asc ".
					query+=(columnIndexes[i]+1)+" asc ";
				}
				if(columnIndexes.length>0&&addDataBaseOID){
					String oid=db.getSqlProperties().getDbRowIdName();
					if(oid!=null&&oid.length()>0){
						query+=", "+oid+" asc";
					}
				}
			}
			if(log.isDebugEnabled()){
				log.debug("Init data with query "+query);
			}
			if(doPrint){
				System.out.println("query = "+query);
			}
			currRs=currStat.executeQuery(query);
			// Metadata must be set before fillData, which reads the rows through it.
			updateMetaData(currRs.getMetaData());
			updateInfo();
			// Without a limit only the first 100 rows are read here; further rows come from
			// updateData as next() reaches the end. startIndex -1 starts a fresh window.
			fillData(currRs,true,maxRows==-1?100:maxRows,-1);
			db.setQueryVerification(true);
		} catch (Exception e) {
			log.error("Failed to init data with sql "+sql,e);
			db.setQueryVerification(false);
		}finally{
			if(currRs!=null){
				try{currRs.close();}catch(Exception ee){}
			}
			if(currStat!=null){
				try{currStat.close();}catch(Exception ee){}
			}
		}
	}
	
	protected FillDataResult fillData(ResultSet currRs, boolean forward, int maxRows, int startIndex) throws Exception{
		FillDataResult result=new FillDataResult();
		// The new execution time marks refs built from this fill; the old one is kept so refs to
		// carried rows can still be translated.
		long oldExecuation=getExecutionTime();
		setExecutionTime(System.currentTimeMillis());
		
		// When the source is not forward the direction flips, so below forward means rows are
		// appended in read order and false means they are read in reverse and flipped at the end.
		if(!isForward()){
			forward=!forward;
		}
		if(doPrint){
			System.out.println("fillData with "+maxRows+" , "+startIndex+" , "+forward+" , "+isForward()+" , "+data.size());
		}
		ArrayList list=data;
		previousExecuation=-1;
		previousEndIndex=-1;
		previousNewIndex=-1;
		previousStartIndex=-1;
		HashMap map=new HashMap();
		if(startIndex==-1){
			data=new ArrayList();
		}else{
			data=new ArrayList();
			// Going forward, old rows from startIndex on move to the front of the new window and
			// the previous fields record where they came from; going backward, old rows are added
			// after the flip instead.
			if(forward&&startIndex < list.size()){
				List l=list.subList(startIndex, list.size());
				for(int i=0;i<l.size();i++){
					DataResult dr=(DataResult)l.get(i);
					data.add(dr);
					map.put(dr.ref.getColumnsKey(),new Integer(i));
				}
				previousExecuation=oldExecuation;
				previousEndIndex=list.size();
				previousStartIndex=startIndex;
				previousNewIndex=0;
			}
		}
		// New rows start after the carried rows, and this is where next() resumes.
		pointer=data.size();
		Object[] d=null;
		DataResult lastDataResult=currDataResult;
		long p=data.size()-1;
		
		int checkForSkip=0;
		int skip=0;
		// updateQuery compares the last sort column with >= or <=, so rows equal to the current
		// key come back; checkForSkip starts at the current ref's repeat count on that column to
		// pass over them. It is one lower for a forward read from a jump marker not of type 4, one
		// higher for a backward read from a type 4 ref, and skip then starts at -1.
		if(columnIndexes!=null&&columnIndexes.length>0&&lastDataResult!=null&&lastDataResult.ref!=null){
			checkForSkip=lastDataResult.ref.getDataRepeatAt(columnIndexes.length-1);
			if((checkForSkip>0&&forward==false&&lastDataResult.ref.getType()==4)||
					(forward&&lastDataResult.data==null&&lastDataResult.ref.getType()!=4)){
				if(forward){
					checkForSkip--;
				}else{
					checkForSkip++;
				}
				skip=-1;
			}
		}
		if(doPrint){
			System.out.println("check for skip "+checkForSkip+" , "+(lastDataResult==null?null:lastDataResult.ref));
		}
		if(log.isDebugEnabled()){
			log.debug("fill data check for skip "+checkForSkip+" , "+(lastDataResult==null?null:lastDataResult.ref));
		}
		// Throttling applies only in mode 7 with a positive limit; an interrupt during a pause is
		// ignored and reading goes on.
		CPULimitation cpuLimitation = (dataViewMode == 7&&collectionCpuLimit>0 ? new CPULimitation(collectionCpuLimit, collectionMinCalls, collectionMinTime)
				: null);		
		// p is the index of the last placed row and rises before each new row. Outside mode 7 only
		// rows with p below totalRows are stored. Example: an empty window with maxRows 100 gives
		// p = -1 and totalRows 99, so stored rows take indexes 0 to 98.
		int totalRows=data.size()+maxRows-1;
		List tmpData=new LinkedList();
		long counter=0;
		// Rows queued in tmpData are used before the result set moves on. This local counter, not
		// the field, counts only rows read from the result set and feeds the table-end test below.
		while( (p < (totalRows+1)) && (tmpData.size()>0 || currRs.next()) ) {
			if(tmpData.size()==0){
				counter++;
				if (cpuLimitation!=null) {
					try {
						cpuLimitation.processCPU();
					} catch (InterruptedException e) {
						;
					}
				}
			}
			d= (tmpData.size()>0?(Object[])tmpData.remove(0):getData(currRs));
			// A negative checkForSkip means skipping is over; it becomes -1 once the first row is
			// placed.
			if(checkForSkip>=0){
				if(forward){
					// Going forward, leading rows equal to the current key are dropped while
					// checkForSkip lasts, and skip counts them for createDataResult.
					if(checkForSkip > 0 && lastDataResult!=null&&lastDataResult.ref!=null){
						OnlineDBDataReference ref=createOnlineRef(d,p);
						if(checkRefIndexEquals(ref,lastDataResult.ref)){
							checkForSkip--;
							skip++;
							continue;
						}
						
					}
				}else{
					if(checkForSkip > 0){
						checkForSkip--;
						if(lastDataResult!=null&&lastDataResult.ref!=null){
							OnlineDBDataReference ref=createOnlineRef(d,p);
							if(checkRefIndexEquals(ref,lastDataResult.ref)){ // skip also from left side
								// The whole run of rows equal to the current key is read into
								// tmpData. Only its last checkForSkip rows stay queued to be
								// placed, and the rest add to skip. Example: a run of 5 with
								// checkForSkip 2 drops 3 rows and keeps 2.
								tmpData.add(d);
								Object[] d1=null;
								while(currRs.next()){
									d1=getData(currRs);
									OnlineDBDataReference ref1=createOnlineRef(d1,p);
									if(checkRefIndexEquals(ref,ref1)){
										tmpData.add(d1);
									}else{
										break;
									}
									d1=null;
								}
								if(tmpData.size() >= checkForSkip){
									skip=skip+tmpData.size()-checkForSkip;
									tmpData=(checkForSkip <= 0 ?new LinkedList():tmpData.subList(tmpData.size()-checkForSkip, tmpData.size()));
								}else{
									skip=tmpData.size();
									tmpData=new LinkedList();
								}
								// d1 is reset after each matching row, so it is non-null only when
								// reading stopped at a row with another key; queuing it keeps that
								// row from being lost.
								if(d1!=null){
									tmpData.add(d1);
								}
								checkForSkip=-1;
								continue;
							}
						}
					}
				}
			}
			
			p++;
			// Going backward, the row at totalRows is not stored but compared with the current
			// ref. If it has the same key while the ref's last repeat is at most 1,
			// unfitLastRepeat tells updateData to recount that run.
			if(!forward&&p==totalRows&&columnIndexes!=null&&columnIndexes.length>0){
				OnlineDBDataReference ref=createOnlineRef(d,pointer);
				if(lastDataResult!=null&&lastDataResult.ref!=null){
					if(checkRefIndexEquals(ref,lastDataResult.ref)){
						int[] repeats=lastDataResult.ref.getDataRepeat();
						if(repeats!=null&&repeats.length>0&&repeats[repeats.length-1]<=1){
							result.unfitLastRepeat=true;
						}
					}
				}
			}else{
				// Rows at or past totalRows are still built so lastDataResult advances, but
				// outside mode 7 they are not stored.
				lastDataResult=createDataResult(d, lastDataResult, forward, p,skip);
				skip=0;
				checkForSkip=-1;
				if(lastDataResult!=null&&(p<totalRows||dataViewMode==7)){
					data.add(lastDataResult);
					map.put(lastDataResult.ref.getColumnsKey(),new Integer((int)p));
				}
			}
		}
		if(!forward){
			// Rows read in reverse are flipped, and each absolute ref is mirrored: refs 0, 1, 2 in
			// a three-row window become 2, 1, 0. The map gets each row's new index.
			ArrayList tmp=new ArrayList();
			int i=data.size();
			while(--i>=0){
				DataResult r=(DataResult)data.get(i);
				if(r.ref!=null&&r.ref.getAbsoluteRef()>=0){
					r.ref.setAbsoluteRef(data.size()-r.ref.getAbsoluteRef()-1);
					map.put(r.ref.getColumnsKey(),new Integer(tmp.size()));
				}
				tmp.add(r);
			}
			if(isForward()){ // update pointer
				pointer=tmp.size();
			}else{
				pointer=0;
			}
			// get other part from old data
			if(startIndex>0){
				previousExecuation=oldExecuation;
				previousEndIndex=startIndex;
				previousStartIndex=0;
				previousNewIndex=tmp.size();
				List l=list.subList(0, startIndex);
				for(int i1=0;i1<l.size();i1++){
					DataResult dr=(DataResult)l.get(i1);
					tmp.add(dr);
					map.put(dr.ref.getColumnsKey(),new Integer(previousNewIndex+i1));
				}
			}
			data=tmp;
		}
		dataRefsIndexes=map;
		// In modes 3 and 7, fewer than maxRows-10 rows read means the query ran out. Example: with
		// 100 wanted, 89 rows read sets the flag.
		if((getDataViewMode() == 7||getDataViewMode()==3)&&(counter<(maxRows-10))){
			if(log.isDebugEnabled()){
				log.debug("change table end reached to true");
			}
			if(doPrint){
				System.out.println("change table end reached to true");
			}
			tableEndReached=true;
		}
		return result;
	}
	
	/**
	 * A null sort value becomes "", so null and an empty string compare equal in
	 * checkRefIndexEquals. Every repeat starts at 1, and the ref is type 1 with the given absolute
	 * index.
	 */
	protected OnlineDBDataReference createOnlineRef(Object[] data, long pointer){
		OnlineDBDataReference ref=(OnlineDBDataReference)createDataReference();
		if(columnIndexes!=null&&columnIndexes.length>0){
			int[] dataRepeat=new int[columnIndexes.length];
			String[] dataRef=new String[columnIndexes.length];
			for(int i=0;i<columnIndexes.length;i++){
				String str=(data[columnIndexes[i]]==null?null:data[columnIndexes[i]].toString());
				dataRepeat[i]=1;
				dataRef[i]=(str==null?"":str);
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataRef(dataRef);
			ref.setDataTypes(columnIndexesTypes);
		}
		ref.setAbsoluteRef(pointer);
		ref.setType(1);
		return ref;
	}
	
	/**
	 * Only the last sort column's repeat carries on, and only when the whole key equals the
	 * previous row's. Forward example: previous repeat 2 and skip 0 give 3. Backward example:
	 * previous 3 gives 2, and a result of 1 or less is held at 1.
	 */
	protected DataResult createDataResult(Object[] data,DataResult lastDataResult,boolean forward, long pointer,int skip){
		DataResult result=new DataResult();
		result.data=data;
		OnlineDBDataReference ref=createOnlineRef(data,pointer);
		if(lastDataResult!=null&&lastDataResult.ref!=null){
			if(checkRefIndexEquals(ref,lastDataResult.ref)){
				int[] repeats=lastDataResult.ref.getDataRepeat();
				int[] refRepeats=ref.getDataRepeat();
				if(repeats!=null&&repeats.length==refRepeats.length){
					if(forward){
						refRepeats[refRepeats.length-1]=repeats[repeats.length-1]+1+skip;
					}else{
						refRepeats[refRepeats.length-1]=(repeats[repeats.length-1]-skip)>1?repeats[repeats.length-1]-1-skip:1;
					}
				}
				ref.setDataRepeat(refRepeats);
			}
		}
		result.ref=ref;
		return result;
	}
	
	/**
	 * Compares the raw sort-column values, with nulls equal only to nulls; with no sort columns
	 * nothing counts as equal.
	 */
	protected boolean checkDataIndexEquals(Object[] data, Object[] data1){
		if(columnIndexes==null||columnIndexes.length==0){
			return false;
		}
		boolean result=true;
		for(int i=0;i<columnIndexes.length && result;i++){
			result = (data[columnIndexes[i]]==data1[columnIndexes[i]]||(data[columnIndexes[i]]!=null&&data1[columnIndexes[i]]!=null&&data[columnIndexes[i]].equals(data1[columnIndexes[i]])));
		}
		return result;
	}
	
	/**
	 * Compares the string sort values of two refs. With no sort columns this is false, so repeat
	 * chaining and skipping do nothing.
	 */
	protected boolean checkRefIndexEquals(OnlineDBDataReference ref,OnlineDBDataReference ref1){
		if(columnIndexes==null||columnIndexes.length==0){
			return false;
		}
		boolean result=true;
		String[] values=ref.getDataRef();
		String[] values1=ref1.getDataRef();
		for(int i=0;i<columnIndexes.length && result;i++){
			result = (values[i]==values1[i]||values[i].equals(values1[i]));
		}
		return result;
	}
	
	protected void updateData(boolean forward,boolean useLastIndexes){
		// After a jump, the window is emptied first, but currDataResult still holds the marker or
		// ref to query from.
		if(unfitData){
			clearData();
		}
		Connection con=db.getConnection();
		if(con!=null){
			PreparedStatement currStat=null;
			ResultSet currRs=null;
			FillDataResult result=null;
			String outQuery=sql;
			try {
				ArrayList columnDataList=new ArrayList();
				ArrayList columnTypesList=new ArrayList();
				String query=sql;
				
				// Forward uses >= on the last sort column and > on the earlier ones with ascending
				// order; backward uses <= and < with descending order. The date filter is added as
				// well.
				query=updateQuery(query, forward, columnDataList, columnTypesList, true, useLastIndexes,true,forward?" >= ":" <= ",forward?" > ":" < ",currDataResult==null?null:currDataResult.ref);
				outQuery=query;
				if((doPrint||log.isDebugEnabled())&&columnDataList.size()>0){
					outQuery=createOutQuery(query, columnDataList, columnTypesList);
				}
				if(log.isDebugEnabled()){
					log.debug("Update data with query "+outQuery);
				}
				if(doPrint){
					System.out.println("Update data with query = "+outQuery);
				}
				if(globalStat!=null){
					currStat=globalStat;
					currRs=globalRs;
				}else{
					currStat=con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					if(maxRows>0){
						// extraRows over the window size leaves room for the rows the skip logic
						// in fillData passes over.
						currStat.setMaxRows(maxRows+extraRows);
						currStat.setFetchSize((maxRows+extraRows<1000?maxRows+extraRows:1000));
					}else{
						// In mode 7 without a limit the held cursor has no row cap, so it can be
						// read through to its end.
						if(getDataViewMode()!= 7){
							currStat.setMaxRows(unlimitMaxRows+extraRows);
						}
						currStat.setFetchSize((unlimitMaxRows+extraRows<1000?unlimitMaxRows+extraRows:1000));
					}
					updateStatementWithTypes(currStat,columnDataList,columnTypesList);
					currRs=currStat.executeQuery();
					if(getDataViewMode()== 7){
						globalStat=currStat;
						globalRs=currRs;
					}
				}
				
				int startCount=data.size()<unlimitMaxRows? data.size():unlimitMaxRows;
				// Only without a limit and outside modes 3 and 6 is part of the old window kept,
				// up to unlimitMaxRows rows. Example: 1200 loaded rows with a cap of 1050 keep
				// rows 150 to 1199 going forward, or rows 0 to 1049 going backward.
				int startIndex=(startCount!=0&&maxRows<=0&&dataViewMode!=3&&dataViewMode!=6?(forward?data.size()-startCount:startCount):-1);
				result=fillData(currRs,forward,(maxRows==-1?unlimitMaxRows:maxRows),startIndex);
				if(doPrint){
					System.out.println("get result size = "+data.size());
				}
				if(log.isDebugEnabled()){
					log.debug("update data result for query "+outQuery+" = "+data.size());
				}
			}catch (Throwable e){
				log.error("Failed to update data for sql "+sql,e);
				return;
			}finally{
				// A cursor held for mode 7 stays open for the next fetch; the rest are closed
				// here.
				if(currRs!=null&&globalRs==null){
					try{currRs.close();}catch(Exception ee){}
				}
				if(currStat!=null&&globalStat==null){
					try{currStat.close();}catch(Exception ee){}
				}
			}
			// Repeat counts are repaired only after a backward fetch with sort columns and rows,
			// since the first row's repeat cannot be known when reading in reverse.
			if(forward||data.size()<=0||columnIndexes==null||columnIndexes.length==0){ // skip repeat algorithm
				return;
			}
			int refRepeatCount=-1;
			if(result.unfitLastRepeat){
				outQuery=sql;
				try{
					ArrayList columnDataList=new ArrayList();
					ArrayList columnTypesList=new ArrayList();
					Pattern pat = Pattern.compile("\\s*(select)[^(]+(from .*)", Pattern.UNICODE_CASE);
					String query=pat.matcher(sql.toLowerCase()).replaceFirst("$1 count(*) $2");
					DataResult dr=(DataResult)data.get(0);
					// Counts the rows equal to the first row's key, using " = " for both signs;
					// markers give no key and leave the count unfiltered.
					if(columnIndexes!=null&&columnIndexes.length>0&&dr!=null&&dr.ref!=null&&dr.ref.getType()!=2&&dr.ref.getType()!=3){
						query=updateQuery(query, forward, columnDataList, columnTypesList, false, true,false," = "," = ",dr.ref);
					}
					outQuery=query;
					if((doPrint||log.isDebugEnabled())&&columnDataList.size()>0){
						outQuery=createOutQuery(query, columnDataList, columnTypesList);
					}
					if(log.isDebugEnabled()){
						log.debug("Update unfitLastRepeat count with query "+outQuery);
					}
					if(doPrint){
						System.out.println("Update unfitLastRepeat count with query = "+outQuery);
					}
					currStat=con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					updateStatementWithTypes(currStat, columnDataList, columnTypesList);
					currRs=currStat.executeQuery();
					if(currRs!=null&&currRs.next()){
						refRepeatCount=currRs.getInt(1);
					}
					if(doPrint){
						System.out.println("refRepeatCount  = "+refRepeatCount);
					}
				}catch (Throwable e){
					log.error("Failed to get unfitLastRepeat count for sql "+outQuery,e);
				}finally{
					if(currRs!=null){
						try{currRs.close();}catch(Exception ee){}
					}
					if(currStat!=null){
						try{currStat.close();}catch(Exception ee){}
					}
				}
			}
			DataResult lastDr=null;
			// Rows of the leading run already loaded are taken off the total. Example: a count of
			// 7 with a run of 3 loaded leaves 5 for the first row.
			if(refRepeatCount>0){
				for(int i=0;i<data.size();i++){
					DataResult dr=(DataResult)data.get(i);
					if(lastDr!=null){
						if(!checkRefIndexEquals(dr.ref, lastDr.ref)){
							break;
						}else{
							refRepeatCount--;
						}
					}
					lastDr=dr;
				}
				lastDr=null;
			}
			
			if(doPrint){
				System.out.println("refRepeatCount before update "+refRepeatCount);
			}
			// The first row takes the remaining count, and each following equal row takes its
			// predecessor's repeat plus 1, so with the example above the run reads 5, 6, 7.
			for(int i=0;i<data.size();i++){
				DataResult dr=(DataResult)data.get(i);
				String oldKey=dr.ref.getColumnsKey();
				if(lastDr!=null){
					if(checkRefIndexEquals(dr.ref, lastDr.ref)){
						int[] repeats=lastDr.ref.getDataRepeat();
						int[] refRepeats=dr.ref.getDataRepeat();
						if(repeats!=null&&repeats.length==refRepeats.length){
							refRepeats[refRepeats.length-1]=repeats[repeats.length-1]+1;
						}
						dr.ref.setDataRepeat(refRepeats);
					}else{
						refRepeatCount=0;
					}
				}else{
					if(refRepeatCount>0){
						int[] refRepeats=dr.ref.getDataRepeat();
						if(refRepeats!=null&&refRepeats.length>0){
							refRepeats[refRepeats.length-1]=refRepeatCount;
						}
					}
				}
				lastDr=dr;
				
				// update hash map for last ref
				String newKey=dr.ref.getColumnsKey();
				// The key is read before and after the repeat change and the map entry moved, so a
				// lookup by the new key still finds the row.
				Object obj=dataRefsIndexes.remove(oldKey);
				if(obj!=null){
					dataRefsIndexes.put(newKey, obj);
				}
				
			}
		}
	}
	
	
	@Override
	public DataReference getDataRef() {
		int type=(currDataResult!=null&&currDataResult.ref!=null?currDataResult.ref.getType():-1);
		// At a start marker, stepping forward and back replaces the marker with the first real
		// row, so its ref is returned; this can fetch rows.
		if (type==2){
			if(next()!=null){
				prev();
				if(currDataResult!=null){
					return currDataResult.ref;
				}
			}
		}
		
		return getRef();
	}
	
	@Override
	public DataReference getRef() {
		int type=(currDataResult!=null&&currDataResult.ref!=null?currDataResult.ref.getType():-1);
		// Markers and refs left by a jump are returned as they are, since no loaded row matches
		// them.
		if (type==2||type==3){
			return currDataResult.ref;
		}
		if(unfitData&&currDataResult!=null){
			return currDataResult.ref;
		}
		DataReference result=null;
				
		// Inside the window the ref is that of the row next() returns next. Past the end it is a
		// copy of the current row's ref typed 4, meaning the place after that row, or an empty ref
		// when there is no current row.
		if(pointer>=0 && pointer < data.size()){
			result=getRefAt(pointer);
		}else{
			if(currDataResult!=null&&currDataResult.ref!=null){
				OnlineDBDataReference ref=(OnlineDBDataReference)currDataResult.ref.clone();
				if(ref!=null&&currDataResult.data!=null) ref.setType(4);
				result=ref;
			}else{
				result=createDataReference();
			}
		}
		return result;
	}

	@Override
	public DataReference getLimitRef() {
		OnlineDBDataReference ref=(OnlineDBDataReference)getRef();
		// At the end marker with rows loaded, the end becomes the place after the last loaded row.
		if(ref!=null&&ref.getType()==3&&data.size()>0){
			DataResult dr=getResultAt(data.size()-1);
			if(dr!=null&&dr.ref!=null){
				ref=(OnlineDBDataReference)dr.ref.clone();
				ref.setType(4);
			}
		}
		return ref;
	}

	@Override
	public void goToByRef(DataReference ref) {
		if(doPrint) System.out.println("go to by ref = "+ref);
		if(ref!=null&&ref instanceof OnlineDBDataReference){
			OnlineDBDataReference dbRef=(OnlineDBDataReference)ref;
			try{
				// Without sort columns the end is after the loaded rows, read backward as goToEnd leaves them.
				if(dbRef.getType()==3&&(columnIndexes==null||columnIndexes.length==0)){
					goToEnd();
					return;
				}
				// With sort columns, start and end become markers and unfitData makes the next
				// move query from that end.
				if(dbRef.getType()==2||dbRef.getType()==3){
					currDataResult=new DataResult(null,dbRef,dbRef.getType()==-1?1:dbRef.getType());
					unfitData=true;
					return;
				}
				currDataResult=new DataResult(null,dbRef,dbRef.getType()==-1?1:dbRef.getType());
				// A ref belongs to this window only if it carries this fill's execution time;
				// otherwise its columns key is looked up.
				boolean notInResult=dbRef.getExecutionTime()==-1||dbRef.getExecutionTime()!=this.getExecutionTime();
				int foundP=-1;
				if(notInResult){
					Integer integer=(Integer)dataRefsIndexes.get(dbRef.getColumnsKey());
					if(integer!=null){
						foundP=integer.intValue();
						notInResult=false;
					}
				}
				if(doPrint){
					System.out.println("notInResult "+dbRef.getExecutionTime()+" , "+this.getExecutionTime()+" , "+previousExecuation+" , "+notInResult+" , "+previousStartIndex+" , "+previousEndIndex);
				}
				if(log.isDebugEnabled()){
					log.debug("go to by ref with ref "+ref+" use parameter  "+"notInResult "+dbRef.getExecutionTime()+" , "+this.getExecutionTime()+" , "+previousExecuation+" , "+notInResult+" , "+previousStartIndex+" , "+previousEndIndex);
				}
				// Without a limit and with sort columns, an unknown ref is kept as the key to
				// query from on the next move instead of going to the start.
				if(maxRows==-1&&columnIndexes!=null&&columnIndexes.length>0&&notInResult){
					unfitData=true;
				}else{
					if(notInResult){
						goToStart();
					}else{
						unfitData=false;
						int p=foundP;
						if(foundP==-1){
							p=(int)dbRef.getAbsoluteRef();
							// A ref from the window before the last fill is shifted by where the
							// carried rows started. Example: absolute ref 1200 with
							// previousStartIndex 150 gives row 1050.
							if(dbRef.getExecutionTime()!=-1&&dbRef.getExecutionTime()==previousExecuation){
								p-=previousStartIndex;
							}
						}
						// A type 4 ref means the place after its row.
						if(dbRef.getType()==4) p++;
						if(p<0){
							goToStart();
						}else{
							goToRow(p);
						}
					}
				}
			}catch (Exception e){
			}
		}
	}
	
	protected void goToRow(int row) throws Exception {
		// A row equal to data.size() is allowed and means past the end; a row out of range leaves
		// the pointer unchanged.
		if(data!=null&&row>=0&&row<=data.size()){
			pointer=row;
		}
	}

	@Override
	public void goToEnd() {
		if(doPrint){
			System.out.println("go to end");
		}
		// length is -1 where no count ran (modes 1 and 7): the end is after the loaded rows.
		pointer=data.size();
		OnlineDBDataReference ref=(OnlineDBDataReference)createDataReference();
		if(columnIndexes!=null&&columnIndexes.length>0){
			int[] dataRepeat=new int[columnIndexes.length];
			String[] dataRef=new String[columnIndexes.length];
			for(int i=0;i<columnIndexes.length;i++){
				dataRepeat[i]=0;
				dataRef[i]="";
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataTypes(columnIndexesTypes);
			ref.setDataRef(dataRef);
		}
		ref.setAbsoluteRef(length);
		ref.setType(3);
		// The end marker has empty values with repeat 0 and the total length as its absolute ref.
		currDataResult=new DataResult(null,ref,3);
		// Only sort columns can query backward from the end (descending); else the loaded rows are
		// read, and a query left pending by an earlier jump (goToByRef, goToStart) is dropped.
		unfitData=maxRows==-1&&columnIndexes!=null&&columnIndexes.length>0;
	}

	@Override
	public void goToStart() {
		if(doPrint){
			System.out.println("go to start");
		}
		pointer=0;
		OnlineDBDataReference ref=(OnlineDBDataReference)createDataReference();
		if(columnIndexes!=null&&columnIndexes.length>0){
			int[] dataRepeat=new int[columnIndexes.length];
			String[] dataRef=new String[columnIndexes.length];
			for(int i=0;i<columnIndexes.length;i++){
				dataRepeat[i]=0;
				dataRef[i]="";
			}
			ref.setDataIndexes(columnIndexes);
			ref.setDataRepeat(dataRepeat);
			ref.setDataTypes(columnIndexesTypes);
			ref.setDataRef(dataRef);
		}
		ref.setAbsoluteRef(0);
		ref.setType(2);
		currDataResult=new DataResult(null,ref,2);
		// Without a limit the next move reloads from the top, because a start marker adds no key
		// condition in updateQuery.
		if(maxRows==-1){
			unfitData=true;
		}
	}

	@Override
	public void clearData() {
		if(doPrint) System.out.println("clear data");
		if(log.isDebugEnabled()) log.info("online db clear data");
		// currDataResult, length and tableEndReached are left as they are, so updateData can still
		// query from the marker or ref set before the clear.
		data=new ArrayList();
		pointer=0;
		previousEndIndex=-1;
		previousExecuation=-1;
		previousNewIndex=-1;
		previousStartIndex=-1;
		unfitData=false;
		dataRefsIndexes=new HashMap();
		// Without a limit the execution time is reset, so refs from the cleared window no longer
		// match the current execution time in goToByRef.
		if(maxRows==-1){
			executionTime=-1;
		}
	}

	@Override
	public Object[] next() {
		// Nothing is returned while at the end marker; prev() leaves it.
		if(pointer <= data.size() && (currDataResult==null||currDataResult.type!=3)){
			// Without a row limit, more rows are fetched forward when the pointer is at the end (only
			// sort columns can continue the query) or after a jump, unless the table end was seen.
			if((unfitData||pointer==data.size()&&columnIndexes!=null&&columnIndexes.length>0)&&maxRows==-1&&!tableEndReached){
				updateData(true, true);
			}
			// A fetch can leave the window empty or the pointer past it, which ends the forward
			// read.
			if(data.size()==0||pointer>=data.size()){
				return null;
			}
			currDataResult=getResultAt(pointer);
			Object[] result=currDataResult.data;
			pointer++;
			counter++;
			return result;
		}
		return null;
	}
	
	@Override
	public long pointer() {
		// Mode 6 reports the rows stepped forward; other modes report pointer plus one.
		return (dataViewMode==6?counter:pointer+1);
	}

	@Override
	public Object[] prev() {
		// Nothing is returned while at the start marker; next() leaves it.
		if(pointer >= 0 && (currDataResult==null||currDataResult.type!=2)){
			// With sort columns, pointer==0 triggers a backward fetch even after the table end was seen.
			if((unfitData&&!tableEndReached||pointer==0&&columnIndexes!=null&&columnIndexes.length>0)&&maxRows==-1){
				updateData(false, true);
			}
			if(pointer<=0){
				return null;
			}
			pointer=pointer-1;
			currDataResult=getResultAt(pointer);
			return currDataResult.data;
		}
		return null;
	}
	
	@Override
	public long size() {
		// A count of 0 or -1 falls back to the loaded row count.
		return (length>0?length:data.size());
	}

	@Override
	public void close() {
		// Closes the base resources first, then clears the window, resets the metadata and closes
		// any cursor held for mode 7. Nulling the fields makes the next updateData prepare a fresh
		// statement.
		super.close();
		synchronized (this) {
			clearData();
			metaData=new ZalmerioResultSetMetaData();
			if(globalRs!=null){
				try{
					globalRs.close();
					if(log.isDebugEnabled()){
						log.debug("Closed global result set");
					}
				}catch (SQLException e){
					log.error("Failed to close global result set",e);
				}
				globalRs=null;
			}
			if(globalStat!=null){
				try{
					globalStat.close();
					if(log.isDebugEnabled()){
						log.debug("Closed global statement");
					}
				}catch (SQLException e){
					log.error("Failed to close global statement",e);
				}
				globalStat=null;
			}
		}
	}
	
	/**
	 * A row with its ref; type 1 is a row, while 2 and 3 are start and end markers with null data.
	 */
	class DataResult {
		Object[] data;
		OnlineDBDataReference ref;
		int type=1;
		
		public DataResult(){}
		
		public DataResult(Object[] data,OnlineDBDataReference ref){
			this.data=data;
			this.ref=ref;
		}
		
		public DataResult(Object[] data,OnlineDBDataReference ref,int type){
			this.data=data;
			this.ref=ref;
			this.type=type;
		}
	}
	
	/**
	 * The long index is cast to int; callers keep it inside data.
	 */
	protected DataResult getResultAt(long index){
		return (DataResult)data.get((int)index);
	}
	
	protected Object[] getDataAt(long index){
		return getResultAt(index).data;
	}
	
	protected OnlineDBDataReference getRefAt(long index){
		return getResultAt(index).ref;
	}
	
	@Override
	public long count(DataReference from, DataReference to) {
		OnlineDBDataReference fromRef=(OnlineDBDataReference)from;
		OnlineDBDataReference toRef=(OnlineDBDataReference)to;
		long result=-1;
		Connection con=db.getConnection();
		PreparedStatement currStat=null;
		ResultSet currRs=null;
		try {
			if(con!=null){
				Pattern pat = Pattern.compile("\\s*(select)[^(]+(from .*)", Pattern.UNICODE_CASE);
				String query=pat.matcher(sql.toLowerCase()).replaceFirst("$1 count(*) $2");
				ArrayList columnDataList=new ArrayList();
				ArrayList columnTypesList=new ArrayList();
				if(columnIndexes!=null&&columnIndexes.length>0){
					if(fromRef!=null&&fromRef.getType()!=2){
						query=updateQuery(query, true, columnDataList, columnTypesList, false, true,false," > "," > ",fromRef);
					}
					if(toRef!=null&&toRef.getType()!=3){
						query=updateQuery(query, true, columnDataList, columnTypesList, false, true,false," <= "," < ",toRef);
					}
				}
				String outQuery=query;
				if((doPrint||log.isDebugEnabled())&&columnDataList.size()>0){
					outQuery=createOutQuery(query, columnDataList, columnTypesList);
				}
				if(doPrint){
					System.out.println("count query = "+outQuery+" with paramters from = "+from+" and to = "+to);
				}
				if(log.isDebugEnabled()){
					log.debug("count query = "+outQuery+" with paramters from = "+from+" and to = "+to);
				}
				currStat=con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				updateStatementWithTypes(currStat,columnDataList,columnTypesList);
				currRs=currStat.executeQuery();
				if(currRs.next()){
					result=currRs.getLong(1);
					if(doPrint){
						System.out.println("count result = "+result);
					}
					if(log.isDebugEnabled()){
						log.debug("onine db count result = "+result);
					}
				}
			}
		} catch (Throwable e) {
			log.error("Failed to do count with paramters from "+from+" and to "+to,e);
		}finally{
			if(currRs!=null){
				try{currRs.close();}catch(Exception ee){}
			}
			if(currStat!=null){
				try{currStat.close();}catch(Exception ee){}
			}
		}
		return result;
	}
	
	/**
	 * Binds the values in list order to parameters 1, 2, and so on. Time types take epoch
	 * milliseconds, and type -101 is treated like TIMESTAMP. Numbers with no fraction are bound as
	 * long: "42.0" binds 42, while "2.5" binds as a double; other values bind as strings.
	 */
	protected void updateStatementWithTypes(PreparedStatement currStat,ArrayList columnDataList,ArrayList columnTypesList) throws Exception{
		int count=1;
		int type=0;
		Object obj=null;
		if(columnDataList.size()>0){
			for(int i=0;i<columnDataList.size();i++){
				type=((Integer)columnTypesList.get(i)).intValue();
				obj=columnDataList.get(i);
				if(type==Types.TIMESTAMP||type==-101){
					long time=(obj instanceof Long?((Long)obj).longValue():Long.parseLong(obj.toString()));
					currStat.setTimestamp(count++,new Timestamp(time));
				}else{
					if(type==Types.DATE){
						long time=(obj instanceof Long?((Long)obj).longValue():Long.parseLong(obj.toString()));
						currStat.setDate(count++, new Date(time));
					}else{
						if(type==Types.TIME){
							long time=(obj instanceof Long?((Long)obj).longValue():Long.parseLong(obj.toString()));
							currStat.setTime(count++,new Time(time));
						}else{
							if(isDataTypeNumber(type,false)){
								double d=Double.parseDouble(obj.toString());
								if(d%1==0){
									currStat.setLong(count++, (long)d);
								}else{
									currStat.setDouble(count++, d);
								}
							}else{
								currStat.setString(count++, obj.toString());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds text for logs only: each ? is replaced in order with the formatted value, strings in
	 * single quotes. On any failure the text substituted so far is returned.
	 */
	protected String createOutQuery(String query,ArrayList columnDataList,ArrayList columnTypesList) throws Exception {
		String outQuery=query;
		int type=0;
		Object obj=null;
		try{
			for(int i=0;i<columnDataList.size();i++){
				type=((Integer)columnTypesList.get(i)).intValue();
				obj=columnDataList.get(i);
				if(type==Types.TIMESTAMP||type==-101||type==Types.DATE||type==Types.TIME){
					long time=(obj instanceof Long?((Long)obj).longValue():Long.parseLong(obj.toString()));
					outQuery=outQuery.replaceFirst("\\?", debugDateFormat.format(new java.util.Date(time)));
				}else{
					if(isDataTypeNumber(type,false)){
						double d=Double.parseDouble(obj.toString());
						outQuery=outQuery.replaceFirst("\\?", (d%1==0?String.valueOf((long)d):String.valueOf(d)));
					}else{
						outQuery=outQuery.replaceFirst("\\?", "'"+obj.toString()+"'");
					}
				}
			}
		}catch (Exception e){
			
		}
		return outQuery;
	}
	
	protected String updateQuery(String query,boolean forward,ArrayList columnDataList,ArrayList columnTypesList,boolean addDate, boolean useLastIndexes, boolean addOrder,String lastSign,String otherSign,OnlineDBDataReference dataRef){
	// set date if needed
		if(addDate&&isDateFilter()){
			int dateType=(dateIndex>=0?metaData.getColumnType(dateIndex):-1);
			// Chooses between " AND " and " where " by looking for "where" anywhere in the text.
			if(query.toLowerCase().indexOf("where")>0){
				query+=" AND ";
			}else{
				query+=" where ";
			}
			if(filter.getMinDate()!=null){
				query+= metaData.getColumnName(dateIndex)+" >= ? ";
				columnDataList.add(new Long(filter.getMinDate().getTime()));
				columnTypesList.add(new Integer(dateType));
			}
			if(filter.getMaxDate()!=null){
				if(filter.getMinDate()!=null){
					query+= " AND ";
				}
				query+= metaData.getColumnName(dateIndex)+" <= ? ";
				columnDataList.add(new Long(filter.getMaxDate().getTime()));
				columnTypesList.add(new Integer(dateType));
			}
		}
		
		if(columnIndexes!=null&&columnIndexes.length>0){
			if(useLastIndexes&&dataRef!=null&&dataRef!=null&&dataRef.getType()!=2&&dataRef.getType()!=3) {
				String[] values=dataRef.getDataRef();
				// A length mismatch is logged, and the loop below stops at the shorter of the two
				// arrays.
				if(values.length!=columnIndexes.length) log.error("values.length length is not equal to columnIndexes.length, dataRef = "+dataRef+", accountId = "+(db != null&&db.getAccount()!=null?db.getAccount().getAccountName(): "N/A"));
				
				// Keyset condition that continues after the ref's key. For two sort columns going
				// forward it reads "(c0 > v0 OR (c0 = v0 AND c1 >= v1))". The last column uses
				// lastSign and earlier columns use otherSign.
				for(int i=0;i<columnIndexes.length && i<values.length;i++){
					if(i==0){
						if(query.toLowerCase().indexOf("where")>0){
							query+=" AND ";
						}else{
							query+=" where ";
						}
						query+="(";
					}
					if(i>0){
						query+=" OR ";
					}
					if(i!=0){
						query+="(";
						for(int j=0;j<=i;j++){
							int type=metaData.getColumnType(columnIndexes[j]);
							boolean isNumber=isDataTypeNumber(type,false);
							String str="?";
							// Numeric values are written into the text and are not bound: "7.0"
							// becomes 7 and an unparsable value becomes 0. Other values become ?
							// and are added to the parameter lists.
							if(isNumber){
								try{
									double d=Double.parseDouble(values[j]);
									str=(d%1==0?String.valueOf((long)d):String.valueOf(d));
								}catch (Exception e){
									str="0";
								}
							}
							if(j>0){
								query+=" AND ";
							}
							query+=metaData.getColumnName(columnIndexes[j])+(j<i?" = ":(i==columnIndexes.length-1?lastSign:otherSign))+str;
							if(!isNumber){
								columnDataList.add(values[j]);
								columnTypesList.add(new Integer(type));
							}
						}
						query+=")";
					}else{
						int type=metaData.getColumnType(columnIndexes[i]);
						boolean isNumber=isDataTypeNumber(type,false);
						String str="?";
						if(isNumber){
							try{
								double d=Double.parseDouble(values[i]);
								str=(d%1==0?String.valueOf((long)d):String.valueOf(d));
							}catch (Exception e){
								str="0";
							}
						}
						query+=metaData.getColumnName(columnIndexes[i])+(i==columnIndexes.length-1?lastSign:otherSign)+str;
						if(!isNumber){
							columnDataList.add(values[i]);
							columnTypesList.add(new Integer(type));
						}
					}
				}
				// Closes the parenthesis opened at the first column, which is written only when
				// there is at least one value.
				if(values.length>0){
					query+=")";
				}
			}
			if(addOrder){
				for(int i=0;i<columnIndexes.length;i++){
					if(i>0){
						query+=",";
					}else{
						query+=" order by ";
					}
					query+=(columnIndexes[i]+1)+(forward?" asc ":" desc ");
				}
				// The row id breaks ties in the same direction as the sort columns.
				if(columnIndexes!=null&&columnIndexes.length>0&&addDataBaseOID){
					String oid=db.getSqlProperties().getDbRowIdName();
					if(oid!=null&&oid.length()>0){
						query+=", "+oid+(forward?" asc ":" desc ");
					}
				}
			}
		}
		
		return query;
	}
	
	 @Override
	public long getLineNumber() {
		// A database source has no line numbers.
		return -1;
	}
	
	/**
	 * Tells updateData that the run at the window's first row must be recounted.
	 */
	protected class FillDataResult {
		boolean unfitLastRepeat=false;
	}
	
	public boolean isAddDataBaseOID() {
		return addDataBaseOID;
	}

	public void setAddDataBaseOID(boolean addDataBaseOID) {
		this.addDataBaseOID = addDataBaseOID;
	}

	public boolean isUnique() {
		return isUnique;
	}

	public void setUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}

	@Override
	public void setDataViewMode(int dataViewMode) {
		// Setting the same mode again keeps counter; a new mode restarts the count pointer()
		// reports in mode 6.
		if(dataViewMode == this.dataViewMode){
			return;
		}
		super.setDataViewMode(dataViewMode);
		counter=0;
	}

}
