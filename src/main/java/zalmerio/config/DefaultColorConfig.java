/*
 * Keeps an ordered priority colour palette and a list of merge background colours, loaded from a
 * Colors element and written back to one. setConfiguration places each PriorColor entry by its
 * order attribute, and getConfiguration writes it back with order set to the array position.
 * getPriorColorsForNumber samples the palette, so setConfiguration must have filled defPriorColors
 * first.
 */
package zalmerio.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultColorConfig implements XmlCofingFile{
	
	/* consts */
	public static final String DEF_COLORS_TAG = "Colors";
	public static final String PRIOR_DEF_COLO_TAG = "PriorColor";
	public static final String PRIOR_ORDER_ATT = "order";
	public static final String MERGE_DEF_COLOR_TAG = "MeregColor";
	public static final String COLOR_ATT = "color";
	
	/* color variables */
	String[] defPriorColors = null;
	String[] defMergeBackg = null;

	/**
	 * @return the defMergeBgColors
	 */
	public String[] getDefMergeBgColors() {
		return defMergeBackg;
	}

	/**
	 * @return the defPriorColors
	 */
	public String[] getDefPriorColors() {
		return defPriorColors;
	}
	
	/**
	 * Returns size colours taken from the palette: always its first and last, with the middle ones
	 * stepped by gap = palette length / size. With 10 colours and size 4, gap is 2, so the result
	 * is palette indices 0, 2, 4 and 9.
	 */
	public String[] getPriorColorsForNumber(int size) {
		if(size <= 0 ) {
			return new String[0];
		}
		String[] colors = new String[size];
		
		/* add always first and last colors */
		colors[0] = defPriorColors[0];
		// For size 1 this overwrites slot 0, so the single result is the palette's last colour.
		colors[size - 1] = defPriorColors[defPriorColors.length - 1];
		
		/* add the rest with equal space between them */
		int gap = defPriorColors.length / size; 
		for (int t = 1, i = gap; t < colors.length-1; t++, i += gap ) {
			colors[t] = defPriorColors[i];
		}
		
		return colors;
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		try {
			/* search for the "Colors" elements */
			Element ce = (Element)elem.getElementsByTagName(DefaultColorConfig.DEF_COLORS_TAG).item(0);
			if(ce == null) {
				return;
			}
			/* first get the "priorColor" information */
			NodeList list = ce.getElementsByTagName(DefaultColorConfig.PRIOR_DEF_COLO_TAG);
			// The array is sized by the number of PriorColor elements, so order values must run
			// from 0 to count-1. A missing order leaves a null slot and a duplicate overwrites. An
			// out-of-range or non-numeric order throws into the catch below, and the entries after
			// it are never read.
			defPriorColors = new String[list.getLength()];
			Element e = null;
			if(list.getLength() > 0) {
				for (int i = 0 ; i < list.getLength() ; i++) {
					e = (Element)list.item(i);
					int index = Integer.parseInt(e.getAttribute(DefaultColorConfig.PRIOR_ORDER_ATT));
					defPriorColors[index] = e.getAttribute(DefaultColorConfig.COLOR_ATT);
				}
			}
			
			/* get the "mergeColor" information */
			list = ce.getElementsByTagName(DefaultColorConfig.MERGE_DEF_COLOR_TAG);
			defMergeBackg = new String[list.getLength()];
			if(list.getLength() > 0) {
				for (int i = 0 ; i < list.getLength() ; i++) {
					e = ((Element)list.item(i));
					defMergeBackg[i] = e.getAttribute(DefaultColorConfig.COLOR_ATT);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element colorelem = doc.createElement(DefaultColorConfig.DEF_COLORS_TAG);
		
		/* first add the "priorColors" information */
		if(defPriorColors != null) {
			Element pcolor = null;
			for(int i = 0 ; i < defPriorColors.length ; i++) {
				pcolor = doc.createElement(PRIOR_DEF_COLO_TAG);
				// Order is written as the array index, so a reload puts each colour back in the
				// same position.
				pcolor.setAttribute(DefaultColorConfig.PRIOR_ORDER_ATT,String.valueOf(i));
				pcolor.setAttribute(DefaultColorConfig.COLOR_ATT,defPriorColors[i]);
				colorelem.appendChild(pcolor);
			}
		}
		
		/* add the "mergeBackgrounds" information */
		if(defMergeBackg != null) {
			Element mcolor = null;
			for(int i = 0 ; i < defMergeBackg.length ; i++) {
				mcolor = doc.createElement(DefaultColorConfig.MERGE_DEF_COLOR_TAG);
				mcolor.setAttribute(DefaultColorConfig.COLOR_ATT,defMergeBackg[i]);
				colorelem.appendChild(mcolor);
			}
		}
		
		return colorelem;
	}

}
