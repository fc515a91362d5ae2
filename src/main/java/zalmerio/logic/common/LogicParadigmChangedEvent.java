/*
 * Event describing a paradigm that was created, modified or deleted, carrying the state code and,
 * for modifications, the paradigm's previous version.
 */
package zalmerio.logic.common;

import java.util.EventObject;

public class LogicParadigmChangedEvent extends EventObject {

	private static final long serialVersionUID = -8359987625783720372L;
	/**
	 * State codes run from 1 to 3; any other value makes isNew, isModified and isDeleted all
	 * return false.
	 */
	public final static int NEW = 1;
	public final static int MODIFIED = 2;
	public final static int DELETE = 3;

	protected int state;
	/**
	 * NodeModelParadigm passes the old paradigm for MODIFIED events and null for NEW and DELETE.
	 */
	protected ModelParadigm lastParadigm;

	public LogicParadigmChangedEvent(ModelParadigm source, int state) {
		super(source);
		this.state = state;
	}

	/**
	 * This constructor accepts any source, but getModelParadigm casts it, so the source must be a
	 * ModelParadigm for that getter to work.
	 */
	public LogicParadigmChangedEvent(Object source, int state,
			ModelParadigm lastParadigm) {
		super(source);
		this.state = state;
		this.lastParadigm = lastParadigm;
	}

	public ModelParadigm getModelParadigm() {
		return (ModelParadigm) getSource();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ModelParadigm getLastParadigm() {
		return lastParadigm;
	}

	public void setLastParadigm(ModelParadigm lastParadigm) {
		this.lastParadigm = lastParadigm;
	}

	public boolean isDeleted() {
		if (state == LogicParadigmChangedEvent.DELETE)
			return true;
		return false;
	}

	public boolean isNew() {
		if (state == LogicParadigmChangedEvent.NEW)
			return true;
		return false;
	}
	
	public boolean isModified() {
		if (state == LogicParadigmChangedEvent.MODIFIED)
			return true;
		return false;
	}
}
