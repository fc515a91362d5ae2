/*
 * Base for paradigm models, adding to the inherited entity data a system state, where 1 marks the
 * paradigm deleted, and an attached UI object.
 */
package zalmerio.logic.common;

public abstract class ModelParadigm extends LogicEntity {
	protected int systemState = 0;
	protected Object UIObject;

	public ModelParadigm() {
		super();
	}

	/**
	 * Copies the name, the description and the UI object reference from another paradigm; the
	 * system state is not copied.
	 */
	protected void setInfo(ModelParadigm paradigm) {
		setName(paradigm.getName());
		setDescription(paradigm.getDescription());
		setUIObject(paradigm.getUIObject());
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}

	public boolean isDeleted() {
		if (systemState == 1)
			return true;
		return false;
	}

	public Object getUIObject() {
		return UIObject;
	}

	public void setUIObject(Object object) {
		UIObject = object;
	}

}
