/*
 * An axis that adds an ordered, growable list of category names to the named axis.
 */
package zalmerio.eye.site.ui.charts.view.axis;

import java.util.ArrayList;

/**
 * The CategoriesChartAxis represents an axis of named categories (usually the x axis of XY
 * charts)
 */
public class CategoriesChartAxis extends ZalmeRioChartAxis
{
	/**
	 * Names keep the order they were added in, and duplicates are allowed. setCategoriesNames
	 * replaces the list object itself, so later addCategory calls go into the list that was passed
	 * in.
	 */
	protected ArrayList categoriesNames = new ArrayList();

	public CategoriesChartAxis()
	{
	}

	public CategoriesChartAxis(String name)
	{
		super(name);
	}

	public void addCategory(String categoryName)
	{
		categoriesNames.add(categoryName);
	}

	public ArrayList getCategoriesNames()
	{
		return categoriesNames;
	}

	public void setCategoriesNames(ArrayList categoriesNames)
	{
		this.categoriesNames = categoriesNames;
	}
}
