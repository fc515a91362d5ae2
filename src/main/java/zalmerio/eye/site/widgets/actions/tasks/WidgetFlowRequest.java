/*
 * Carries the state of one widget flow run. It holds an attributes map that tasks both read as
 * placeholder values and write into. Status, user context and result type are taken from the
 * action request and are null when there is none.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.util.ZalmerioUtil;

public class WidgetFlowRequest {

	protected HashMap attributes = new HashMap();
	protected ZalmeRioWidget widget = null;
	protected WidgetActionRequest actionRequest = null;
	
	public HashMap getAttributes() {
		return attributes;
	}
	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}
	
	public JobStatus getStatus() {
		return actionRequest==null? null : actionRequest.getStatus();
	}

	/**
	 * Each key replaces the literal text [INPUT_key] with its value. A String[] value is joined
	 * with a space after each element, so {"a","b"} gives "a b ". When clearUnusedAttributes is
	 * set, any [INPUT_...] left over is removed.
	 */
	public String replaceAttributes(String text, boolean clearUnusedAttributes) {
		Iterator iterator = attributes.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			Object value = attributes.get(key);
			String val = value.toString();
			if(value instanceof String[]){
				val = "";
				String[] atts = (String[])value;
				for (int i = 0; i < atts.length; i++) {
					val += atts[i]+" ";
				}
			}
			text = ZalmerioUtil.replaceAll(text, "[INPUT_"+key+"]", val);
		}
		if(clearUnusedAttributes){
			text = text.replaceAll("\\[INPUT_[^\\]]*\\]", "");
		}
		return text;
	}

	public ZalmeRioWidget getWidget() {
		return widget;
	}

	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}
	
	public UserContext getContext() {
		return actionRequest==null? null : actionRequest.getContext();
	}

	public WidgetActionRequest getActionRequest() {
		return actionRequest;
	}

	public void setActionRequest(WidgetActionRequest actionRequest) {
		this.actionRequest = actionRequest;
	}

	public String getResultType() {
		return actionRequest==null? null : actionRequest.getResultType();
	}
	
}
