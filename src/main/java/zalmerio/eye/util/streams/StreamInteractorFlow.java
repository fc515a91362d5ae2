/*
 * Maps input strings to stored outputs through regex-keyed flows grouped by numbered step, and
 * each flow answers at most once. Flows are added directly or loaded from an XML element whose
 * Step children hold InputFlow children, and getConfiguration writes the same structure back. A
 * lookup lowercases the input and searches steps from the lowest id upward, using Pattern.matches,
 * so the whole input must match an expression. Each flow's used flag is shared state that a
 * successful lookup sets, which consumes that flow.
 */
package zalmerio.eye.util.streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StreamInteractorFlow {
	public static final String STREAM_INTERACTOR_FLOW_TAG="StreamInteractorFlow";
	public static final String FLOW_STEP_TAG = "Step";
	public static final String ID_ATT="id";
	
	public static final String INPUT_FLOW_TAG="InputFlow";
	public static final String INPUT_EXPRESSION_ATT="inputExpression";
	public static final String OUTPUT_ATT="output";
	
	protected static final Logger log = Logger
			.getLogger(StreamInteractorFlow.class);
	
	
	protected int step=-1;
	/**
	 * Maps an Integer step to a HashMap from expression string to InputFlow.
	 */
	protected HashMap inputs=new HashMap();
	
	
	public void addInputFlow(String inputExpression, String output){
		// Flows added without a step go to step 1.
		addInputFlow(inputExpression, output, 1);
	}
	
	public void addInputFlow(String inputExpression, String output, int step){
		HashMap stepInputFlows=(HashMap)inputs.get(new Integer(step));
		if(stepInputFlows==null){
			stepInputFlows=new HashMap();
			inputs.put(new Integer(step), stepInputFlows);
		}
		InputFlow inputFlow=new InputFlow(inputExpression, output);
		// A second flow with the same expression in the same step replaces the first, which also
		// brings back an unused flag.
		stepInputFlows.put(inputFlow.inputExpression, inputFlow);
	}
	
	// steps are consulted in ascending order: the lowest step with an unused matching flow answers
	public String getOutput(String input){
		if(input==null)return null;
		List keys=new ArrayList(inputs.keySet());
		// Integer keys sort numerically, so step 2 is tried before step 10.
		Collections.sort(keys);
		for(int i=0;i<keys.size(); i++){
			String output=getOutput(input, ((Integer)keys.get(i)).intValue());
			if(output!=null)return output;
		}
		return null;
		
	}
	
	public String getOutput(String input, int step){
		HashMap stepInputFlows=(HashMap)inputs.get(new Integer(step));
		if(stepInputFlows==null)return null;
		// Only the input is lowercased, not the expression: "HELLO" becomes "hello" and matches
		// "hel+o", but never an expression that requires uppercase letters.
		return getOutput(input.toLowerCase(), stepInputFlows);
	}
	
	// returns the output of the first unused flow whose expression matches the input, marking it used
	protected String getOutput(String input, HashMap map){
		 
		if(map==null)return null;
		// HashMap order is not defined, so when two expressions in one step both match, which one
		// answers first is not fixed.
		for(Iterator it=map.values().iterator(); it.hasNext();){
			InputFlow inputFlow=(InputFlow)it.next();
			if(Pattern.matches(inputFlow.inputExpression, input)){
				// A matching flow that was already used is skipped, so another match in this step,
				// or in a later step, can answer.
				if(inputFlow.used)continue;
				inputFlow.used=true;
				return inputFlow.output;
			}
		}
		return null;
	}
	
	
	public void setConfiguration(Element elem) {
		List list=XMLUtil.getChildsElementsByTagName(elem, FLOW_STEP_TAG);
		if(list!=null){
			for(int i=0;i<list.size(); i++){
				Element stepElem=(Element)list.get(i);
				String id=XMLUtil.getAttribute(stepElem, ID_ATT, null);
				if(id!=null){
					try{
						int step=Integer.parseInt(id);
						List inputsFlowList=XMLUtil.getChildsElementsByTagName(stepElem, INPUT_FLOW_TAG);
						if(inputsFlowList!=null){
							for(int j=0;j<inputsFlowList.size();j++){
								Element e=(Element)inputsFlowList.get(j);
								String inputExp=XMLUtil.getAttribute(e, INPUT_EXPRESSION_ATT, null);
								String output=XMLUtil.getAttribute(e, OUTPUT_ATT, null);
								// Elements missing either attribute are dropped without a log
								// entry.
								if(inputExp!=null && output!=null){
									addInputFlow(inputExp, output, step);
								}
							}
						}
					}catch (Throwable t){
						log.error("Failed to parse value " + id, t);
					}
					
				}
			}
		}
		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STREAM_INTERACTOR_FLOW_TAG);
		List keys=new ArrayList(inputs.keySet());
		Collections.sort(keys);
		HashMap stepInputFlows=null;
		for(int i=0;i<keys.size(); i++){
			String k=String.valueOf(keys.get(i));
			Element stepElem=doc.createElement(FLOW_STEP_TAG);
			stepElem.setAttribute(ID_ATT, k);
			
			// Parsing the string key back into an Integer yields an equal key, so the lookup finds
			// the step's map.
			stepInputFlows=(HashMap)inputs.get(new Integer(k));
			for(Iterator it2=stepInputFlows.entrySet().iterator(); it2.hasNext();){
				Map.Entry entry=(Map.Entry)it2.next();
				Element e=doc.createElement(INPUT_FLOW_TAG);
				e.setAttribute(INPUT_EXPRESSION_ATT, String.valueOf(entry.getKey()));
				// Used flags are not written out, so a reloaded configuration starts with every
				// flow unused.
				e.setAttribute(OUTPUT_ATT, String.valueOf(((InputFlow)entry.getValue()).getOutput()));
				stepElem.appendChild(e);
			}
			elem.appendChild(stepElem);
		}
		return elem;
	}
	
	class InputFlow{
		String inputExpression;
		String output;
		boolean used=false;
		
		public InputFlow(String inputExpression, String output) {
			super();
			this.inputExpression = inputExpression;
			this.output = output;
		}
		
		public String getInputExpression() {
			return inputExpression;
		}
		public void setInputExpression(String inputExpression) {
			this.inputExpression = inputExpression;
		}
		public String getOutput() {
			return output;
		}
		public void setOutput(String output) {
			this.output = output;
		}
		
		
	}

}
