/*
 * Spreads chart points that land on the same screen position so their images do not overlap, and
 * picks which image each point shows. calculateSpaceArea walks all series in step: each round it
 * takes each series' next point with a valid x and y and converts it to screen coordinates. It
 * sorts these and groups entries that share a screen x, then stacks, trims and relabels them.
 * Results go into spaceCalculationMap under "series_item" keys, which getImagePath reads when
 * space calculation is on.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

import zalmerio.eye.site.ui.charts.CustomItemRendererInfo;
import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;

/** 
 * A custom XYItemRenderer. 
 */
public class DashboardXYItemRenderer extends CustomXYItemRenderer {
	private static final long serialVersionUID = 529308734117132786L;
	/**
	 * Filled by init() from HealthViewRiskModel.getInstance(); it maps an image-type index to an
	 * image path and gives the number of risk types.
	 */
	protected HealthViewRiskModel riskModel = null;
	
    public DashboardXYItemRenderer() {
        // Every constructor calls init() after the superclass constructor, so riskModel is set
        // once the object is built.
        init();
    }
    /** 
     * Constructs a new renderer. 
     * 
     * @param type  the type of the renderer. 
     * @param toolTipGenerator  the tool tip generator. 
     * @param urlGenerator  the URL generator. 
     */ 
    public DashboardXYItemRenderer(int type,  
                              XYToolTipGenerator toolTipGenerator, 
                              XYURLGenerator urlGenerator) { 
         
            super(type, toolTipGenerator, urlGenerator); 
            init();
    } 
     
    /** 
     * Constructs a new renderer. 
     * 
     * @param type  the type of the renderer. 
     * @param toolTipGenerator  the tool tip generator. 
     */ 
    public DashboardXYItemRenderer(int type,  
                           XYToolTipGenerator toolTipGenerator) { 
     
        super(type, toolTipGenerator); 
        init();
       } 
     
    /** 
     * Constructs a new renderer. 
     * 
     * @param type  the type of the renderer.     
     */ 
    public DashboardXYItemRenderer(int type) { 
     
        super(type); 
        init();
    } 
    
    protected void init() {
    	super.init();
    	riskModel = HealthViewRiskModel.getInstance();
    }
    
    /**
     * Returns the image path for one point, or null for no image. The type comes from
     * getPlotItemType, unless calculateSpaceArea stored an entry for this point, whose mask then
     * wins. A mask of -1 returns null before the risk model is asked.
     */
    protected String getImagePath(int series, int item) {
    	CustomItemRendererInfo itemInfo= null;
    	
    	if (isSpaceCalculation()) {
    		itemInfo = (CustomItemRendererInfo)spaceCalculationMap.get(series + "_" + item);
    	} 
    	
    	// -1 : no image
    	long  type = getPlotItemType(series, item);
    	
    	if (itemInfo != null) {
    		type = itemInfo.getPlotImageMask();
    	}
    	
    	if (type == -1) {
    		return null;
    	} 
    	
	   // The long mask is cast to int because the risk model indexes images by int.
	   String img = riskModel == null ? null : riskModel.getRiskImageAt((int)type);
	    
	    return img;
    }
    
    protected void calculateSpaceArea(Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset) {
		currentCalcDataArea = dataArea;
		
		// A new map on each call keeps positions from an earlier layout from being reused.
		spaceCalculationMap = new HashMap();
		int serCount = dataset.getSeriesCount();
		// With zero or one series the map stays empty, so getImagePath uses getPlotItemType for
		// every point.
		if (serCount <= 1) return;
		// go through all points
		CustomItemRendererInfo[] seriesItems = new CustomItemRendererInfo[serCount];
		
		// points to serCount series items
		CustomItemRendererInfo[] sortItems = new CustomItemRendererInfo[serCount];
		
		double x1, y1, transX1, transY1;
		
		RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
        RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
        int itemCount = -1;
        
        HashMap map=null;
        // When the URL generator is a HealthViewURLGenerator, its series-to-id map is used and is
        // also written to in place below, so grouped points share joined ids.
        if (getURLGenerator() != null) {
        	if (getURLGenerator() instanceof HealthViewURLGenerator) {
        		HealthViewURLGenerator urlGen= (HealthViewURLGenerator)getURLGenerator();
        		map = urlGen.getSeriesToIds();
        	}
        }
        
		// Each series starts at item -1, so the first pass scans from item 0.
		for (int i=0;i<serCount;i++) {
			seriesItems[i] = new CustomItemRendererInfo();
			seriesItems[i].setSeries(i);
			// see if exists items for series
			seriesItems[i].setItem(-1);
			
			sortItems[i] = seriesItems[i];
			
		}
		
		int count = 0;
		
		// ascending order - series with item = -1 will appear at the end
		// will loop each time for last elements
		int lastIndex = serCount;
		
		// Each round advances only the first lastIndex sorted entries, which are the series that
		// were at the leftmost x last round. The counter caps the loop at about 10000 rounds.
		while (lastIndex > 0 && count++ <= 10000) {
			
			for (int i=0;i<lastIndex; i++) {
				CustomItemRendererInfo itemInfo = sortItems[i];
				itemCount = dataset.getItemCount(itemInfo.getSeries());
				
				if (itemCount > 0) {
					// Scans forward to the first point whose x and y are both numbers, records its
					// screen position and type, and stops there.
					if (itemInfo.getItem() + 1 < itemCount) {
						for (int j=itemInfo.getItem() + 1; j < itemCount;j++) {
							itemInfo.setItem(j);
							x1 = dataset.getXValue(itemInfo.getSeries(), j);
							y1 = dataset.getYValue(itemInfo.getSeries(), j);
							
							if ((!Double.isNaN(x1)) && (!Double.isNaN(y1))) {
								
								transX1 = domainAxis.valueToJava2D(x1, dataArea, xAxisLocation);
			                    transY1 = rangeAxis.valueToJava2D(y1, dataArea, yAxisLocation);
			                    itemInfo.setTransX(transX1);
			                    itemInfo.setTransY(transY1);
			                    
			                    int  type = getPlotItemType(itemInfo.getSeries(), j);
			                    itemInfo.setPlotImageMask(type);
			                    
			                    break;
							}
						} // end for
					} else {
						// A series with no points left gets NaN, which the comparator sorts to the
						// end.
						itemInfo.setTransX(Double.NaN); itemInfo.setTransY(Double.NaN);
					}
				}
			} // end for 
			
			// order items ascending 
			Arrays.sort(sortItems, new Comparator() {
			    // Orders entries by screen x ascending with NaN last, then by y ascending, then by
			    // image mask descending, then by series. For example, two entries at the same x
			    // and y with masks 2 and 0 come out as mask 2 first.
			    public int compare(Object o1, Object o2)
			    {
			        if (o1 == o2) return 0;
			        if (o1 == null) return 1;
			        if (o2 == null) return -1;
			        
			        CustomItemRendererInfo itemInfo1 = (CustomItemRendererInfo)o1;
			        CustomItemRendererInfo itemInfo2 = (CustomItemRendererInfo)o2;
			        
			        double diff= 0;
			        
			        if (Double.isNaN(itemInfo1.getTransX()) && Double.isNaN(itemInfo2.getTransX())) {
			        	diff = 0;
			        } else {
			        	if (Double.isNaN(itemInfo1.getTransX())) {
			        		diff = 1;
			        	} else if (Double.isNaN(itemInfo2.getTransX())) {
			        		diff = -1;
			        	} else {
				            diff =  (itemInfo1.getTransX() - itemInfo2.getTransX());
				            if (diff == 0) {
					            diff =  (itemInfo1.getTransY() - itemInfo2.getTransY());	
				            }
			        	}
			            
			        }
			        
			        if (diff == 0) {
			        	// higher value images first
			        	// descending
			        	diff = itemInfo2.getPlotImageMask() - itemInfo1.getPlotImageMask();
			        }	
			            
		            if (diff == 0) {
			            diff =  (itemInfo1.getSeries() - itemInfo2.getSeries());
		            }
		            
			        return (diff<0 ? -1 : (diff>0 ? 1 : 0));
			    }
			});
			
			// examine the equal values
			lastIndex = 0;
			// After the sort, the first entry has the smallest x. If that x is NaN, every series
			// is used up, lastIndex stays 0 and the while loop ends.
			double x = sortItems[0].getTransX();
			double y = sortItems[0].getTransY();
			double yGap = spaceYGap;
			
			// image types counts
			int riskTypeCount = riskModel == null ? 0 : riskModel.getRiskTypesCount();
			
			if (!Double.isNaN(x)) {
				lastIndex = 1;
				
				// The leftmost entry is always stored. It opens the first run of stacked items.
				spaceCalculationMap.put(sortItems[0].getSeries() + "_" + sortItems[0].getItem(), sortItems[0].clone());
				
				// see how many values are equal
				long type = sortItems[0].getPlotImageMask();
				int equalsCount = 1;
				HashMap typesSet = new HashMap();
				if (type >= 0) typesSet.put(new Long(type), new Integer(1));
				
				// spread values for displaying images in  3 columns 
				int MAX_EQUALS_TYPES = 3;
				
				for (int i=1;i<sortItems.length;i++) {
					CustomItemRendererInfo customItemRendererInfo = sortItems[i];
					// Screen x values are compared exactly.
					boolean sameX = x == customItemRendererInfo.getTransX();
					// The scan continues while x matches, or while a run of more than one item
					// still has to be flushed.
					if (sameX || equalsCount > 1){
						if (sameX) lastIndex = i+1;
						// An entry at the same x that lies no more than one gap below the current
						// y joins the run and is placed exactly one gap lower. With y=100 and gap
						// 5, entries at 103 and 104 move to 105 and 110.
						if (sameX && customItemRendererInfo.getTransY() <= y + yGap) {
							equalsCount++;
							
							y += yGap;
							customItemRendererInfo.setTransY(y);
							
							type = sortItems[i].getPlotImageMask();
							
							if (type >= 0) { 
								Integer total = (Integer)typesSet.get(new Long(type));
								typesSet.put(new Long(type), new Integer(total == null ? 1 : total.intValue() + 1));
							}
							
							spaceCalculationMap.put(customItemRendererInfo.getSeries() + "_" + customItemRendererInfo.getItem(), customItemRendererInfo.clone());
							
							// No later entry will close the run when this is the last element, so
							// the run is flushed here. Here the run ends at i and starts at
							// i-(equalsCount-1).
							if (i == sortItems.length - 1) {
								// the last series lies within the gap
								if (equalsCount > 1 && typesSet.size() > 0) {
									int size = typesSet.size();
									int tot = 0;
									
									// images to get
									int maxTot = MAX_EQUALS_TYPES - size + 1;
									if (maxTot <= 0) maxTot = 1;
									
									// Types are assigned from the highest index down, so the run's
									// first positions get the higher types. Only types below
									// riskTypeCount are counted.
									for (int j=riskTypeCount;--j >= 0;) {
										Integer typeTotalInteger = (Integer)typesSet.get(new Long(j));
										if (typeTotalInteger != null) {
											int typeTotal = typeTotalInteger.intValue();
											typeTotal = Math.min(maxTot, typeTotal);
											for (int k=0;k<typeTotal;k++) {
												sortItems[i - (equalsCount - 1) + tot + k].setPlotImageMask(j);
												CustomItemRendererInfo tmpInfo = sortItems[i - (equalsCount - 1) + tot + k];
												spaceCalculationMap.put(tmpInfo.getSeries() + "_" + tmpInfo.getItem(), tmpInfo.clone());
											}
											tot += typeTotal;
										}
									}
									
									// remove the images
									for (int j=MAX_EQUALS_TYPES;j<equalsCount;j++) {
										sortItems[i - (equalsCount - 1 - j )].setPlotImageMask(-1);
										CustomItemRendererInfo tmpInfo = sortItems[i - (equalsCount - 1 - j )];
										spaceCalculationMap.put(tmpInfo.getSeries() + "_" + tmpInfo.getItem(), tmpInfo.clone());										
									}
									
									// Joins the ids of all series in the run with "|" and stores
									// the joined string for every member under its "series_item"
									// key.
									if (map != null) {
										StringBuffer buffer = new StringBuffer();
										for (int j=0;j<equalsCount;j++) {
											int tmp = sortItems[i - (equalsCount - 1 - j )].getSeries();
											String id = (String)map.get(new Integer(tmp));
											if (id != null) {
												if (buffer.length() > 0) {
													buffer.append("|");
												}
												buffer.append(id);
											}
										}
										String id = buffer.toString();
										
										if (id.length() > 0) {
											for (int j=0;j<equalsCount;j++) {
												int tmp = sortItems[i - (equalsCount - 1 - j )].getSeries();
												int tmpI = sortItems[i - (equalsCount - 1 - j )].getItem();
												
												map.put(tmp + "_" + tmpI, id);
											}
										}
									}
								}
							}
						} else {
							
							// Entry i is not part of the run, so the run ends at i-1 and starts at
							// i-equalsCount. It is flushed the same way as above.
							if (equalsCount > 1 && typesSet.size() > 0) {
								int size = typesSet.size();
								int tot = 0;
								
								// images to get
								int maxTot = MAX_EQUALS_TYPES - size + 1;
								if (maxTot <= 0) maxTot = 1;
								
								for (int j=riskTypeCount;--j >= 0;) {
									Integer typeTotalInteger = (Integer)typesSet.get(new Long(j));
									if (typeTotalInteger != null) {
										int typeTotal = typeTotalInteger.intValue();
										typeTotal = Math.min(maxTot, typeTotal);										
										for (int k=0;k<typeTotal;k++) {
											sortItems[i - equalsCount + tot + k].setPlotImageMask(j);
											CustomItemRendererInfo tmpInfo = sortItems[i - equalsCount + tot + k];
											spaceCalculationMap.put(tmpInfo.getSeries() + "_" + tmpInfo.getItem(), tmpInfo.clone());
										}								
										tot += typeTotal;
									}
								}
								
								
								// remove the images
								for (int j=MAX_EQUALS_TYPES;j<equalsCount;j++) {
									sortItems[i - 1 - (equalsCount - 1 - j)].setPlotImageMask(-1);
									CustomItemRendererInfo tmpInfo = sortItems[i - 1 - (equalsCount - 1 - j)];
									spaceCalculationMap.put(tmpInfo.getSeries() + "_" + tmpInfo.getItem(), tmpInfo.clone());										
								}
								
								if (map != null) {
									StringBuffer buffer = new StringBuffer();
									for (int j=0;j<equalsCount;j++) {
										int tmp = sortItems[i - (equalsCount - j )].getSeries();
										String id = (String)map.get(new Integer(tmp));
										if (id != null) {
											if (buffer.length() > 0) {
												buffer.append("|");
											}
											buffer.append(id);
										}
									}
									String id = buffer.toString();
									
									if (id.length() > 0) {
										for (int j=0;j<equalsCount;j++) {
											int tmp = sortItems[i - (equalsCount - j )].getSeries();
											int tmpI = sortItems[i - (equalsCount - j )].getItem();
											map.put(tmp + "_" + tmpI, id);
										}
									}
								}
							}

							
							// A different x ends this round's scan. The same x starts a new run at
							// this entry, with its own y and type counts.
							if (!sameX) break;
							y = customItemRendererInfo.getTransY();
							type = customItemRendererInfo.getPlotImageMask();
							equalsCount = 1;
							typesSet.clear();
							
							if (type >= 0) {
								typesSet.put(new Long(type), new Integer(1));
							}
							spaceCalculationMap.put(customItemRendererInfo.getSeries() + "_" + customItemRendererInfo.getItem(), customItemRendererInfo.clone());
						}
					} else {
						break;
					}
				} //for (int i=1;i< sortItems.length;i++)
				// place all items from maxY up
				if (sortItems.length > 0) {
					// Java2D y grows downward. Entries at or below two pixels above the bottom
					// edge are pulled up onto that line.
					y = dataArea.getMaxY() - 2;
					
					// Walks back from the end of the sorted array and stops at the first entry
					// above the line. Each placed entry moves the line up by 4 if it shows an
					// image, or 2 if it does not.
					for (int i=sortItems.length;--i >= 0; ) {
						CustomItemRendererInfo customItemRendererInfo = sortItems[i];
						if (customItemRendererInfo.getTransY() >= y) {
							customItemRendererInfo.setTransY(y);
							spaceCalculationMap.put(customItemRendererInfo.getSeries() + "_" + customItemRendererInfo.getItem(), customItemRendererInfo.clone());
							y -= (customItemRendererInfo.getPlotImageMask() == -1 ? 2 : 4);
						} else {
							break;
						}
					}
				}
				
			}
		} // end while
		
		// After a run of many rounds, the isSpaceCalculation flag is cleared.
		if (count >= 1000) {
			System.out.println("error loop");
			isSpaceCalculation = false;
		}
	}
}
