/*
 * Carries a status text from a Transformer to its listeners. The constructor only accepts a
 * Transformer as the source, so getTransformer's cast holds for events built here.
 */
package zalmerio.eye.data.transform;

import java.util.EventObject;

/**
 * The status of a transformation (export), sent by the transformer to its listeners.
 */
public class TransformationEvent extends EventObject {
	private static final long serialVersionUID = -4589105745391567150L;

	protected String status;

	/**
	 * @param source the transformer
	 * @param status the current status text
	 */
	public TransformationEvent(Transformer source, String status) {
		super(source);
		this.status = status;
	}

	public Transformer getTransformer() {
		return (Transformer) getSource();
	}

	public String getStatus() {
		return status;
	}
}
