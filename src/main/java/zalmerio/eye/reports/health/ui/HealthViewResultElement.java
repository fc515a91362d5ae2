/*
 * Wraps the computation results shown as one row or line of a health view, adding the host metrics
 * results attached to it, a visibility flag and a color. Id, name and type are read through from
 * the wrapped results and are null while none are set. The host results list starts empty and the
 * setter turns null into a new empty list, so it is never null through these members and
 * addMultiHostComputationResults can append at once.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;

/**
 * One element (row, line) of a health view: the computation results it shows, the host metrics
 * results of its hosts, whether it is selected (visible) in the graphs and its color. Its id and
 * type are those of its results.
 */
public class HealthViewResultElement implements Cloneable
{
	protected ComputationResults computationResults;
	protected List multiHostComputationResultsList = new ArrayList();
	/**
	 * Elements start hidden until setVisible(true) is called.
	 */
	protected boolean visible = false;
	protected Color color;

	public String getId()
	{
		return (computationResults != null) ? computationResults.getId() : null;
	}

	public String getName()
	{
		return (computationResults != null) ? computationResults.getName() : null;
	}

	public String getType()
	{
		return (computationResults != null) ? computationResults.getType() : null;
	}

	public ComputationResults getComputationResults()
	{
		return computationResults;
	}

	public void setComputationResults(ComputationResults computationResults)
	{
		this.computationResults = computationResults;
	}

	public List getMultiHostComputationResultsList()
	{
		return multiHostComputationResultsList;
	}

	public void setMultiHostComputationResultsList(List multiHostComputationResultsList)
	{
		this.multiHostComputationResultsList = (multiHostComputationResultsList == null) ? new ArrayList() : multiHostComputationResultsList;
	}

	public void addMultiHostComputationResults(MultiHostComputationResults results)
	{
		multiHostComputationResultsList.add(results);
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	/**
	 * The copy has its own host results list; the results themselves are shared.
	 */
	public Object clone()
	{
		try
		{
			HealthViewResultElement result = (HealthViewResultElement)super.clone();
			// The copy is built from the list's current contents, so host results added to the
			// original after cloning do not appear in the copy.
			result.multiHostComputationResultsList = new ArrayList(multiHostComputationResultsList);
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
