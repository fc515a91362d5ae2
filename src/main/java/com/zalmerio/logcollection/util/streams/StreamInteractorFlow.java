/*
 * Holds scripted answers to prompts, grouped by step number, where each step maps a regular
 * expression to the text sent when the input matches it. getOutput(String) searches the steps in
 * ascending order and marks the matched flow as used, so each answer is given once.
 * setConfiguration loads Step/InputFlow XML into the same structure, and getConfiguration writes
 * it back. The inputs map and the used flags carry over between calls, so one instance holds the
 * state of one exchange.
 */
package com.zalmerio.logcollection.util.streams;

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
	
	public static final String STREAM_INTERACTOR_FLOW_TAG = "StreamInteractorFlow";
	public static final String FLOW_STEP_TAG = "Step"; 
	public static final String ID_ATT = "id"; 
	public static final String INPUT_FLOW_TAG = "InputFlow";
	public static final String INPUT_EXPRESSION_ATT = "inputExpression";
	public static final String OUTPUT_ATT = "output";
	
	protected static final Logger log = org.apache.log4j.Logger.getLogger(StreamInteractorFlow.class);
	
	/**
	 * One expression/answer pair; used is set on its first match and nothing shown resets it.
	 */
	static class InputFlow {
		String inputExpression;
		String output;
		boolean used = false;
		
		public InputFlow(String inputExpression, String output) {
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
	
	protected int step = -1;
	
	/**
	 * Maps an Integer step number to a HashMap from expression string to InputFlow.
	 */
	protected HashMap inputs = new HashMap();
	
	/**
	 * Flows added without a step go to step 1.
	 */
	public void addInputFlow(String inputExpression, String output) {
		addInputFlow(inputExpression, output, 1);
	}
	
	/**
	 * Adding the same expression twice in one step replaces the earlier flow with a new one whose
	 * used flag is false.
	 */
	public void addInputFlow(String inputExpression, String output, int step) {
		HashMap stepInputFlows = (HashMap)inputs.get(new Integer(step));
		if(stepInputFlows == null) {
			stepInputFlows = new HashMap();
			inputs.put(new Integer(step), stepInputFlows);
		}
		
		InputFlow inputFlow = new InputFlow(inputExpression, output);
		stepInputFlows.put(inputFlow.inputExpression, inputFlow);
	}
	
	public String getOutput(String input) {
		if(input == null) return null;
		// Steps are consulted in ascending order: the lowest step with an unused matching flow
		// answers. This is the form IOStreamInteractor calls.
		List keys = new ArrayList(inputs.keySet());
		// Integer keys sort by number, so step 2 is tried before step 10.
		Collections.sort(keys);
		for(int i = 0; i < keys.size(); i++) {
			String output = getOutput(input, ((Integer)keys.get(i)).intValue());
			if(output != null) return output;
		}
		return null;
	}
	
	/**
	 * Only the input is lowercased, not the expression, so an expression must be written in
	 * lowercase to match: the prompt "Login:" is tested as "login:", which matches "login:.*" but
	 * never "Login:.*".
	 */
	public String getOutput(String input, int step) {
		HashMap stepInputFlows = (HashMap)inputs.get(new Integer(step));
		if(stepInputFlows == null) return null;
		return getOutput(input.toLowerCase(), stepInputFlows);
	}
	
	// each input flow answers at most once
	protected String getOutput(String input, HashMap map) {
		// The map is never null when reached from getOutput(String, int), which returns early on a
		// missing step.
		if(map == null) return null;
		Iterator it = map.values().iterator();
		InputFlow inputFlow;
		while(it.hasNext()) {
			inputFlow = (InputFlow)it.next();
			// Pattern.matches needs the whole input to match, so "login:" fails on "login: " with
			// a trailing space while "login:.*" succeeds. HashMap iteration order is not fixed, so
			// when several unused flows in a step match, insertion order does not decide which one
			// answers.
			if(Pattern.matches(inputFlow.inputExpression, input)) {
				// A used flow that matches is passed over, and the search goes on to the other
				// flows in the step.
				if(!inputFlow.used) {
					inputFlow.used = true;
					return inputFlow.output;
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Adds to whatever flows already exist rather than replacing them. A Step without an id is
	 * ignored, and an InputFlow missing either attribute is skipped.
	 */
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, FLOW_STEP_TAG);
		 
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				String id = XMLUtil.getAttribute(e, ID_ATT, null);
				if(id != null) {
					try {
						int step = Integer.parseInt(id);
						List inputsFlowList = XMLUtil.getChildsElementsByTagName(e, INPUT_FLOW_TAG);
						if(inputsFlowList != null) {
							for(int j = 0; j < inputsFlowList.size(); j++) {
								// Reusing e is harmless here because the Step element is not
								// needed once its InputFlow list has been read.
								e = (Element)inputsFlowList.get(j);
								String inputExp = XMLUtil.getAttribute(e, INPUT_EXPRESSION_ATT, null);
								String output = XMLUtil.getAttribute(e, OUTPUT_ATT, null);
								if(inputExp != null && output != null) {
									addInputFlow(inputExp, output, step);
								}
							}
						}
					} catch(Throwable t) {
						log.error("Failed to parse value " + id , t);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the StreamInteractorFlow element with its Step children sorted by number and returns
	 * it without attaching it to doc. Used flags are not written, so reloading the result gives
	 * every flow back unused.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(STREAM_INTERACTOR_FLOW_TAG);
		List keys = new ArrayList(inputs.keySet());
		Collections.sort(keys);
		
		String k;
		HashMap stepInputFlows = null;
		Element e;
		for(int i = 0; i < keys.size(); i++) {
			k = String.valueOf(keys.get(i));
			e = doc.createElement(FLOW_STEP_TAG);
			e.setAttribute(ID_ATT, k);
			// The key went to a String for the attribute and comes back as an Integer here, which
			// equals the original key.
			stepInputFlows = (HashMap)inputs.get(new Integer(k));
			
			Iterator it2 = stepInputFlows.entrySet().iterator();
			while(it2.hasNext()) {
				Map.Entry entry = (Map.Entry)it2.next();
				Element e2 = doc.createElement(INPUT_FLOW_TAG);
				// Writes the map key, which can differ from the flow's inputExpression if
				// setInputExpression changed it after the flow was added.
				e2.setAttribute(INPUT_EXPRESSION_ATT, String.valueOf(entry.getKey()));
				e2.setAttribute(OUTPUT_ATT, String.valueOf(((InputFlow)entry.getValue()).output));
				e.appendChild(e2); 
				
			}
			
			elem.appendChild(e);
		}
		return elem;
	}
}
