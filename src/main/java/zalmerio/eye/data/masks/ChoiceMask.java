package zalmerio.eye.data.masks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.comparators.ChoiceComparatorGreatFirst;
import zalmerio.eye.data.comparators.ChoiceComparatorGreatLast;

/**
 * Represents a mask column where seting are defined using a number of 
 * choises.
 */
public
class ChoiceMask extends MaskColumn
{
    /**
     * Used for the serialization
     */

    private static final long serialVersionUID = 1319264994865867796L;

    /**
     * The choice default tag
     */
    public static final String CHOICE_TAG = "Choice";

    /**
     * The choice mask type
     */
    public static final String CHOICE_MASK_TYPE = "choice";

    /**
     * The default name for the column
     */
    public static final String DEF_CHOICE_COL_NAME = "Choice";

    /**
     * Holds the choices for this column
     */
    protected String [] choices;

    /**
     * Default constructor
     *
     */
    public ChoiceMask()
    {
        super();
    }

    /**
     * Create the column with the choices
     * @param choices
     */
    public ChoiceMask(String [] choices)
    {
        this(CHOICE_MASK_TYPE, choices);
    }

    /**
     * Create the column with the choices
     * @param type
     * @param choices
     */
    public ChoiceMask(String type, String [] choices)
    {
        super(type);
        setName(DEF_CHOICE_COL_NAME);
        setChoices(choices);
    }

    /**
     * Get the name of the tag for the choice 
     * @return
     */
    protected String getChoiceTagName()
    {
        // Reading and writing the configuration both use this name, so a subclass that changes it
        // still round-trips.
        return CHOICE_TAG;
    }

    /**
     * Set the choices of this column
     * @param choices
     */
    public void setChoices(String [] choices)
    {
        // Null becomes an empty array, so loops over choices never see null.
        if (choices == null)
            choices = new String[0];
        this.choices = choices;
    }

    /**
     * Merge in the new choices
     * @param maskCol
     */
    public void mergeWithColumn(MaskColumn maskCol)
    {
        ChoiceMask colTo = null;
        // Only columns with the same type string are merged; otherwise this column is left
        // unchanged.
        if (maskCol.getType().equals(getType()))
		{
            colTo = (ChoiceMask)maskCol;
            //get the new values
            String [] strp = colTo.getChoices();

            //add the rest
            ArrayList list = new ArrayList();
            HashSet set = new HashSet();

            // Existing order is kept and unseen new choices are appended, e.g. [A,B] merged with
            // [B,C] gives [A,B,C]. Duplicates already in this column stay; only incoming ones are
            // filtered.
            for(int i=0; i<choices.length; i++)
			{
                list.add(choices[i]);
                set.add(choices[i]);
            }

            for(int i=0; i<strp.length; i++)
			{
                if (!set.contains(strp[i]))
				{
                    list.add(strp[i]);
                    set.add(strp[i]);
                }
            }
            String [] arr = new String[list.size()];
            arr = (String[])list.toArray(arr);
            setChoices(arr);
        }
    }

    /**
     * Get a string representation of this class
     * @return
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[" + getName() + ":");
        for(int i=0; i<choices.length; i++)
		{
            buf.append(choices[i]);
            buf.append(";");
        }
        buf.append("]");
        return buf.toString();
    }

    /**
     * @return Returns the choices.
     */
    public String[] getChoices()
    {
        return choices;
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        setChoicesConfiguration(elem);
    }

    protected void setChoicesConfiguration(Element elem)
    {
        // getElementsByTagName also matches nested descendants. Each Choice element needs a text
        // child, and values are trimmed.
        NodeList list = elem.getElementsByTagName(getChoiceTagName());
        String [] newChoises = new String[list.getLength()];
        for(int i=0; i<list.getLength(); i++)
		{
            newChoises[i] = list.item(i).getFirstChild().getNodeValue().trim();
        }
        setChoices(newChoises);
    }

    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        appendChoicesConfiguration(doc, e);
        return e;
    }

    /**
     * Append the choices
     * @param doc
     * @param e
     */
    protected void appendChoicesConfiguration(Document doc, Element e)
    {
        for(int i=0; i<choices.length; i++)
            e.appendChild(getChoiseConfiguration(doc, i));
    }

    public MaskColumn cloneMaskCol()
    {
        MaskColumn col = super.cloneMaskCol();
        // The clone gets its own array, so writing an element in one column does not change the
        // other.
        String [] cloneChoices = new String[choices.length];
        for(int i=0; i<cloneChoices.length; i++)
		{
            cloneChoices[i] = new String(choices[i]);
        }
        ((ChoiceMask)col).setChoices(cloneChoices);
        return col;
    }

    /**
     * Get the choise configuration
     * @param doc
     * @param index
     * @return
     */
    protected Element getChoiseConfiguration(Document doc, int index)
    {
        Element elem = doc.createElement(getChoiceTagName());
        elem.appendChild(doc.createTextNode(choices[index]));
        return elem;
    }

    /**
     * Get the comparator for a choise col
     * @param ascend
     * @return
     */
    public Comparator getComparator(boolean ascend)
    {
        // Both comparators are given the current choices array.
        if(ascend)
            return new ChoiceComparatorGreatLast(choices);
        else
            return new ChoiceComparatorGreatFirst(choices);
    }

}
