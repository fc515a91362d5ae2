/*
 * Recognizes parsed records that describe web access and turns the record's status value into a
 * knowledge result. processSyntax looks in the request's column metadata for three columns: one
 * named exactly method, one whose name contains url or uri, and one whose name contains status.
 * Only when all three exist does it read the status cell from the parsed data and look it up
 * through getRepositoryResult. It then adds message and query-filter text to the result. On the
 * first such record for a given shared data, it also sets an isAccess marker in the cache and
 * registers itself in the OnlyHandlers field kept there.
 */
package zalmerio.eye.knowledge.syntax.impl;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.knowledge.syntax.SyntaxHandler;
import zalmerio.eye.knowledge.syntax.SyntaxInventory;
import zalmerio.eye.knowledge.syntax.SyntaxInventoryField;
import zalmerio.eye.knowledge.syntax.SyntaxRequest;

/**
 * is designed to identify records that represent web access to resource
 * (records with method, url/uri and status columns) <br>
 * the handler will return results for the value of the status column
 */
public class AccessSyntaxHandler extends SyntaxHandler{
	public static final String WEB_ACCESS_KEY="WebAccessKey";

	protected String getInstanceKey()
	{
		return WEB_ACCESS_KEY;
	}
	
	public void updateInventory(SyntaxInventory inventory)
	{
		// Registers through addAllQueryField, whereas the language handler uses addAllWordField.
		inventory.addAllQueryField(this);
	}
	
	public List processSyntax(KnowledgeSharedData sharedData,SyntaxInventory inventory,SyntaxRequest request)
	{
		if(isViewIgnore(request))
			return null;

		// A missing request, missing metadata or missing parsed data ends processing with null, so
		// records without column metadata never match.
		KnowledgeRequestMetaData meta=request.getRequest()==null?null:request.getRequest().getRequestMetData();
		if(meta==null)
			return null;
		if(request.getData().getParsedData()==null)
			return null;
		KnowledgeMetaDataColumn cols[]=meta.getMetaDataColumns();
		boolean methodFound=false;
		boolean urlFound=false;
		int statusIndex=-1;
		
		boolean found=true;
		String statusColName="";
		
		// Names are lower-cased, so the substring checks ignore case. The else-if order gives each
		// column one role, tested as method, then url/uri, then status: "status_url" counts as
		// url, not status. When several columns contain status, the last one wins.
		for(int i=0;i<cols.length;i++)
		{
			String name=cols[i].getName().toLowerCase();
			if(name.equalsIgnoreCase("method")){
				methodFound=true;
			}else if(name.indexOf("url")>=0 || name.indexOf("uri")>=0){
				urlFound=true;
			}else if(name.indexOf("status")>=0){
				statusIndex=i;	
				statusColName=name;
			}
		}
		if(!methodFound ||!urlFound ||statusIndex==-1){
			return null;
		}		
		if(methodFound && urlFound && statusIndex>=0){
			// The isAccess marker makes the OnlyHandlers registration happen once per shared data,
			// however many access records follow.
			if(!sharedData.getCacheData().containsKey("isAccess")){
				sharedData.getCacheData().put("isAccess","true");
				SyntaxInventoryField allTextfield=(SyntaxInventoryField)sharedData.getCacheData().get("OnlyHandlers");
				if(allTextfield==null){
					allTextfield=new SyntaxInventoryField();
					sharedData.getCacheData().put("OnlyHandlers",allTextfield);		
				}
				allTextfield.addSyntaxHandler(this);
			}
		}
		
		Object[] data=request.getData().getParsedData();
		ArrayList list=null;
		// If the status index lies beyond the parsed row, the value is null and the method returns
		// null.
		Object value=statusIndex>=data.length?null:data[statusIndex];
		if(value!=null){
			String keyWord=value.toString();
			// The status cell text, e.g. "404", is the repository lookup key.
			RepositoryResult repResult=getRepositoryResult(keyWord);
			if(repResult!=null)
			{
				KnowledgeResult result=repResult.createKnowledgeResult();
				if(result!=null){
					String fullText=null;
					if(messagePatterns!=null){
						fullText=KnowledgeHelper.getFullText(request.getData(),false);
						updateResultWithMessage(result,fullText,keyWord); 
					}
					// The filter uses the lower-cased column name: column HTTP_Status with value
					// 404 gives "http_status=404".
					if(statusColName.length()>0){
						updateResultWithQueryFilter(result,statusColName+"="+keyWord);						
					}					
					if(list==null){
						list=new ArrayList();
					}		
					// The request type is the fallback when the repository result carries no type.
					if(result.getType()==null || result.getType().length()==0){
						result.setType(request.getType());
					}					
					list.add(result);
				}					
			}	
		}
	// Null unless a result was built, otherwise a one-element list.
	return list;	
	}
}
