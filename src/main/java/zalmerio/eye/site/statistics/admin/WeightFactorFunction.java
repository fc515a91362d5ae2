/*
 * Scales a weight by one stored factor, which defaults to 1.0 and can be changed at any time
 * through setFactor. Example: factor 0.5 turns a weight of 4 into 2.
 */
package zalmerio.eye.site.statistics.admin;

/**
 * Factors the weight of statistics values when they are combined (for example to let older data
 * count less). The plain function keeps the weight as it is.
 */
public class WeightFactorFunction {

	protected double factor = 1.0;

	public WeightFactorFunction() {
	}

	public WeightFactorFunction(double factor) {
		this.factor = factor;
	}

	/**
	 * Returns the weight multiplied by the factor
	 */
	public double getFactoredWeight(double weight) {
		return weight * factor;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}
}
