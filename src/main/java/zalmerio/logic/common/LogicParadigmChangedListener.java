package zalmerio.logic.common;

import java.util.EventListener;

public interface LogicParadigmChangedListener extends EventListener {

	public void paradigmChanged(LogicParadigmChangedEvent event);
}
