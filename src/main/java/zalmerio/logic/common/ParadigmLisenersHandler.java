/*
 * Keeps a list of paradigm change listeners and calls each of them, in the order they were added,
 * with a given event.
 */
package zalmerio.logic.common;

import java.util.ArrayList;

public class ParadigmLisenersHandler  {
	protected ArrayList listenerList = new ArrayList();

	public void addParadigmChangedListener(LogicParadigmChangedListener l) {
		// A repeat registration (by equals) is ignored, so each listener is called once per event.
		if (!listenerList.contains(l))
			listenerList.add(l);
	}

	public void removeParadigmChangedListener(LogicParadigmChangedListener l) {
		listenerList.remove(l);
	}

	public void fireParadigmChanged(ModelParadigm paradigm, int state,
			ModelParadigm oldParadigm) {
		fireParadigmChanged(new LogicParadigmChangedEvent(paradigm, state,
				oldParadigm));
	}

	public void fireParadigmChanged(LogicParadigmChangedEvent event) {
		// The size is read again on every pass, so listeners added during a fire are reached in
		// the same pass.
		for (int i = 0; i < listenerList.size(); i++) {
			LogicParadigmChangedListener l = (LogicParadigmChangedListener) listenerList
					.get(i);
			l.paradigmChanged(event);
		}
	}

}
