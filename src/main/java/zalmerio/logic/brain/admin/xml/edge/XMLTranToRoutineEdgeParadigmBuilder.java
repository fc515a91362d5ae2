/*
 * Converts between a TranRoutineEdge XML element and a StartEdgeParadigm whose source is a
 * transaction paradigm and whose target is a transaction or routine paradigm. Reading creates the
 * edge class named by the edgeKey attribute through ClassResourceManager. It then resolves the
 * source and target ids against a BrainConfigurationRepository, so the referenced paradigms must
 * already be registered there. Writing produces the matching element and records both the edgeKey
 * and edgeBuilderKey class names, so a later read can recreate the edge and choose this builder.
 */
package zalmerio.logic.brain.admin.xml.edge;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class XMLTranToRoutineEdgeParadigmBuilder extends  XMLEdgeParadigmBuilder{
	
	public static final String TRAN_ROUTINE_EDGE_ELE = "TranRoutineEdge";
	public static final String TRAN_ROUTINE_EDGE_ID_ATT = "id";
	public static final String TRAN_ROUTINE_EDGE_NAME_ATT = "name";
	public static final String TRAN_ROUTINE_EDGE_DESCRIPTION_ATT = "description";
	public static final String TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT = "tranSourceId";
	public static final String TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT = "routineTargetId";
	public static final String TRAN_ROUTINE_EDGE_EDGE_REPEAT_ATT = "edgeRepeat";
	public static final String TRAN_ROUTINE_EDGE_TYPE_ATT = "type";
	public static final String TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT = "logicType";
	public static final String TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT = "systemState";

	private static Logger log = Logger.getLogger(XMLTranToRoutineEdgeParadigmBuilder.class);
	static Class classCache;
	
	/**
	 * Passing null makes the other overload fall back to
	 * BrainConfigurationRepository.getRepository().
	 */
	public StartEdgeParadigm createTranToRoutineEdgeParadigm(Element elem) {
		return createTranToRoutineEdgeParadigm(null, elem);
	}
	
	/**
	 * The type is set before the target because the stored type string decides whether the target
	 * id is looked up as a transaction ("tranToSubTran") or a routine ("tranToRoutine"); any other
	 * type leaves the target unset. Returns null when ClassResourceManager yields no object for
	 * edgeKey.
	 */
	public StartEdgeParadigm createTranToRoutineEdgeParadigm(BrainConfigurationRepository rep, Element elem) {
		
		if(rep == null)
			rep = BrainConfigurationRepository.getRepository();
		
		String edgeKey = elem.getAttribute("edgeKey");
		StartEdgeParadigm edge = (StartEdgeParadigm) ClassResourceManager.createObject(edgeKey);
		
		if(edge != null)
		{
			edge.setId(elem.getAttribute(TRAN_ROUTINE_EDGE_ID_ATT));
			edge.setName(elem.getAttribute(TRAN_ROUTINE_EDGE_NAME_ATT));
			edge.setDescription(elem.getAttribute(TRAN_ROUTINE_EDGE_DESCRIPTION_ATT));
			TransactionParadigm tran = rep.getTransactionParadigmById (elem.getAttribute(TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT));
			edge.setSourcetransactionParadigm(tran);
			edge.setType(elem.getAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT));
			if(edge.getType().equals("tranToSubTran"))
			{
				TransactionParadigm transaction = rep.getTransactionParadigmById (elem.getAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT));
				edge.setTargetParadigm(transaction);
			}
			else if(edge.getType().equals("tranToRoutine"))
			{
				RoutineParadigm routine = rep.getRoutineParadigmById (elem.getAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT));
				edge.setTargetParadigm(routine);
			}
			
			// systemState and edgeRepeat are set only when present and non-empty, so otherwise the
			// edge keeps its own defaults; a non-numeric value makes Integer.parseInt throw out of
			// this method, since nothing here catches it.
			String systemStateStr = elem.getAttribute(TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT);
			if(systemStateStr != null && systemStateStr.length() > 0)
			{
				int systemState = Integer.parseInt(systemStateStr);
				edge.setSystemState(systemState);
			}
			
			String edgeRepeatStr = elem.getAttribute(TRAN_ROUTINE_EDGE_EDGE_REPEAT_ATT);
			if(edgeRepeatStr != null && edgeRepeatStr.length() > 0)
			{
				edge.setEdgeRepeat(Integer.parseInt(edgeRepeatStr));
			}
			
			String logicTypeStr = elem.getAttribute(TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT);
			// Unlike the two fields above, logicType is always set: an absent or empty attribute
			// gives setLogicType(0), and logicType="2" gives 2.
			int logicType = 0;
			if(logicTypeStr != null && logicTypeStr.length() > 0)
			{
				logicType = Integer.parseInt(logicTypeStr);
			}
			edge.setLogicType(logicType);
		}
		
		return edge;
	}


	/**
	 * Any exception is logged, and the element is returned filled as far as it got, or null if
	 * createElement itself failed. The id is always written, while name and description are
	 * skipped when null.
	 */
	public Element getTranToRoutineEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edge) {

		Element elem = null;
		
		try
		{
			elem = doc.createElement(TRAN_ROUTINE_EDGE_ELE);
			
			elem.setAttribute("edgeBuilderKey", this.getClass().getName());
			elem.setAttribute ("edgeKey", edge.getClass().getName());
		
			elem.setAttribute(TRAN_ROUTINE_EDGE_ID_ATT, edge.getId());		
			if(edge.getName() != null )
				elem.setAttribute(TRAN_ROUTINE_EDGE_NAME_ATT, edge.getName());
			if(edge.getDescription() != null )
				elem.setAttribute(TRAN_ROUTINE_EDGE_DESCRIPTION_ATT, edge.getDescription());
			elem.setAttribute(TRAN_ROUTINE_EDGE_TRAN_SOURCE_ID_ATT, edge.getSourcetransactionParadigm().getId());
			elem.setAttribute(TRAN_ROUTINE_EDGE_ROUTINE_TARGET_ID_ATT, edge.getTargetParadigm().getId());
			
			// The type attribute is derived from the node types of the two ends, mirroring the two
			// branches of the reader; when neither pair matches, no type attribute is written and
			// a reread sets no target.
			if(edge.getSourceParadigm().getNodeType().equals("TransactionParadigm")&&
					edge.getTargetParadigm().getNodeType().equals("TransactionParadigm"))
			{
				elem.setAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT, "tranToSubTran");
			}
			else if(edge.getSourceParadigm().getNodeType().equals("TransactionParadigm")&&
					edge.getTargetParadigm().getNodeType().equals("routineParadigm"))
			{
				elem.setAttribute(TRAN_ROUTINE_EDGE_TYPE_ATT, "tranToRoutine");
			}
			
			// The numeric fields are written unconditionally as decimal strings, so the reader
			// always finds them; e.g. edgeRepeat 3 becomes "3" and parses back to 3.
			elem.setAttribute(TRAN_ROUTINE_EDGE_EDGE_REPEAT_ATT, String.valueOf(edge.getEdgeRepeat()));
			elem.setAttribute(TRAN_ROUTINE_EDGE_LOGIC_TYPE_ATT, String.valueOf(edge.getLogicType()));
			elem.setAttribute(TRAN_ROUTINE_EDGE_SYSTEM_STATE_ATT, String.valueOf(edge.getSystemState()));
			
		}
		catch(Exception e)
		{
			log.error("failed to create element from edge " + edge.getName(), e);
		}
		
		return elem;
	}


	
}
