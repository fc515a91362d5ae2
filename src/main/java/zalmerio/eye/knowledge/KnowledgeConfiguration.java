/*
 * Holds the package array. setPackages turns null into an empty array, so getPackages never
 * returns null. The array is stored and returned as given, not copied.
 */
package zalmerio.eye.knowledge;

/**
 * The knowledge packages found under the knowledge repository folders.
 */
public class KnowledgeConfiguration {

	protected KnowledgePackage[] packages = new KnowledgePackage[0];

	public KnowledgePackage[] getPackages() {
		return packages;
	}

	public void setPackages(KnowledgePackage[] packages) {
		this.packages = packages == null ? new KnowledgePackage[0] : packages;
	}
}
