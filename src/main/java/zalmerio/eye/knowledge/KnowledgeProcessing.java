/*
 * Base class with no state and only a public no-argument constructor.
 */
package zalmerio.eye.knowledge;

/**
 * Base of the classes that run a knowledge request through the engine's adapters.
 */
public class KnowledgeProcessing {

	public KnowledgeProcessing() {
	}
}
